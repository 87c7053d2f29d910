/*
 * Builds the full-screen lock overlay that is shown over a locked app, with PIN or pattern input,
 * a fake crash screen, fingerprint or biometric prompts, an ad area and intruder photo requests.
 * The constructor inflates the lock and crash layouts, binds every widget to its listeners, posts
 * the theme and registers for fingerprint result broadcasts. Callers then pass an AppInfo through
 * setAppInfoSetup and call applyAppInfo, which chooses the input mode, crash mode, prompt and
 * keypad order. Each input path ends in notifyResult, notifyUnlocked or captureIntruderPhoto, and
 * a main-looper Handler runs the delayed prompts and pattern clearing. release must be called to
 * drop posted work, cancel authentication, destroy ads and unregister the receiver.
 */
package com.galberia.applocker.lockmanager.Views;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.Downsampler;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.galberia.applocker.R;
import com.galberia.applocker.helper.AdsManager;
import com.galberia.applocker.lockmanager.Activities.ReLockActivity;
import com.galberia.applocker.lockmanager.Services.CaptureIntruderService;
import com.github.ajalt.reprint.core.AuthenticationFailureReason;
import com.github.ajalt.reprint.core.Reprint;
import com.google.android.gms.ads.AdSize;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ads.AdHelper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import colors.ColorPalette;

import app.resources.AppInfo;

import app.resources.PermissionHelper;

import constants.AppConstants;

import com.github.ajalt.reprint.core.AuthenticationListener;

import model.LockTheme;

import app.util2.UiAnimations;
import app.util2.AppColorCache;
import app.util2.ImageSize;

public class LockScreenView extends FrameLayout {
    BiometricPrompt biometricPrompt;
    /**
     * Density-independent size that the constructor turns into pixelSize.
     */
    float dpSize = 5;
    /**
     * Mirrors the PIN field text as it is typed. It is reset to an empty string on a match, on a
     * wrong four-or-more-digit entry, on a long press of backspace and whenever the input is
     * reset.
     */
    String typedPin = "";
    int pixelSize;
    Animation shakeAnimation;
    Trace lockTrace;
    ImageLoadListener imageListener;
    AdsManager adsManager;
    private final int lockType = 2;
    private LinearLayout lockView = null;
    private FrameLayout crashView = null;
    /**
     * Keypad buttons stored in layout-id order 0 to 9. Their labels can be shuffled, so an index
     * says which button it is, not which digit it shows.
     */
    private Button[] digitButtons = new Button[10];
    AppInfo appInfo;
    private ImageButton otherButton;
    private ImageButton backButton;
    private EditText pinEditText;
    private MaterialLockView patternView;
    private View pinView;
    private ImageButton backspaceButton;
    private LinearLayout titleLayout;
    private LinearLayout controlLayout;
    private ImageView appIconView;
    private ImageView backgroundImage;
    private Resources resources;
    private TextView titleText;
    private Context context;
    private RequestManager glideManager;
    private Handler handler;
    private PackageManager packageManager;
    private GradientDrawable backgroundDrawable;
    private Intent homeIntent;
    private LockActionListener lockListener;
    RequestOptions requestOptions = new RequestOptions().override(ImageSize.iconSize, ImageSize.iconSize);
    /**
     * Counts failed attempts from fingerprint, biometric, pattern and PIN input together. It goes
     * back to 0 when a capture fires or when hideAppIcon runs.
     */
    private int intruderAttempts = 0;
    /**
     * The digits are boxed Integers so that Arrays.asList returns a list backed by this array, and
     * Collections.shuffle reorders the array itself. The shuffled order stays between calls, so
     * the next shuffle starts from the previous order.
     */
    private Integer[] digits = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
    /**
     * The finish, capture and crash-removed intents are built once and reused for every local
     * broadcast.
     */
    private Intent finishIntent = new Intent("action_finish_aio_activity");
    private Intent captureIntent = new Intent("action_capture_intruder_photo");
    private Intent crashRemovedIntent = new Intent("action_fake_crash_removed");
    private FrameLayout adContainer;
    private LinearLayout actionBar;
    private View.OnClickListener keypadListener;
    private LockTheme theme;
    private ImageView fingerprintIcon;
    /**
     * Set only at the end of bindViews. The landscape and portrait layout methods do nothing while
     * it is false.
     */
    private boolean initialized = false;
    private AdHelper.AdListener2 adCallback;
    /**
     * Acts on fingerprint result broadcasts only while this view's window is visible, so instances
     * that are hidden ignore them. A broadcast with no "result" extra is treated as a success,
     * because the default value is true.
     */
    private final BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.galberia.applocker.fingerprint.result.broadcast")) {
                if (LockScreenView.this.getWindowVisibility() == VISIBLE) {
                    notifyResult(intent.getBooleanExtra("result", true));
                }
            }
        }
    };
    private Runnable showAppIconTask = new Runnable() {
        @Override
        public void run() {
            appIconView.setVisibility(View.VISIBLE);
            appIconView.startAnimation(UiAnimations.createScaleAnimation(150, 1.5f));
        }
    };

    /**
     * The order of steps matters here. inflateViews must run first because bindViews looks up
     * widgets inside lockView and crashView. bindViews must come before the AdsManager is created
     * because it locates adContainer. appInfo is still null at this point, so every method that
     * reads it needs setAppInfoSetup to be called first.
     */
    public LockScreenView(Context context, LockActionListener lockListener, AdHelper.AdListener2 adCallback, AdSize adSize, LockTheme theme) {
        super(context);

        this.context = context;
        this.theme = theme;
        // The Handler runs on the main looper and routes messages to MessageCallback. The delayed
        // message 2 sent after a wrong pattern is handled there.
        handler = new Handler(context.getMainLooper(), new MessageCallback());
        this.lockListener = lockListener;
        this.adCallback = adCallback;
        resources = context.getResources();
        // Converts 5 dp to pixels with the context's display metrics and truncates the result. For
        // example, 5 × 2.0 density gives 10 px.
        pixelSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpSize, resources.getDisplayMetrics());

        inflateViews(context);

        bindViews();
        initShakeAnimation();

        // A FrameLayout draws its children in the order they are added. The background image
        // therefore sits under the lock layout, and the crash layout is on top of both.
        addView(backgroundImage);
        addView(lockView);
        addView(crashView);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        params.setMargins(0, 0, 0, 0);
        setPadding(0, 0, 0, 0);
        setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        setLayoutParams(params);

        // Receives the adContainer found in bindViews and the appInfo, which is still null here.
        // setAppInfoSetup passes the real value to the AdsManager later.
        adsManager = new AdsManager(context, adContainer, adSize, this, appInfo);

        imageListener = new ImageLoadListener();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.galberia.applocker.fingerprint.result.broadcast");
        // This local registration stays active until unregisterReceiver runs, either directly or
        // through release.
        LocalBroadcastManager.getInstance(context).registerReceiver(resultReceiver, filter);
    }

    /**
     * When the locked package is not this app itself, it first broadcasts the finish action and
     * then tells the listener. When the lock is on this app, only the listener is told.
     */
    private void notifyUnlocked() {
        if (!appInfo.packageName.equalsIgnoreCase(AppConstants.PACKAGE_NAME))
            finishAio();
        lockListener.onUnlocked(appInfo);
    }

    /**
     * A failure counts as an intruder attempt from lock source 1. A success unlocks only when the
     * crash view is GONE, so a fingerprint match that arrives while the fake crash screen is up
     * does nothing.
     */
    private void notifyResult(boolean result) {
        if (!result) {
            captureIntruderPhoto(1);
        } else if (crashView.getVisibility() == GONE) {
            notifyUnlocked();
        }
    }

    /**
     * Cancels authentication only when the context is an Activity, because startFingerprint and
     * startBiometricPrompt start only in that case.
     */
    private void cancelAuthentication() {
        if (context instanceof Activity) {
            Reprint.cancelAuthentication();
            if (biometricPrompt != null) {
                biometricPrompt.cancelAuthentication();
            }
        }
    }

    /**
     * Uses the system display density and truncates the result. For example, 38 dp at density 2.75
     * gives 104.5, which becomes 104 px.
     */
    public static int dpToPx(int dp) {
        float density = Resources.getSystem().getDisplayMetrics().density;
        return (int) (dp * density);
    }

    private void finishAio() {
        LocalBroadcastManager.getInstance(context).sendBroadcast(finishIntent);
    }

    /**
     * Both layouts are inflated with no parent, so they get their layout params only when addView
     * runs in the constructor. setTopMargin and setBottomMargin cast those params to
     * FrameLayout.LayoutParams.
     */
    private void inflateViews(Context context) {
        lockView = (LinearLayout) View.inflate(context, R.layout.lock_view_improve, null);
        lockView.setBackground(null);
        crashView = (FrameLayout) View.inflate(context, R.layout.lock_view_improve_crash_view, null);
    }

    /**
     * Hides the title when the ad size type is 2 and backAction is not 1, and shows it otherwise,
     * using the same rule as applyAppInfo. Clearing the field also runs the PIN watcher with empty
     * text.
     */
    private void resetInputState() {
        if (adsManager.getAdSizeType() == 2 && appInfo.backAction != 1) {
            titleText.setVisibility(GONE);
        } else {
            titleText.setVisibility(VISIBLE);
        }
        pinEditText.setText("");
        typedPin = "";
    }

    /**
     * Posted to the main Handler, so it runs after the current work. This includes the rest of the
     * constructor when bindViews calls it. Type 1 only clears the image; applyAppInfo draws the
     * gradient later. Type 2 parses backgroundData as an int color. Type 3 loads backgroundData as
     * a URI into the image view.
     */
    private void applyTheme() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (theme.backgroundType == 1) {
                    backgroundImage.setVisibility(View.GONE);
                    backgroundImage.setBackground(null);
                    backgroundImage.setImageDrawable(null);
                    backgroundImage.setImageBitmap(null);
                } else if (theme.backgroundType == 2) {
                    backgroundImage.setVisibility(View.GONE);
                    backgroundImage.setBackground(null);
                    backgroundImage.setImageDrawable(null);
                    backgroundImage.setImageBitmap(null);
                    try {
                        // The data must be a decimal int. For example, "-16777216" parses to
                        // opaque black, while "#FF0000" throws and leaves the previous background
                        // color in place.
                        setBackgroundColor(Integer.parseInt(theme.backgroundData));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (theme.backgroundType == 3) {
                    setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                    backgroundImage.setVisibility(View.VISIBLE);
                    if (context instanceof Activity) {
                        // When the context is an Activity that is finishing, no image load is
                        // started at all.
                        if (!((Activity) context).isFinishing()) {
                            Glide.with(context)
                                    .load(Uri.parse(theme.backgroundData))
                                    .set(Downsampler.DECODE_FORMAT, DecodeFormat.PREFER_RGB_565)
                                    .into(backgroundImage);
                        }
                    } else {
                        Glide.with(context)
                                .load(Uri.parse(theme.backgroundData))
                                .set(Downsampler.DECODE_FORMAT, DecodeFormat.PREFER_RGB_565)
                                .into(backgroundImage);
                    }
                }

                // The pattern cells and the keypad digits share patternColor, the texts use
                // textColor and the icons use iconsColor.
                patternView.setRegularColor(theme.patternColor);

                digitButtons[0].setTextColor(theme.patternColor);
                digitButtons[1].setTextColor(theme.patternColor);
                digitButtons[2].setTextColor(theme.patternColor);
                digitButtons[3].setTextColor(theme.patternColor);
                digitButtons[4].setTextColor(theme.patternColor);
                digitButtons[5].setTextColor(theme.patternColor);
                digitButtons[6].setTextColor(theme.patternColor);
                digitButtons[7].setTextColor(theme.patternColor);
                digitButtons[8].setTextColor(theme.patternColor);
                digitButtons[9].setTextColor(theme.patternColor);
                backspaceButton.setColorFilter(theme.patternColor);

                pinEditText.setTextColor(theme.textColor);
                titleText.setTextColor(theme.textColor);

                otherButton.setColorFilter(theme.iconsColor);
                fingerprintIcon.setColorFilter(theme.iconsColor);

                if (theme.showIcon == 1)
                    appIconView.setVisibility(View.VISIBLE);
                else
                    appIconView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Built once in bindViews and started when OK is clicked on the fake crash screen.
     */
    private void prepareHomeIntent() {
        homeIntent = new Intent(Intent.ACTION_MAIN);
        homeIntent.addCategory(Intent.CATEGORY_HOME);
        homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        homeIntent.putExtra("WaitForResult", false);
    }

    /**
     * The lock argument identifies the source: 1 for fingerprint or biometric, 2 for pattern, 3
     * for PIN. Every call adds one to the counter. A capture fires only when captureIntruder is 1
     * and the count has reached the threshold. For example, with a threshold of 3, the third
     * failure fires and the counter returns to 0. The counter is reset before the permission
     * check, so a denied camera permission still starts a new count.
     */
    private void captureIntruderPhoto(int lock) {
        intruderAttempts++;
        if (appInfo.captureIntruder == 1 && intruderAttempts >= appInfo.intruderThreshold) {
            intruderAttempts = 0;
            Intent intent = new Intent(context, CaptureIntruderService.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("Front_Request", true);
            intent.putExtra("Quality_Mode", 30);
            String lockedAppName = "App";
            try {
                // The label falls back to "App" when lookup fails or when casting the label to
                // String throws.
                lockedAppName = (String) packageManager.getApplicationLabel(packageManager.getApplicationInfo(this.appInfo.packageName, PackageManager.GET_META_DATA));
            } catch (Exception ignore) {
            }
            intent.putExtra("app_name", lockedAppName);
            intent.putExtra("lock", lock);
            // Requires both the runtime camera permission and PermissionHelper's check. Without an
            // Activity, the request goes out as the capture broadcast carrying only the lock
            // extra, and the service intent built above is not used.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                    PermissionHelper.canCaptureIntruder(context)) {
                if (!(context instanceof Activity)) {
                    LocalBroadcastManager.getInstance(context).sendBroadcast(captureIntent.putExtra("lock", lock));
                } else {
                    context.startService(intent);
                }
            }
        }
    }

    /**
     * Starts the Reprint scan 250 ms later on the main Handler, and only when hosted by an
     * Activity. Exceptions thrown while starting are reported to Crashlytics rather than
     * propagated.
     */
    public void startFingerprint() {
        if (context instanceof Activity) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        Reprint.authenticate(new FingerprintCallback());
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            }, 250);
        }
    }

    /**
     * Clearing the Handler first also stops a prompt start or pattern clear that is still posted.
     * Authentication, ads and the receiver are then shut down in that order.
     */
    public void release() {
        // Drops what is still posted for this view, such as a biometric prompt not yet opened.
        handler.removeCallbacksAndMessages(null);
        cancelAuthentication();
        adsManager.cancelRefresh();
        adsManager.destroyMainAd();
        adsManager.destroyFallbackAd();
        unregisterReceiver();
    }

    /**
     * isShown is true only when the crash view is attached and it and all its ancestors are
     * visible, not merely when its own visibility is VISIBLE.
     */
    public boolean isCrashViewShown() {
        return crashView != null && crashView.isShown();
    }

    /**
     * Builds a new home intent on each call. Start failures are logged and reported to
     * Crashlytics.
     */
    void goHome() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("WaitForResult", false);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Opens ReLockActivity with the current AppInfo and theme as extras, in a new task and without
     * a transition animation.
     */
    void openRelock() {
        final Intent intent = new Intent(context, ReLockActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("appinfo", appInfo);
        intent.putExtra("theme", theme);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Acts only while the icon's parent is the title layout, so repeated calls do nothing. It
     * shrinks the icon to 38 dp with a 15 dp end margin and hides the title text.
     */
    public void moveIconToActionBar() {
        if (appIconView.getParent() == titleLayout) {
            titleLayout.removeView(appIconView);
            actionBar.addView(appIconView);
            titleText.setVisibility(View.GONE);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) appIconView.getLayoutParams();
            params.width = dpToPx(38);
            params.height = dpToPx(38);

            params.setMargins(dpToPx(0), dpToPx(0), dpToPx(15), dpToPx(0));
            appIconView.setPadding(dpToPx(5), dpToPx(5), dpToPx(5), dpToPx(5));
        }
    }

    /**
     * Inserts the icon at index 0 so it appears before the title text again, and restores the 85
     * dp size with 15 dp padding.
     */
    public void moveIconToTitle() {
        if (appIconView.getParent() == actionBar) {
            actionBar.removeView(appIconView);
            titleLayout.addView(appIconView, 0);
            titleText.setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) appIconView.getLayoutParams();
            params.width = dpToPx(85);
            params.height = dpToPx(85);

            params.setMargins(dpToPx(0), dpToPx(0), dpToPx(0), dpToPx(0));
            appIconView.setPadding(dpToPx(15), dpToPx(15), dpToPx(15), dpToPx(15));
        }
    }

    /**
     * Also resets the intruder counter and cancels any running fingerprint or biometric prompt.
     */
    public void hideAppIcon() {
        intruderAttempts = 0;
        cancelAuthentication();
        appIconView.setVisibility(INVISIBLE);
    }

    /**
     * Lays the title and input areas side by side: each gets width 0 on the horizontal axis and
     * fills the height. The pattern view wraps its height.
     */
    public void setLandscapeLayout() {
        if (initialized) {
            controlLayout.setOrientation(LinearLayout.HORIZONTAL);

            titleLayout.getLayoutParams().width = 0;
            titleLayout.getLayoutParams().height = FrameLayout.LayoutParams.MATCH_PARENT;

            pinView.getLayoutParams().width = 0;
            pinView.getLayoutParams().height = FrameLayout.LayoutParams.MATCH_PARENT;

            patternView.getLayoutParams().width = 0;
            patternView.getLayoutParams().height = FrameLayout.LayoutParams.WRAP_CONTENT;
        }
    }

    /**
     * Stacks the areas vertically: height 0 on the vertical axis and full width. The pattern view
     * wraps its width.
     */
    public void setPortraitLayout() {
        if (initialized) {
            controlLayout.setOrientation(LinearLayout.VERTICAL);

            titleLayout.getLayoutParams().width = FrameLayout.LayoutParams.MATCH_PARENT;
            titleLayout.getLayoutParams().height = 0;

            pinView.getLayoutParams().width = FrameLayout.LayoutParams.MATCH_PARENT;
            pinView.getLayoutParams().height = 0;

            patternView.getLayoutParams().width = FrameLayout.LayoutParams.WRAP_CONTENT;
            patternView.getLayoutParams().height = 0;
        }
    }

    /**
     * Requires appInfo to be set through setAppInfoSetup and the theme to be set. It reapplies
     * every per-app setting: icon, title, crash mode, background, primary and secondary unlock
     * method, fingerprint or biometric, stealth mode and keypad order.
     */
    public void applyAppInfo() {

        try {
            // The icon is loaded by package name only when showIcon is 1. White_lock is shown on
            // error, and the listener makes the icon visible in both cases.
            if (theme.showIcon == 1)
                glideManager
                        .load(appInfo.packageName)
                        .apply(requestOptions)
                        .error(R.drawable.white_lock)
                        .listener(imageListener)
                        .into(appIconView);
        } catch (Exception ignore) {
        }

        if (adsManager.getAdSizeType() == 2 && appInfo.backAction != 1) {
            titleText.setVisibility(GONE);
        } else {
            titleText.setVisibility(VISIBLE);
        }

        pinEditText.setText("");
        typedPin = "";

        //In case of crash view
        if (appInfo.fakeCrash == 1) {
            adsManager.hideMainAd();
            actionBar.setVisibility(GONE);
            controlLayout.setVisibility(GONE);
            adContainer.setVisibility(GONE);
            crashView.setVisibility(VISIBLE);
        } else {
            // Background type 1 draws a gradient from this package's cached palette. If the lookup
            // fails, the previous background remains.
            if (theme.backgroundType == 1) {
                try {
                    ColorPalette palette = AppColorCache.getInstance(context).getColorForPackage(appInfo.packageName);
                    backgroundDrawable.setColors(new int[]{palette.getStartColor(), palette.getEndColor()});
                    setBackground(backgroundDrawable);
                } catch (Exception ignore) {
                }
            }
            actionBar.setVisibility(VISIBLE);
            controlLayout.setVisibility(VISIBLE);
            crashView.setVisibility(GONE);
            adContainer.setVisibility(VISIBLE);
        }

        //In case of pin or pattern lock
        if (appInfo.primaryUnlockMethod == 2) {
            titleText.setText(context.getResources().getString(R.string.drawPattern));
            patternView.setVisibility(VISIBLE);
            pinView.setVisibility(GONE);
        } else if (appInfo.primaryUnlockMethod == 3) {
            titleText.setText(context.getResources().getString(R.string.enterPinCode));
            patternView.setVisibility(GONE);
            pinView.setVisibility(VISIBLE);
        }
        //In case of pin or pattern switch
        if (appInfo.secondaryUnlockMethod == 3) {
            otherButton.setImageResource(R.drawable.v_number_pad);
        } else if (appInfo.secondaryUnlockMethod == 2) {
            otherButton.setImageResource(R.drawable.v_pattern);
        }
        // A value of 0 or below hides the switch button. Only values 2 and 3 change its image.
        if (appInfo.secondaryUnlockMethod <= 0) {
            otherButton.setVisibility(GONE);
        } else {
            otherButton.setVisibility(VISIBLE);
        }

        // This whole block is skipped when the locked package is this app itself, which leaves the
        // fingerprint icon in its previous state. Mode 1 uses Reprint and mode 2 uses
        // BiometricPrompt. With useOnlyFingerprint set to 1, everything except the fingerprint
        // icon is hidden, but only while a sensor or biometric is actually available.
        if (appInfo.useFingerprint > 0) {
            if (!appInfo.packageName.equalsIgnoreCase(AppConstants.PACKAGE_NAME)) {
                if (appInfo.useFingerprint == 1) {
                    if (Reprint.hasFingerprintRegistered()) {
                        if (appInfo.fakeCrash == 0)
                            startFingerprint();
                        if (appInfo.useOnlyFingerprint == 1) {
                            patternView.setVisibility(GONE);
                            pinView.setVisibility(GONE);
                            otherButton.setVisibility(GONE);
                            titleText.setVisibility(GONE);
                        }
                        fingerprintIcon.setVisibility(VISIBLE);
                    } else {
                        fingerprintIcon.setVisibility(GONE);
                    }
                } else if (appInfo.useFingerprint == 2) {
                    if (BiometricManager.from(context).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) == BiometricManager.BIOMETRIC_SUCCESS) {
                        if (appInfo.fakeCrash == 0)
                            startBiometricPrompt();
                        if (appInfo.useOnlyFingerprint == 1) {
                            patternView.setVisibility(GONE);
                            pinView.setVisibility(GONE);
                            otherButton.setVisibility(GONE);
                            titleText.setVisibility(GONE);
                        }
                        fingerprintIcon.setVisibility(VISIBLE);
                    } else {
                        fingerprintIcon.setVisibility(GONE);
                    }
                }
            }
        } else {
            fingerprintIcon.setVisibility(GONE);
        }

        // Any positive stealthMode value turns stealth on.
        patternView.setInStealthMode(appInfo.stealthMode > 0);

        // Shuffling reorders the backing digits array, and button i then shows digits[i]. For
        // example, if digits becomes {7,2,…}, button 0 shows 7 and pressing it types 7.
        if (appInfo.shuffleKeypad == 1) {
            Collections.shuffle(Arrays.asList(digits));
            for (int i = 0; i < 10; i++) {
                digitButtons[i].setText(String.valueOf(digits[i]));
            }
        } else {
            // Restores the labels to natural order. The digits array keeps its last shuffled
            // order.
            digitButtons[0].setText(String.valueOf(0));
            digitButtons[1].setText(String.valueOf(1));
            digitButtons[2].setText(String.valueOf(2));
            digitButtons[3].setText(String.valueOf(3));
            digitButtons[4].setText(String.valueOf(4));
            digitButtons[5].setText(String.valueOf(5));
            digitButtons[6].setText(String.valueOf(6));
            digitButtons[7].setText(String.valueOf(7));
            digitButtons[8].setText(String.valueOf(8));
            digitButtons[9].setText(String.valueOf(9));
        }
    }

    /**
     * Turns the PIN text red while shaking, then restores the theme color and empties the field.
     * Emptying the field also runs the text watcher.
     */
    void initShakeAnimation() {
        shakeAnimation = AnimationUtils.loadAnimation(context, R.anim.shake_anim);
        shakeAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                pinEditText.setTextColor(ContextCompat.getColor(context, R.color.gnt_red));
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                pinEditText.setTextColor(theme.textColor);
                pinEditText.setText("");
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * Both inputListener and keypadListener are attached as click and long-click handlers. The
     * cast on the backspace button works because KeypadListener implements both interfaces.
     * initialized is set before applyTheme is posted.
     */
    void bindViews() {
        LockInputListener inputListener;
        inputListener = new LockInputListener();

        crashView.findViewById(R.id.view_crash_btn_ok).setOnClickListener(inputListener);

        pinView = lockView.findViewById(R.id.pin_view);
        titleLayout = lockView.findViewById(R.id.view_title);
        controlLayout = lockView.findViewById(R.id.view_control);
        appIconView = lockView.findViewById(R.id.iv_app_icon);
        fingerprintIcon = lockView.findViewById(R.id.iv_fp);

        backgroundImage = new ImageView(context);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        backgroundImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        backgroundImage.setLayoutParams(params);

        otherButton = lockView.findViewById(R.id.view_lock_btn_other);
        otherButton.setOnClickListener(inputListener);

        backButton = lockView.findViewById(R.id.view_lock_btn_back);
        backButton.setOnClickListener(inputListener);

        pinEditText = lockView.findViewById(R.id.view_lock_et_pin);
        pinEditText.addTextChangedListener(inputListener);

        patternView = lockView.findViewById(R.id.view_lock_pattern);
        patternView.setOnPatternListener(inputListener);

        titleText = lockView.findViewById(R.id.tv_title);

        keypadListener = new KeypadListener();
        digitButtons[0] = lockView.findViewById(R.id.view_lock_btn_0);
        digitButtons[0].setOnClickListener(keypadListener);
        digitButtons[1] = lockView.findViewById(R.id.view_lock_btn_1);
        digitButtons[1].setOnClickListener(keypadListener);
        digitButtons[2] = lockView.findViewById(R.id.view_lock_btn_2);
        digitButtons[2].setOnClickListener(keypadListener);
        digitButtons[3] = lockView.findViewById(R.id.view_lock_btn_3);
        digitButtons[3].setOnClickListener(keypadListener);
        digitButtons[4] = lockView.findViewById(R.id.view_lock_btn_4);
        digitButtons[4].setOnClickListener(keypadListener);
        digitButtons[5] = lockView.findViewById(R.id.view_lock_btn_5);
        digitButtons[5].setOnClickListener(keypadListener);
        digitButtons[6] = lockView.findViewById(R.id.view_lock_btn_6);
        digitButtons[6].setOnClickListener(keypadListener);
        digitButtons[7] = lockView.findViewById(R.id.view_lock_btn_7);
        digitButtons[7].setOnClickListener(keypadListener);
        digitButtons[8] = lockView.findViewById(R.id.view_lock_btn_8);
        digitButtons[8].setOnClickListener(keypadListener);
        digitButtons[9] = lockView.findViewById(R.id.view_lock_btn_9);
        digitButtons[9].setOnClickListener(keypadListener);
        backspaceButton = lockView.findViewById(R.id.view_lock_btn_pin_back);
        backspaceButton.setOnClickListener(keypadListener);
        backspaceButton.setOnLongClickListener((View.OnLongClickListener) keypadListener);

        crashView.findViewById(R.id.view_crash_btn_ok).setOnLongClickListener(inputListener);

        glideManager = Glide.with(context);
        packageManager = context.getPackageManager();
        // Reprint must be initialized before startFingerprint or hasFingerprintRegistered are used
        // in applyAppInfo.
        Reprint.initialize(context);
        prepareHomeIntent();
        // Gray placeholder gradient. applyAppInfo and the crash dismissal replace its colors with
        // the package palette.
        backgroundDrawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{Color.GRAY, Color.GRAY});
        backgroundDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        adContainer = lockView.findViewById(R.id.ad_container);
        actionBar = lockView.findViewById(R.id.action_bar);

        initialized = true;
        applyTheme();
    }

    /**
     * The null checks make a repeated call harmless for this class. The receiver is unregistered
     * from the same LocalBroadcastManager it was registered with.
     */
    public void unregisterReceiver() {
        if (context != null && resultReceiver != null) LocalBroadcastManager.getInstance(context).unregisterReceiver(resultReceiver);
    }

    public View getActionbar() {
        return actionBar;
    }

    public View getAdContainer() {
        return adContainer;
    }

    public AdsManager getAdsManager() {
        return adsManager;
    }

    public AppInfo getAppInfoSetup() {
        return appInfo;
    }

    /**
     * Passes the same AppInfo on to the AdsManager. It must run before applyAppInfo and before the
     * window becomes visible, since both read appInfo.
     */
    public void setAppInfoSetup(AppInfo appInfoSetup) {
        this.appInfo = appInfoSetup;
        adsManager.setAppInfo(appInfo);
    }

    /**
     * Changes only the lock layout's margin. The background image and crash view keep the full
     * frame.
     */
    public void setBottomMargin(int bottom) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) lockView.getLayoutParams();
        params.bottomMargin = bottom;
        lockView.setLayoutParams(params);
    }

    /**
     * Reposts applyTheme only. The type 1 gradient and the per-app icon change only on the next
     * applyAppInfo.
     */
    public void setThemeModel(LockTheme theme) {
        this.theme = theme;
        applyTheme();
    }

    public void setTopMargin(int top) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) lockView.getLayoutParams();
        params.topMargin = top;
        lockView.setLayoutParams(params);
    }

    /**
     * A new performance trace starts each time the window becomes visible, tagged with
     * useFingerprint, so appInfo must be set by then. Any other visibility stops the last trace
     * and pauses the ads.
     */
    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility == View.VISIBLE) {
            lockTrace = FirebasePerformance.getInstance().newTrace("trace_lock_screen_show_duration");
            lockTrace.putAttribute("fingerprint", appInfo.useFingerprint + "");
            lockTrace.start();
            adsManager.onResume();
        } else {
            if (lockTrace != null) {
                lockTrace.stop();
            }
            adsManager.onPause();
        }
    }

    /**
     * Builds the prompt 250 ms later, and only with an Activity context, which is cast to
     * AppCompatActivity. Only onAuthenticationFailed and onAuthenticationSucceeded are overridden.
     * Errors and the cancel button reach the callback's default onAuthenticationError and trigger
     * nothing here.
     */
    public void startBiometricPrompt() {
        if (context instanceof Activity) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    final BiometricPrompt.PromptInfo promptInfo =
                            new BiometricPrompt.PromptInfo.Builder()
                                    .setTitle(getResources().getString(R.string.authentication))
                                    .setNegativeButtonText(getResources().getString(R.string.cancel))
                                    .setConfirmationRequired(false)
                                    .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK)
                                    .build();
                    biometricPrompt = new BiometricPrompt(((AppCompatActivity) context), ContextCompat.getMainExecutor(context), new BiometricPrompt.AuthenticationCallback() {
                        @Override
                        public void onAuthenticationFailed() {
                            captureIntruderPhoto(1);
                        }

                        @Override
                        public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                            notifyResult(true);
                        }
                    });
                    biometricPrompt.authenticate(promptInfo);
                }
            }, 250);
        }
    }

    /**
     * Called by notifyUnlocked with the AppInfo of the app that was just unlocked.
     */
    public interface LockActionListener {
        void onUnlocked(AppInfo appInfo);
    }

    /**
     * A digit press appends the button's visible label, which may be shuffled. Backspace drops the
     * last character. Every setText runs the PIN watcher, which decides whether the PIN matches.
     */
    private class KeypadListener implements OnClickListener, View.OnLongClickListener {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.view_lock_btn_pin_back) {
                if (pinEditText.getText().toString().length() >= 1)
                    pinEditText.setText(pinEditText.getText().toString().substring(0, pinEditText.getText().toString().length() - 1));
            } else {
                pinEditText.setText(pinEditText.getText() + ((TextView) v).getText().toString());
            }
        }

        @Override
        public boolean onLongClick(View v) {
            // Returning false lets the ordinary click run as well when the button is released. On
            // the field that was just cleared, that backspace finds nothing to remove.
            if (v.getId() == R.id.view_lock_btn_pin_back) {
                pinEditText.setText("");
                typedPin = "";
            }
            return false;
        }
    }

    /**
     * Any Reprint failure, fatal or not, is reported as a failed attempt through
     * notifyResult(false).
     */
    private class FingerprintCallback implements AuthenticationListener {

        @Override
        public void onFailure(AuthenticationFailureReason failureReason, boolean fatal, CharSequence errorMessage, int moduleTag, int errorCode) {
            notifyResult(false);
        }

        @Override
        public void onSuccess(int moduleTag) {
            notifyResult(true);
        }
    }

    /**
     * Handles the crash OK button, the switch and back buttons, pattern events and PIN text
     * changes. Each result goes to notifyUnlocked or captureIntruderPhoto.
     */
    private class LockInputListener implements OnClickListener, View.OnLongClickListener, MaterialLockView.PatternListener, TextWatcher {

        @Override
        public void onClick(View v) {
            // A click acts only while the crash view is visible. It reports the ad callback as
            // closed and goes to the home screen with the prepared intent.
            if (v.getId() == R.id.view_crash_btn_ok) {
                if (crashView.getVisibility() == VISIBLE) {
                    if (adCallback != null) {
                        adCallback.onClosed(true);
                    }
                    try {
                        context.startActivity(homeIntent);
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            } else if (v.getId() == R.id.view_lock_btn_other) {
                if (pinView.getVisibility() == VISIBLE) {
                    pinView.setVisibility(GONE);
                    patternView.setVisibility(VISIBLE);
                    otherButton.setImageResource(R.drawable.v_number_pad);
                    titleText.setText(context.getResources().getString(R.string.drawPattern));
                } else if (patternView.getVisibility() == VISIBLE) {
                    pinView.setVisibility(VISIBLE);
                    patternView.setVisibility(GONE);
                    otherButton.setImageResource(R.drawable.v_pattern);
                    titleText.setText(context.getResources().getString(R.string.enterPinCode));
                }
                resetInputState();
            } else if (v.getId() == R.id.view_lock_btn_back) {
                if (appInfo != null && appInfo.backAction != 1) {
                    openRelock();
                } else {
                    goHome();
                }
            }
        }

        /**
         * A long press dismisses the fake crash screen. It redraws the background for the theme
         * type, shows the controls and ad again, refreshes the ad and starts the fingerprint or
         * biometric prompt that applyAppInfo held back. If the background step fails, the failure
         * is reported and the dismissal continues.
         */
        @Override
        public boolean onLongClick(View v) {
            if (v.getId() == R.id.view_crash_btn_ok) {
                if (crashView.getVisibility() == VISIBLE) {
                    try {
                        if (theme.backgroundType == 1) {
                            backgroundImage.setVisibility(View.GONE);
                            backgroundImage.setBackground(null);
                            backgroundImage.setImageDrawable(null);
                            backgroundImage.setImageBitmap(null);
                            ColorPalette palette = AppColorCache.getInstance(context).getColorForPackage(appInfo.packageName);
                            backgroundDrawable.setColors(new int[]{palette.getStartColor(), palette.getEndColor()});
                            setBackground(backgroundDrawable);
                        } else if (theme.backgroundType == 2) {
                            backgroundImage.setVisibility(View.GONE);
                            backgroundImage.setBackground(null);
                            backgroundImage.setImageDrawable(null);
                            backgroundImage.setImageBitmap(null);
                            setBackgroundColor(Integer.parseInt(theme.backgroundData));
                        } else if (theme.backgroundType == 3) {
                            setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                            backgroundImage.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                    }
                    crashView.setVisibility(GONE);
                    actionBar.setVisibility(VISIBLE);
                    controlLayout.setVisibility(VISIBLE);
                    adContainer.setVisibility(VISIBLE);
                    adsManager.refreshAd();
                    if (appInfo.useFingerprint > 0 && !appInfo.packageName.equalsIgnoreCase(AppConstants.PACKAGE_NAME)) {
                        if (appInfo.useFingerprint == 1 && Reprint.hasFingerprintRegistered()) {
                            startFingerprint();
                        } else if (appInfo.useFingerprint == 2 && BiometricManager.from(context).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) == BiometricManager.BIOMETRIC_SUCCESS) {
                            startBiometricPrompt();
                        }
                    }
                    try {
                        LocalBroadcastManager.getInstance(context).sendBroadcast(crashRemovedIntent);
                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            }
            return false;
        }

        @Override
        public void onPatternCellAdded(List<MaterialLockView.Cell> pattern, String currentCombo) {

        }

        /**
         * The pattern is compared case-insensitively with the stored combo. On a mismatch, the
         * wrong pattern stays on screen until message 2 clears it 500 ms later, and the attempt is
         * recorded as lock source 2.
         */
        @Override
        public void onPatternDetected(List<MaterialLockView.Cell> pattern, String currentCombo) {
            if (appInfo.pattern.equalsIgnoreCase(currentCombo)) {
                notifyUnlocked();
                patternView.clearPattern();
            } else {
                titleText.setText(context.getResources().getString(R.string.error));
                patternView.setDisplayMode(MaterialLockView.DisplayMode.Wrong);
                handler.sendEmptyMessageDelayed(2, 500);
                captureIntruderPhoto(2);
            }
        }

        @Override
        public void onPatternCleared() {

        }

        /**
         * Removing message 2 stops the delayed clear from wiping a pattern the user has just
         * started.
         */
        @Override
        public void onPatternStart() {
            handler.removeMessages(2);
        }

        /**
         * Any edit stops the shake and restores the theme text color. This includes the clear that
         * the shake's own end performs.
         */
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            pinEditText.clearAnimation();
            pinEditText.setTextColor(theme.textColor);
        }

        /**
         * The typed text is checked after every change. An error needs at least 4 characters that
         * are not a prefix of the stored PIN. With PIN "123456", "1234" keeps going and "1235"
         * fails. With PIN "12", "13" and "134" wait, and "1345" fails.
         */
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            typedPin = s.toString();
            if (appInfo.pin.equalsIgnoreCase(typedPin)) {
                notifyUnlocked();
                typedPin = "";
            } else if (s.toString().length() >= 4 && !appInfo.pin.startsWith(s.toString())) {
                typedPin = "";
                titleText.setText(context.getResources().getString(R.string.error));
                pinEditText.startAnimation(shakeAnimation);
                captureIntruderPhoto(3);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

    /**
     * Returning false also lets the Handler's own handleMessage run after this callback.
     */
    private class MessageCallback implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 2) {
                patternView.clearPattern();
            }
            return false;
        }

    }

    /**
     * The icon is made visible on success and on failure. Returning false lets Glide set the
     * loaded drawable, or the error drawable, into the view.
     */
    protected class ImageLoadListener implements RequestListener<Drawable> {

        @Override
        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
            appIconView.setVisibility(VISIBLE);
            return false;
        }

        @Override
        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
            appIconView.setVisibility(VISIBLE);
            return false;
        }

    }

}
