/*
 * Runs an accessibility service that watches window-state changes and covers locked apps with a
 * full-screen PIN, pattern or fingerprint overlay. onAccessibilityEvent records the foreground
 * activity and calls checkForegroundWindow. That method looks the app up in LockManager, copies
 * its effective lock settings into the shared currentApp, and then shows the overlay through
 * updateLockView or hides it. A correct PIN, pattern or fingerprint calls removeLockView(true),
 * which stores the unlock time or session unlock. lastPackage and unlockedPackages carry state
 * between these calls, and ScreenStateReceiver resets both when the screen turns off.
 */
package com.galberia.applocker;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galberia.applocker.common.AppConstants;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.squareup.picasso.Picasso;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The pattern callbacks below are empty; only onPatternComplete checks the drawn pattern.
 */
public class WindowChangeDetectingService extends AccessibilityService implements TextWatcher, View.OnClickListener, View.OnLongClickListener, MaterialLockView.PatternListener {
    private Picasso picasso;

    @Override
    public void onPatternStart() {
    }

    @Override
    public void onPatternCleared() {
    }

    @Override
    public void onPatternCellAdded(List<MaterialLockView.PatternCell> pattern, String patternString) {
    }

    /**
     * Handles the on-screen keypad. Each setText here fires the service's TextWatcher, so every
     * digit typed or removed is checked against the PIN at once.
     */
    class PinPadListener implements View.OnClickListener, View.OnLongClickListener {
        @Override
        public void onClick(View v) {
            // The back key drops the last character. An empty field is left unchanged, so
            // substring never gets a negative end index.
            if (v.getId() == R.id.view_lock_btn_pin_back) {
                if (pinInput.getText().toString().length() >= 1) {
                    pinInput.setText(pinInput.getText().toString().substring(0, pinInput.getText().toString().length() - 1));
                }
            } else {
                // Digit buttons append their own label text, so the digit comes from the layout
                // rather than from a per-button constant.
                pinInput.setText(pinInput.getText() + ((TextView) v).getText().toString());
            }
        }

        @Override
        public boolean onLongClick(View v) {
            // Long-pressing back clears the whole entry.
            if (v.getId() == R.id.view_lock_btn_pin_back) {
                pinInput.setText("");
            }
            return false;
        }
    }

    /**
     * Resets lock state on screen power changes, so a lock opened in one screen session does not
     * carry into the next.
     */
    public class ScreenStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() == Intent.ACTION_SCREEN_OFF) {
                Log.d("ACTION_SCREEN_OFF", "ACTION_SCREEN_OFF");
                // Removes the overlay without saving. Clearing lastPackage and unlockedPackages
                // means every locked app, including those with a negative timeout, asks again
                // after the screen comes back.
                removeLockView(false);
                lastPackage = "";
                unlockedPackages.clear();
            } else if (intent.getAction() == Intent.ACTION_SCREEN_ON) {
                Log.d("ACTION_SCREEN_ON", "ACTION_SCREEN_ON");
                KeyguardManager myKM = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
                // While the keyguard is up, the check waits for ACTION_USER_PRESENT instead.
                if (!myKM.inKeyguardRestrictedInputMode()) {
                    handler.post(checkForegroundRunnable);
                }
            } else if (intent.getAction() == Intent.ACTION_USER_PRESENT) {
                Log.d("ACTION_USER_PRESENT", "ACTION_USER_PRESENT");
                // Re-checks 300 ms after unlock, so the app that returns to the foreground is
                // covered.
                handler.postDelayed(checkForegroundRunnable, 300);
            }
        }
    }

    Handler handler;
    Runnable hideRunnable, showRunnable, refreshRunnable;
    LinearLayout pinLayout, patternLayout;
    LinearLayout titleLayout, controlLayout;
    WindowManager windowManager;
    WindowManager.LayoutParams overlayParams;
    WindowManager.LayoutParams lockParams;
    View lockView;
    View crashView;
    MaterialLockView patternView;
    EditText pinInput;
    TextView titleText, fingerprintText;
    PackageManager packageManager;
    ImageView appIconView, fingerprintIcon;
    ImageButton switchButton;
    /**
     * Log tag taken from the runtime class name.
     */
    String logTag = getClass().getName();
    ScreenStateReceiver screenReceiver;
    Intent homeIntent;
    /**
     * Package of the last window judged not to need a lock. It is set to the package on a
     * successful unlock, so further events from that app do not re-lock it until another package
     * or a screen-off clears it.
     */
    String lastPackage = "";
    /**
     * Entry found for the current window. pendingApp keeps the same entry for saving on unlock,
     * and currentApp is one reused object holding the effective settings copied by copyLockState.
     */
    AppLockEntry matchedApp;
    AppLockEntry pendingApp;
    AppLockEntry currentApp;
    /**
     * Packages opened with a negative timeout. They stay open until screen-off clears this set.
     */
    Set<String> unlockedPackages = new LinkedHashSet<>();
    LockSettings settings;
    LinearLayout mainView;
    /**
     * The foreground package and class accepted from the last activity window event. The event
     * fields hold the raw values of the most recent event.
     */
    String currentPackage = "", currentClass = "", eventPackage = "", eventClass = "";
    /**
     * Set once the views exist, so configuration changes before inflation do not touch null
     * layouts.
     */
    boolean viewInflated = false;
    AdView adView;

    /**
     * Returns null when the component is not a known activity. onAccessibilityEvent relies on that
     * null to ignore non-activity windows.
     */
    private ActivityInfo getActivityInfo(ComponentName componentName) {
        ActivityInfo activityInfo = null;
        try {
            activityInfo = packageManager.getActivityInfo(componentName, 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        return activityInfo;
    }

    /**
     * Returns 1 for portrait and 0 for landscape. A natural-portrait device is one where rotation
     * 0 or 180 gives height > width. For example, 1080x1920 at ROTATION_0 gives 1, and 1920x1080
     * at ROTATION_90 gives 0. On natural-landscape or square screens the mapping is inverted.
     */
    private int getOrientationMode() {
        int mode = 1;
        final int rotation = windowManager.getDefaultDisplay().getRotation();
        DisplayMetrics dm = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        // if the device's natural orientation is portrait:
        if ((rotation == Surface.ROTATION_0
                || rotation == Surface.ROTATION_180) && height > width ||
                (rotation == Surface.ROTATION_90
                        || rotation == Surface.ROTATION_270) && width > height) {
            switch (rotation) {
                case Surface.ROTATION_0:
                    mode = 1;
                    break;
                case Surface.ROTATION_90:
                    mode = 0;
                    break;
                case Surface.ROTATION_180:
                    mode = 1;
                    break;
                case Surface.ROTATION_270:
                    mode = 0;
                    break;
                default:
                    Log.e("Error", "Unknown screen orientation. Defaulting to portrait.");
                    mode = 1;
                    break;
            }
        }
        // if the device's natural orientation is landscape or if the device
        // is square:
        else {
            switch (rotation) {
                case Surface.ROTATION_0:
                    mode = 0;
                    break;
                case Surface.ROTATION_90:
                    mode = 1;
                    break;
                case Surface.ROTATION_180:
                    mode = 0;
                    break;
                case Surface.ROTATION_270:
                    mode = 1;
                    break;
                default:
                    Log.e("Error", "Unknown screen orientation. Defaulting to landscape.");
                    mode = 0;
                    break;
            }
        }
        return mode;
    }

    /**
     * Decides whether the current foreground window needs the overlay. It is synchronized because
     * the event callback and the handler runnables both call it.
     */
    synchronized void checkForegroundWindow() {
        // The service's own package is skipped unless the class name contains "facebook".
        if (currentPackage.equalsIgnoreCase(getPackageName()) && !currentClass.contains("facebook"))
            return;
        // Maps the various system recents activity classes to one constant, so the recents screen
        // can be matched as a single lock entry.
        if (currentClass.startsWith("com.android.systemui.recents.") || currentClass.startsWith("com.android.systemui.recent.")) {
            currentClass = AppConstants.recentsPackage;
        }

        // Tries the package name first and then the class name, which lets an entry be keyed on an
        // activity such as the recents constant.
        matchedApp = LockManager.getInstance(this).findEntry(currentPackage);
        if (matchedApp == null) {
            matchedApp = LockManager.getInstance(this).findEntry(currentClass);
        }

        if (matchedApp == null) {
            //Not part of lock list
            lastPackage = currentPackage;
            //delay for reduce unwanted calls
            if (lockView.isShown()) {
                // Hides after 200 ms instead of at once. updateLockView cancels this pending hide,
                // so a brief unlocked window between locked ones does not drop the overlay.
                handler.postDelayed(hideRunnable, 200);
            }
        } else {
            settings = LockManager.getInstance(this).getSettings();
            // Skips locking when settings.mode is 0, except for the service's own package, or when
            // the entry is the app just unlocked.
            if ((settings.mode == 0 && !matchedApp.packageName.equalsIgnoreCase(getPackageName())) ||
                    (matchedApp.packageName.equalsIgnoreCase(lastPackage))) {
                Log.d(logTag, "onAccessibilityEvent: return from 1");
                // Forgets the last unlock when the foreground package differs from the entry's
                // package, so the entry locks again next time.
                if (!currentPackage.equalsIgnoreCase(matchedApp.packageName))
                    lastPackage = "";
            } else {
                pendingApp = matchedApp;
                copyLockState(pendingApp, settings);

                // Stays unlocked for a session unlock, or when lastUnlock + timeoutMinutes*60 is
                // still in the future. For example, lastUnlock 1000 s and a 5-minute timeout stay
                // open until 1300 s, so a check at 1200 s keeps it open and one at 1400 s locks. A
                // lastUnlock of 0 always locks.
                if ((unlockedPackages.contains(currentApp.packageName) && currentApp.timeoutMinutes < 0) ||
                        (currentApp.lastUnlock + (currentApp.timeoutMinutes * 60) > currentTimeSeconds() &&            //unlock timeout not expired yet
                                currentApp.lastUnlock > 0)) {                                                        //value should be non zero as initial time
                    Log.d(logTag, "onAccessibilityEvent: return from 2");
                    //keep unlocked
                    removeLockView(false);
                    lastPackage = "";
                } else {
                    lastPackage = "";
                    updateLockView(true);
                }
            }

        }
    }

    /**
     * Fills currentApp with the effective lock settings. A non-customized entry takes the PIN,
     * pattern, types, timeout and fingerprint options from the global settings but keeps its own
     * package and lastUnlock, and its crashed flag is forced to 0. A customized entry copies all
     * its own values. This must run before updateLockView reads currentApp.
     */
    void copyLockState(AppLockEntry fromAppEntry, LockSettings settings) {
        if (fromAppEntry.customized == 0) {
            currentApp.packageName = fromAppEntry.packageName;
            currentApp.pin = settings.pin;
            currentApp.pattern = settings.pattern;
            currentApp.lockType = settings.lockType;
            currentApp.hintType = settings.hintType;
            currentApp.timeoutMinutes = settings.timeoutMinutes;
            currentApp.lastUnlock = fromAppEntry.lastUnlock;
            currentApp.crashed = 0;
            currentApp.customized = 0;
            currentApp.fingerprint = settings.fingerprint;
            currentApp.hideFields = settings.hideFields;
        } else {
            currentApp.packageName = fromAppEntry.packageName;
            currentApp.pin = fromAppEntry.pin;
            currentApp.pattern = fromAppEntry.pattern;
            currentApp.lockType = fromAppEntry.lockType;
            currentApp.hintType = fromAppEntry.hintType;
            currentApp.timeoutMinutes = fromAppEntry.timeoutMinutes;
            currentApp.lastUnlock = fromAppEntry.lastUnlock;
            currentApp.crashed = fromAppEntry.crashed;
            currentApp.customized = 1;
            currentApp.fingerprint = fromAppEntry.fingerprint;
            currentApp.hideFields = fromAppEntry.hideFields;
        }
    }

    /**
     * Removes the overlay, and with saveEntry true records the unlock.
     */
    synchronized void removeLockView(Boolean saveEntry) {
        Log.d("removeView", "removeView");
        com.github.ajalt.reprint.a.c.c();
        // Only removes the view if it is attached, since removeView on a detached view throws.
        if (lockView.isShown()) {
            windowManager.removeView(lockView);
            handler.post(refreshRunnable);
        }
        // Saving needs both the pending entry and currentApp. Setting lastPackage makes
        // checkForegroundWindow leave this app open on its next events.
        if (saveEntry && pendingApp != null && currentApp != null) {
            lastPackage = currentApp.packageName;
            if (!currentApp.packageName.equalsIgnoreCase(getPackageName())) {
                // A negative timeout marks a session unlock: the package joins unlockedPackages
                // and lastUnlock is zeroed so the time test cannot pass. Otherwise the current
                // second is stored and the set entry is dropped.
                if (currentApp.timeoutMinutes < 0) {
                    unlockedPackages.add(currentApp.packageName);
                    pendingApp.lastUnlock = 0;
                    currentApp.lastUnlock = 0;
                } else {
                    unlockedPackages.remove(currentApp.packageName);
                    pendingApp.lastUnlock = currentTimeSeconds();
                    currentApp.lastUnlock = currentTimeSeconds();
                }
                // Persists pendingApp, not currentApp, so global-setting values copied into
                // currentApp are not written into a non-customized entry.
                LockManager.getInstance(this).saveEntry(pendingApp);
            }
        }
    }

    /**
     * Shows or refreshes the overlay for currentApp. With safeCheck false the crashed flag is
     * ignored, which is how a long press on the crash view's OK button reaches the real lock
     * screen.
     */
    synchronized void updateLockView(boolean safeCheck) {

        //stop pending hiding action
        handler.removeCallbacks(hideRunnable);

        // Clears old input first, so a partial PIN from a previous app is not carried over.
        clearPinInput();

        if (getOrientationMode() == 0) {
            setHorizontalLayout();
        } else {
            setVerticalLayout();
        }

        // A crashed entry shows the crash view in place of the lock controls.
        if (currentApp.crashed == 1 && safeCheck) {
            if (mainView.getVisibility() == View.VISIBLE) {
                mainView.setVisibility(View.GONE);
                handler.post(refreshRunnable);
            }
            if (crashView.getVisibility() != View.VISIBLE) {
                crashView.setVisibility(View.VISIBLE);
            }
        } else {
            handler.post(showRunnable);
            // lockType 2 shows the pattern layout and 3 the PIN layout. These values match the
            // tags "2" and "3" used to find the layouts in inflateLockView.
            if (currentApp.lockType == 2) {
                titleText.setText(getResources().getString(R.string.drawPattern));
                patternLayout.setVisibility(View.VISIBLE);
                pinLayout.setVisibility(View.GONE);
            } else if (currentApp.lockType == 3) {
                titleText.setText(getResources().getString(R.string.enterPinCode));
                patternLayout.setVisibility(View.GONE);
                pinLayout.setVisibility(View.VISIBLE);
            }

            // hintType above 0 enables the switch button. Its icon shows the mode the user would
            // switch to.
            if (currentApp.hintType <= 0) {
                switchButton.setVisibility(View.GONE);
            } else {
                switchButton.setVisibility(View.VISIBLE);
            }

            if (currentApp.hintType == 3) {
                switchButton.setImageResource(R.drawable.pin);
            } else if (currentApp.hintType == 2) {
                switchButton.setImageResource(R.drawable.pattern);
            }
            if (crashView.getVisibility() == View.VISIBLE) {
                crashView.setVisibility(View.GONE);
            }
            if (mainView.getVisibility() != View.VISIBLE) {
                mainView.setVisibility(View.VISIBLE);
            } else {
                clearPinInput();
            }
            //fingerprint
            if (currentApp.fingerprint == 1 && com.github.ajalt.reprint.a.c.b()) {
                if (currentApp.hideFields == 1) {
                    patternLayout.setVisibility(View.GONE);
                    pinLayout.setVisibility(View.GONE);
                    switchButton.setVisibility(View.GONE);
                    titleText.setVisibility(View.GONE);
                }

                registerFingerprint();
                fingerprintIcon.setVisibility(View.VISIBLE);
                fingerprintText.setVisibility(View.VISIBLE);
            } else {
                fingerprintIcon.setVisibility(View.GONE);
                fingerprintText.setVisibility(View.GONE);
            }
        }
        // Adds the window only once. Tablets use overlayParams and other devices lockParams, which
        // differ only in window type.
        if (!lockView.isShown()) {

            if (DeviceUtils.isTablet(this)) {
                windowManager.addView(lockView, overlayParams);
            } else {
                windowManager.addView(lockView, lockParams);
            }
        }

        try {
            // Tints the background from the foreground app's icon. A brighter shade is used for
            // dark colours and a darker one for light colours, then both are drawn as a diagonal
            // gradient. Any failure, including a ClassCastException for an icon that is not a
            // BitmapDrawable, leaves the previous background.
            Drawable drawable = packageManager.getApplicationIcon(currentPackage);
            int color = android.support.v7.d.b.a(((BitmapDrawable) drawable).getBitmap()).a().a(0x111111);

            float[] hsv = new float[3];
            Color.colorToHSV(color, hsv);
            if (isDarkColor(color)) {
                hsv[2] *= 1.4f;
            } else {
                hsv[2] *= 0.6f;
            }

            int newColor = Color.HSVToColor(hsv);

            RadialGradient radialGradient = new RadialGradient(0, 0, 360, new int[]{color, newColor}, new float[]{0.0f, 0.0f}, Shader.TileMode.MIRROR);
            GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{newColor, color});
            gradientDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                mainView.setBackgroundDrawable(gradientDrawable);
            else
                mainView.setBackground(gradientDrawable);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Loads the locked app's icon through the custom request handler, with the launcher
            // icon passed to a(...). Load errors are ignored so the overlay still shows.
            picasso.load(AppIconRequestHandler.buildUri(currentApp.packageName)).a(R.mipmap.ic_launcher).into(appIconView);
        } catch (Exception e) {

        }
    }

    /**
     * Uses the weighted luminance 0.299R + 0.587G + 0.114B. Pure red (255,0,0) gives darkness 1 -
     * 0.299 = 0.701, so it counts as dark, and darkness 0.5 also counts as dark.
     */
    public boolean isDarkColor(int color) {
        double darkness = 1 - (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return !(darkness < 0.5);
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent accessibilityEvent) {
        if (accessibilityEvent == null) {
            return;
        }

        // Null package or class names become empty strings, so the ComponentName and the string
        // checks below never see null.
        eventPackage = accessibilityEvent.getPackageName() != null ? accessibilityEvent.getPackageName().toString() : "";
        eventClass = accessibilityEvent.getClassName() != null ? accessibilityEvent.getClassName().toString() : "";

        ComponentName componentName = new ComponentName(eventPackage, eventClass);
        ActivityInfo activityInfo = getActivityInfo(componentName);
        boolean isActivity = activityInfo != null;

        // Only window-state changes whose class resolves to an activity update the foreground.
        // Dialogs, toasts, this overlay and other non-activity windows leave currentPackage
        // unchanged.
        if (isActivity) {
            if (accessibilityEvent.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
                currentPackage = eventPackage;
                currentClass = eventClass;
                Log.d(logTag, "onAccessibilityEvent: pkg = " + currentPackage + " , class = " + currentClass);
                checkForegroundWindow();
            }
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    /**
     * The crash view's OK button sends the user home. The switch button flips between PIN and
     * pattern entry and clears any typed digits.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.view_crash_btn_ok) {
            if (crashView.getVisibility() == View.VISIBLE) {
                startActivity(homeIntent);
            }
        } else if (v.getId() == R.id.view_lock_btn_other) {
            if (pinLayout.getVisibility() == View.VISIBLE) {
                pinLayout.setVisibility(View.GONE);
                patternLayout.setVisibility(View.VISIBLE);
                switchButton.setImageResource(R.drawable.pin);
                titleText.setText(getResources().getString(R.string.drawPattern));
            } else if (patternLayout.getVisibility() == View.VISIBLE) {
                pinLayout.setVisibility(View.VISIBLE);
                patternLayout.setVisibility(View.GONE);
                switchButton.setImageResource(R.drawable.pattern);
                titleText.setText(getResources().getString(R.string.enterPinCode));
            }
            clearPinInput();
        }
    }

    void clearPinInput() {
        pinInput.setText("");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d("tag", "config changed");
        super.onConfigurationChanged(newConfig);
        // Checking the orientation of the screen
        int orientation = newConfig.orientation;
        if (viewInflated) {
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                Log.d("tag", "Portrait");
                setHorizontalLayout();
            } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                Log.d("tag", "Landscape");
                setVerticalLayout();
            } else {
                setVerticalLayout();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (screenReceiver != null) {
            unregisterReceiver(screenReceiver);
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (lockView != null && lockView.isShown()) {
            windowManager.removeView(lockView);
        }
        if (adView != null) {
            adView.c();
            adView = null;
        }
    }

    @Override
    public void onInterrupt() {
    }

    @Override
    public boolean onLongClick(View v) {
        if (v.getId() == R.id.view_crash_btn_ok) {
            updateLockView(false);
        }
        return false;
    }

    @Override
    public void onPatternComplete(List<MaterialLockView.PatternCell> pattern, String patternString) {
        if (currentApp.pattern.equalsIgnoreCase(patternString)) {
            removeLockView(true);
        } else {
            titleText.setText(getResources().getString(R.string.patternError2));
        }
        patternView.reset();
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        //stop existing service
        stopService(new Intent(this, MyService.class));
        Picasso.Builder builder = new Picasso.Builder(this);
        builder.addRequestHandler(new AppIconRequestHandler(this));
        picasso = builder.build();
        handler = new Handler();
        currentApp = new AppLockEntry();
        packageManager = getPackageManager();
        // Hides without saving, used by the delayed hide for unlocked apps.
        hideRunnable = new Runnable() {
            @Override
            public void run() {
                removeLockView(false);
            }
        };
        inflateLockView();
        initWindowParams();
        createHomeIntent();
        // The receiver posts to handler, so it is registered only after handler is created.
        screenReceiver = new ScreenStateReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        registerReceiver(screenReceiver, filter);
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        // Limits delivered events to window-state changes, the only type onAccessibilityEvent acts
        // on.
        info.eventTypes = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;
        info.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            info.flags = AccessibilityServiceInfo.FLAG_INCLUDE_NOT_IMPORTANT_VIEWS;
        }

        setServiceInfo(info);
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        if (currentApp.pin.equalsIgnoreCase(charSequence.toString())) {
            removeLockView(true);
        } else if (charSequence.toString().length() >= 4 && !currentApp.pin.startsWith(charSequence.toString())) {
            titleText.setText(getResources().getString(R.string.pinError));
            pinInput.setText("");
        }
    }

    /**
     * Registers this context and fingerprintCallback with the library, whose success callback
     * unlocks and saves.
     */
    void registerFingerprint() {
        com.github.ajalt.reprint.a.c.a(this);
        com.github.ajalt.reprint.a.c.a(fingerprintCallback);
    }

    void createHomeIntent() {
        // FLAG_ACTIVITY_NEW_TASK is required because the intent is started from a service, not an
        // activity.
        homeIntent = new Intent(Intent.ACTION_MAIN);
        homeIntent.addCategory(Intent.CATEGORY_HOME);
        homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /**
     * Builds the overlay once and wires its listeners. The service itself handles the switch
     * button, the crash button, PIN text changes and pattern completion. The keypad buttons share
     * one PinPadListener.
     */
    void inflateLockView() {
        LayoutInflater layoutInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        lockView = layoutInflater.inflate(R.layout.view_lock_pro_2, null);
        crashView = lockView.findViewById(R.id.crash_view);
        crashView.findViewById(R.id.view_crash_btn_ok).setOnClickListener(this);
        patternLayout = (LinearLayout) lockView.findViewWithTag(Integer.toString(2));
        pinLayout = (LinearLayout) lockView.findViewWithTag(Integer.toString(3));
        titleLayout = (LinearLayout) lockView.findViewById(R.id.view_title);
        controlLayout = (LinearLayout) lockView.findViewById(R.id.view_control);
        appIconView = (ImageView) lockView.findViewById(R.id.iv_app_icon);
        fingerprintIcon = (ImageView) lockView.findViewById(R.id.iv_fp);
        fingerprintText = (TextView) lockView.findViewById(R.id.tv_fp);

        switchButton = (ImageButton) lockView.findViewById(R.id.view_lock_btn_other);
        switchButton.setOnClickListener(this);

        pinInput = (EditText) lockView.findViewById(R.id.view_lock_et_pin);
        pinInput.addTextChangedListener(this);

        patternView = (MaterialLockView) lockView.findViewById(R.id.view_lock_pattern);
        patternView.setOnPatternListener(this);

        titleText = (TextView) lockView.findViewById(R.id.tv_title);

        PinPadListener pinPadListener = new PinPadListener();
        lockView.findViewById(R.id.view_lock_btn_0).setOnClickListener(pinPadListener);
        lockView.findViewById(R.id.view_lock_btn_1).setOnClickListener(pinPadListener);
        lockView.findViewById(R.id.view_lock_btn_2).setOnClickListener(pinPadListener);
        lockView.findViewById(R.id.view_lock_btn_3).setOnClickListener(pinPadListener);
        lockView.findViewById(R.id.view_lock_btn_4).setOnClickListener(pinPadListener);
        lockView.findViewById(R.id.view_lock_btn_5).setOnClickListener(pinPadListener);
        lockView.findViewById(R.id.view_lock_btn_6).setOnClickListener(pinPadListener);
        lockView.findViewById(R.id.view_lock_btn_7).setOnClickListener(pinPadListener);
        lockView.findViewById(R.id.view_lock_btn_8).setOnClickListener(pinPadListener);
        lockView.findViewById(R.id.view_lock_btn_9).setOnClickListener(pinPadListener);
        lockView.findViewById(R.id.view_lock_btn_pin_back).setOnClickListener(pinPadListener);
        lockView.findViewById(R.id.view_lock_btn_pin_back).setOnLongClickListener(pinPadListener);
        crashView.findViewById(R.id.view_crash_btn_ok).setOnLongClickListener(this);
        mainView = (LinearLayout) lockView.findViewById(R.id.main_view);
        // The ad view starts hidden.
        mainView.findViewById(R.id.adView).setVisibility(View.GONE);

        viewInflated = true;
    }

    /**
     * Both windows fill the screen, do not take focus and are translucent, and differ only in
     * window type. They are kept ready for updateLockView to pick by device type.
     */
    void initWindowParams() {
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        overlayParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_FULLSCREEN
                        | WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                PixelFormat.TRANSLUCENT
        );
        lockParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_TOAST,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_FULLSCREEN
                        | WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                PixelFormat.TRANSLUCENT
        );
    }

    /**
     * Whole seconds since the epoch, the unit used for lastUnlock and for timeoutMinutes*60.
     */
    long currentTimeSeconds() {
        return System.currentTimeMillis() / 1000;
    }

    /**
     * Sets the control layout for landscape, with zero widths. setVerticalLayout mirrors it with
     * zero heights for portrait.
     */
    void setHorizontalLayout() {
        controlLayout.setOrientation(LinearLayout.HORIZONTAL);
        titleLayout.getLayoutParams().width = 0;
        titleLayout.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
        pinLayout.getLayoutParams().width = 0;
        pinLayout.getLayoutParams().height = LinearLayout.LayoutParams.MATCH_PARENT;
        patternLayout.getLayoutParams().width = 0;
        patternLayout.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
    }

    void setVerticalLayout() {
        controlLayout.setOrientation(LinearLayout.VERTICAL);
        titleLayout.getLayoutParams().width = LinearLayout.LayoutParams.WRAP_CONTENT;
        titleLayout.getLayoutParams().height = 0;
        pinLayout.getLayoutParams().width = LinearLayout.LayoutParams.MATCH_PARENT;
        pinLayout.getLayoutParams().height = 0;
        patternLayout.getLayoutParams().width = LinearLayout.LayoutParams.WRAP_CONTENT;
        patternLayout.getLayoutParams().height = 0;
    }

    /**
     * Runs the foreground check from the handler when the screen turns on or the user unlocks the
     * device.
     */
    Runnable checkForegroundRunnable = new Runnable() {
        @Override
        public void run() {
            checkForegroundWindow();
        }
    };

    com.github.ajalt.reprint.a.b fingerprintCallback = new com.github.ajalt.reprint.a.b() {

        @Override
        public void a(int moduleTag) {
            removeLockView(true);
        }

        @Override
        public void a(com.github.ajalt.reprint.a.a failureReason, boolean fatal, CharSequence errorMessage, int moduleTag, int errorCode) {
        }
    };

    /**
     * Finds the ad view and attaches its listener only on the first run. An onAdFailedToLoad with
     * code 2 hides the view, and the listener's b() override makes it visible. Each run then calls
     * a() and loads a new request.
     */
    static class WindowChangeDetectingServiceClosure2 implements Runnable {
        final WindowChangeDetectingService service;

        WindowChangeDetectingServiceClosure2(WindowChangeDetectingService service) {
            this.service = service;
        }

        @Override
        public void run() {
            if (this.service.adView == null) {
                this.service.adView = (AdView) this.service.mainView.findViewById(R.id.adView);
                this.service.adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        super.onAdFailedToLoad(errorCode);
                        if (errorCode == 2) {
                            service.adView.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void b() {
                        super.b();
                        service.adView.setVisibility(View.VISIBLE);
                    }
                });
            }
            this.service.adView.a();
            AdRequest adRequest = new AdRequest.Builder().build();
            this.service.adView.loadAd(adRequest);
        }
    }

    /**
     * Calls adView.b() only when the ad view has already been found, so it does nothing before the
     * first ad run.
     */
    static class WindowChangeDetectingServiceClosure3 implements Runnable {
        final WindowChangeDetectingService service;

        WindowChangeDetectingServiceClosure3(WindowChangeDetectingService service) {
            this.service = service;
        }

        @Override
        public void run() {
            if (this.service.adView != null) {
                this.service.adView.b();
            }
        }
    }
}
