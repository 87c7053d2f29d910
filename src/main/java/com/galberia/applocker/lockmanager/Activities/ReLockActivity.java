/*
 * Shows a short confirmation screen after an app is relocked. It reads an AppInfo and a LockTheme
 * from the launching intent, paints the background and the app icon from the theme, and plays a
 * Lottie animation while an interstitial ad loads. Whichever comes second, the ad load or the
 * animation end, shows the ad; both paths run under lock, so the ad is shown once per run. Back
 * works only after adFinished is set, while the close button always goes home and finishes. An
 * intent missing either extra sends the user home instead.
 */
package com.galberia.applocker.lockmanager.Activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.OnBackPressedDispatcher;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.airbnb.lottie.LottieAnimationView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.resource.bitmap.Downsampler;
import com.bumptech.glide.request.RequestOptions;
import com.galberia.applocker.R;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import g3.AnalyticsLogger;
import app.resources.AppInfo;
import app.util2.AppColorCache;
import app.util2.ImageSize;
import colors.ColorPalette;
import model.LockTheme;

public class ReLockActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * The Lottie view whose end, via the listener added in initViews, reveals mainView and may
     * show the ad.
     */
    LottieAnimationView animationView;

    ImageView appIconView;
    FrameLayout parentView;

    View mainView;
    TextView appInfoText;
    ImageButton closeButton;

    /**
     * animationEnded is set when an animation run ends and cleared when handleIntent starts a new
     * run. adFinished is set when the ad has shown, failed to load or failed to show, and it gates
     * the back callback.
     */
    boolean animationEnded = false, adFinished = false;


    AppInfo appInfo;
    LockTheme theme;

    private InterstitialAd interstitialAd;
    /**
     * Monitor shared by onAdLoaded and the animation-end listener, so each side checks the other's
     * state and records its own in one step.
     */
    private final Object lock = new Object();


    private RequestManager requestManager;


    OnBackPressedDispatcher backPressedDispatcher;
    /**
     * Registered enabled in onCreate, so a back press is swallowed until adFinished is true. After
     * the first accepted press it disables itself, so repeated presses can't launch home twice.
     */
    OnBackPressedCallback backCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            if (adFinished && isEnabled()) {
                setEnabled(false);
                launchHome();
                finish();
            }
        }
    };

    /**
     * Icon loads are resized to a square of ImageSize.iconSize on each side.
     */
    RequestOptions requestOptions = new RequestOptions().override(ImageSize.iconSize, ImageSize.iconSize);
    ImageView backgroundView;
    private GradientDrawable gradientDrawable;

    // ---------------- Ad Callbacks ----------------

    private final InterstitialAdLoadCallback adLoadCallback = new InterstitialAdLoadCallback() {
        @Override
        public void onAdLoaded(@androidx.annotation.NonNull InterstitialAd ad) {

            // A load that completes after finish() is dropped, so no ad is shown over a closing
            // activity.
            if (isFinishing()) return;

            synchronized (lock) {
                // Raising the speed to 7.5 shortens the wait until onAnimationEnd, which shows the
                // ad once it is stored here.
                animationView.setSpeed(7.5f);
                interstitialAd = ad;
                interstitialAd.setFullScreenContentCallback(fullScreenCallback);

                // Animation may have already completed
                if (animationEnded) {
                    // The music stream stays muted while the ad shows and is unmuted by the
                    // dismiss or show-failure callback.
                    muteAudio();
                    interstitialAd.show(ReLockActivity.this);
                }
            }
        }

        @Override
        public void onAdFailedToLoad(@androidx.annotation.NonNull LoadAdError loadAdError) {

            synchronized (lock) {
                // With no ad the animation runs at speed 2, and adFinished is set at once, so back
                // works right away.
                animationView.setSpeed(2);
                interstitialAd = null;
                adFinished = true;
            }
        }
    };

    private final FullScreenContentCallback fullScreenCallback = new FullScreenContentCallback() {
        @Override
        public void onAdDismissedFullScreenContent() {
            unmuteAudio();
        }

        @Override
        public void onAdFailedToShowFullScreenContent(AdError adError) {
            // A show failure also counts as finished, so back isn't left disabled.
            adFinished = true;
            unmuteAudio();
        }


        @Override
        public void onAdImpression() {
        }

        @Override
        public void onAdShowedFullScreenContent() {
            // adFinished is set when the ad appears, not on dismissal, so back already works when
            // the user returns from the ad.
            adFinished = true;
        }
    };


    // ---------------- Audio ----------------

    private void muteAudio() {
        // Mutes STREAM_MUSIC device-wide; any failure from the audio service is logged to
        // Crashlytics and otherwise ignored.
        try {
            AudioManager audioManager =
                    (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    private void unmuteAudio() {
        try {
            AudioManager audioManager =
                    (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    // ---------------- UI ----------------


    private WindowInsetsCompat applyInsets(View v, WindowInsetsCompat insets) {
        // Moves mainView below the top bar and clear of a right-side bar using margins, with left
        // and bottom margins forced to 0; returning CONSUMED stops the insets from reaching child
        // views.
        final Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());

        ViewGroup.MarginLayoutParams lp =
                (ViewGroup.MarginLayoutParams) mainView.getLayoutParams();

        lp.setMargins(0, bars.top, bars.right, 0);
        mainView.setLayoutParams(lp);

        return WindowInsetsCompat.CONSUMED;
    }


    void initViews() {
        // Bound to the application context, so Glide requests aren't tied to this activity's
        // lifecycle.
        requestManager = Glide.with(getApplicationContext());

        animationView = findViewById(R.id.relock_animation_view);

        backgroundView = findViewById(R.id.relock_background);
        appIconView = findViewById(R.id.relock_app_icon);
        parentView = findViewById(R.id.relock_parent_view);
        // Created once here and recolored for each package in handleIntent.
        gradientDrawable = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                new int[]{0xFF888888, 0xFF888888}
        );
        mainView = findViewById(R.id.relock_main_view);
        closeButton = findViewById(R.id.relock_ib_close);
        appInfoText = findViewById(R.id.tv_appinfo);
        closeButton.setOnClickListener(this);
        // At the end of the animation, mainView is revealed and the ad is shown if it has already
        // loaded; otherwise onAdLoaded shows it later when it sees animationEnded.
        animationView.addAnimatorListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                if (isFinishing()) return;

                synchronized (lock) {
                    if (interstitialAd != null) {
                        muteAudio();
                        interstitialAd.show(ReLockActivity.this);
                    }

                    animationView.setVisibility(View.GONE);
                    mainView.setVisibility(View.VISIBLE);
                    animationEnded = true;

                }
            }
        });

        ViewCompat.setOnApplyWindowInsetsListener(mainView, this::applyInsets);


    }

    /**
     * Sends the user to the launcher rather than back into the locked app; used by the close
     * button, by back and when an intent can't be handled.
     */
    void launchHome() {
        Intent homeIntent = new Intent("android.intent.action.MAIN");
        homeIntent.addCategory("android.intent.category.HOME");
        homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        homeIntent.putExtra("WaitForResult", Boolean.valueOf(false));
        try {
            startActivity(homeIntent);
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @SuppressLint({"ApplySharedPref", "CheckResult"})
    boolean handleIntent(Intent intent) {
        try {
            appInfo = intent.getParcelableExtra("appinfo");
            theme = intent.getParcelableExtra("theme");
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return false;
        }

        if (appInfo != null && theme != null) {
            // A new run waits for its own animation end and its own ad; an ad from an earlier run
            // has been shown already.
            synchronized (lock) {
                animationEnded = false;
                interstitialAd = null;
            }
            AdRequest adRequest = new AdRequest.Builder().build();
            InterstitialAd.load(
                    this,
                    getString(R.string.interstitial_relock),
                    adRequest,
                    adLoadCallback
            );


            // Type 1 uses a gradient from the colors cached for the locked package, type 2 parses
            // backgroundData as a color int, and type 3 loads backgroundData as an image Uri
            // over the primary color.
            if (theme.backgroundType == 1) {

                // The image view is cleared and hidden, so an image left by an earlier intent
                // can't show through the solid background.
                backgroundView.setVisibility(View.GONE);
                backgroundView.setBackground(null);
                backgroundView.setImageDrawable(null);
                backgroundView.setImageBitmap(null);
                try {
                    ColorPalette palette = AppColorCache.getInstance(this).getColorForPackage(appInfo.packageName);

                    gradientDrawable.setColors(
                            new int[]{palette.getStartColor(), palette.getEndColor()}
                    );
                    parentView.setBackground(gradientDrawable);
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }

            } else if (theme.backgroundType == 2) {
                backgroundView.setVisibility(View.GONE);
                backgroundView.setBackground(null);
                backgroundView.setImageDrawable(null);
                backgroundView.setImageBitmap(null);
                try {
                    // For example "-16777216" parses to 0xFF000000, opaque black; a non-numeric
                    // value is logged and the parent keeps its previous background.
                    parentView.setBackgroundColor(Integer.parseInt(theme.backgroundData));
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }

            } else if (theme.backgroundType == 3) {
                // RGB_565 uses 2 bytes per pixel instead of 4 and drops alpha, which halves the
                // memory used by the background bitmap.
                parentView.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                backgroundView.setVisibility(View.VISIBLE);
                if (!isFinishing())
                    Glide.with(getApplicationContext()).load(Uri.parse(theme.backgroundData)).set(Downsampler.DECODE_FORMAT, DecodeFormat.PREFER_RGB_565)
                            .into(backgroundView);
            }

            try {
                if (!isFinishing())
                    requestManager.load(appInfo.packageName).apply(requestOptions).error(R.drawable.white_lock).into(appIconView);
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }

            // Hidden until the animation-end listener makes it visible again.
            mainView.setVisibility(View.GONE);

            try {
                PackageManager packageManager = getPackageManager();
                ApplicationInfo applicationInfo =
                        packageManager.getApplicationInfo(appInfo.packageName, 0);

                String label =
                        packageManager.getApplicationLabel(applicationInfo).toString();

                // For a label such as "Notes" this gives "Notes " followed by the locked string;
                // if the package can't be found, the text stays as it was.
                appInfoText.setText(label + " " + getResources().getString(R.string.locked));
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }

            animationView.setVisibility(View.VISIBLE);
            // Each handled intent restarts from progress 0 at speed 0.85, and the ad callbacks
            // later change the speed.
            animationView.setProgress(0f);
            animationView.setSpeed(.85f);
            animationView.playAnimation();
            return true;
        }
        return false;
    }

    // ---------------- Lifecycle ----------------

    @Override
    public void onClick(View v) {
        launchHome();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registered with this activity as owner, so the dispatcher drops the callback when the
        // activity is destroyed.
        backPressedDispatcher = getOnBackPressedDispatcher();
        backPressedDispatcher.addCallback(this, backCallback);

        // Draws edge to edge, which leaves the system-bar offsets to applyInsets.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.relock_layout_improve);
        initViews();
        // handleIntent needs the views that initViews has just looked up.
        if (!handleIntent(getIntent())) {
            launchHome();
            finish();

        } else {
            // The analytics event is logged only when the intent was handled.
            AnalyticsLogger.logEvent(this, "event_relock_activity", null);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        FirebaseCrashlytics.getInstance().log("RelockActivity : onNewIntent");

        // A new intent reuses the existing views and starts a fresh ad load and animation.
        if (!handleIntent(intent)) {
            launchHome();
            finish();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
