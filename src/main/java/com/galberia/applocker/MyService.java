/*
 * Watches which app is in the foreground and covers it with a full-screen PIN, pattern or
 * fingerprint lock window when LockManager has an entry for it. A poller chosen in onCreate runs
 * on a background HandlerThread every pollInterval milliseconds and writes currentPackage and
 * currentClass. Whenever the package changes, it posts checkRunnable to the main handler.
 * checkForegroundApp then merges global and per-app settings into currentState through loadState
 * and calls showLock or dismissLock. A correct PIN, a matching pattern or a positive fingerprint
 * broadcast ends in dismissLock(true), which records the unlock time or adds the app to the
 * until-screen-off set. Screen broadcasts empty that set on screen off and trigger a fresh check
 * on screen on or user present.
 */
package com.galberia.applocker;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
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
import android.graphics.drawable.GradientDrawable;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ai;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.galberia.applocker.common.Constants;
import com.google.android.gms.ads.AdView;
import com.squareup.picasso.s;

import java.lang.reflect.Field;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Acts as its own listener for the PIN field, the switch and crash buttons and the pattern view,
 * so every input callback works on the same currentState and lockView.
 */
public class MyService extends Service implements TextWatcher, View.OnClickListener, View.OnLongClickListener, MaterialLockView.PatternListener {
    private final IBinder binder = new LocalBinder();
    /**
     * Set in onCreate and set back to null in onDestroy.
     */
    public static MyService sInstance;
    /**
     * True from startFingerprint until cancelFingerprint. The fingerprint runnable on fpThread
     * relaunches FingerprintActivity only while this stays true.
     */
    boolean fingerprintActive = false;
    /**
     * Becomes true at the end of initViews. onConfigurationChanged ignores orientation changes
     * until then, because the layouts it resizes are not there yet.
     */
    boolean viewCreated = false;
    LinearLayout mainLayout;
    Runnable updateLayoutRunnable;
    Runnable refreshRunnable;
    Runnable hideRunnable;
    PackageManager packageManager;
    Handler mainHandler;
    private s picasso;
    AdView adView;

    String tag = this.getClass().getName();
    boolean running = true;
    /**
     * Written by the pollers on the detector thread and read by checkForegroundApp on the main
     * thread. An empty string means no app was detected.
     */
    String currentPackage = "";
    String currentClass = "";
    /**
     * Holds the package that was just unlocked, or the last unmatched package. checkForegroundApp
     * skips relocking while the matched app equals it, so coming back to an app right after
     * unlocking it does not show the lock again. It is cleared on screen off and before the lock
     * is shown.
     */
    String pendingPackage = "";
    /**
     * A single entry that loadState overwrites for each locked app. The PIN and pattern callbacks
     * compare against its pinCode and pattern, so it must be loaded before showLock runs.
     */
    AppLockEntry currentState;
    /**
     * Packages unlocked while their lockTimeout is negative. They stay unlocked until
     * ScreenStateReceiver empties the set on screen off.
     */
    Set<String> unlockedPackages = new LinkedHashSet<>();
    Context appContext;
    Intent homeIntent;
    /**
     * Unlocks when a broadcast with the action registered in onCreate arrives while the lock
     * window is attached. A missing "result" extra counts as success because the default is true.
     * Nothing happens while the fake crash screen has hidden mainLayout.
     */
    private final BroadcastReceiver fingerprintReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.galberia.applocker.pro.fp_bc") && lockView.isShown()) {
                if (intent.getBooleanExtra("result", true) && mainLayout.getVisibility() == View.VISIBLE) {
                    dismissLock(true);
                }
            }
        }

    };
    ScreenStateReceiver screenReceiver;
    WindowManager windowManager;
    /**
     * Full-screen, non-focusable, translucent window of type TYPE_SYSTEM_ALERT, used by showLock
     * when DeviceUtils.canDrawOverlays allows it; overlayLayoutParams below is identical except
     * for its TYPE_TOAST type.
     */
    WindowManager.LayoutParams phoneLayoutParams;
    WindowManager.LayoutParams overlayLayoutParams;
    ImageView appIconView;
    ImageView fingerprintIcon;
    LinearLayout patternContainer;
    LinearLayout pinContainer;
    LinearLayout controlLayout;
    LinearLayout titleLayout;
    ImageButton otherButton;
    EditText pinEditText;
    MaterialLockView patternView;
    TextView titleText;
    TextView fingerprintText;
    LockSettings lockSettings;
    /**
     * The LockManager entry that is currently locked. dismissLock writes its unlockTime and saves
     * it back through updateApp.
     */
    AppLockEntry lockedApp;
    /**
     * Delay in milliseconds between two polls of the foreground app, shared by all three pollers.
     */
    int pollInterval = 100;
    View lockView;
    View crashView;
    Intent closeIntent = new Intent("action_close");

    /**
     * detectorThread runs the pollers and fpThread runs the fingerprint relaunch loop, keeping
     * both off the main thread. Both are quit in onDestroy.
     */
    HandlerThread detectorThread;
    HandlerThread fpThread;
    Handler detectorHandler;
    Handler fpHandler;
    /**
     * Result of the latest LockManager lookup in checkForegroundApp. It is copied into lockedApp
     * only when the lock decision goes ahead.
     */
    AppLockEntry matchedApp;

    /**
     * Poller for releases before Lollipop that reads the top activity of the most recent task. It
     * is only posted to detectorHandler as a Runnable and reposts itself.
     */
    class TopActivityPoller extends Thread {
        String packageName = "";
        /**
         * Package seen on the previous poll. checkRunnable is posted only when the new reading
         * differs from it, ignoring case.
         */
        String lastPackage = "";
        final ActivityManager activityManager = (ActivityManager) MyService.this.getBaseContext().getSystemService(ACTIVITY_SERVICE);

        @Override
        public void run() {
            try {


                // getRunningTasks is called twice, so the package and the class can come from two
                // different readings. Any exception, such as an empty task list, leaves the
                // previous packageName in place.
                packageName = activityManager.getRunningTasks(1).get(0).topActivity.getPackageName();
                currentClass = activityManager.getRunningTasks(1).get(0).topActivity.getClassName();
                // An activity of this app whose class name contains "facebook" counts as no app.
                // The shared package and class are cleared, so it is not checked against this
                // app's own lock entry.
                if (packageName.equalsIgnoreCase(getPackageName()) &&
                        currentClass.contains("facebook")) {
                    packageName = "";
                    currentPackage = "";
                    currentClass = "";
                }
            } catch (Exception ex) {

            }

            if (!lastPackage.equalsIgnoreCase(packageName)) {
                Log.d("-----Current APP-----", packageName);
                lastPackage = packageName;
                currentPackage = packageName;
                mainHandler.post(checkRunnable);
            }
            detectorHandler.postDelayed(this, pollInterval);
        }
    }

    /**
     * Poller used from Lollipop on when the usage-access settings screen exists. It reads usage
     * events from five seconds before now to five seconds after and keeps the last
     * MOVE_TO_FOREGROUND event of another app. packageName persists between runs, so a window with
     * no such event keeps the previous answer instead of reporting none.
     */
    class UsageStatsPoller implements Runnable {
        String packageName = "";
        String lastPackage = "";
        final UsageStatsManager usageStatsManager = (UsageStatsManager) MyService.this.getSystemService(Context.USAGE_STATS_SERVICE);
        long eventTime;

        @Override
        public void run() {
            UsageEvents.Event event = new UsageEvents.Event();
            eventTime = System.currentTimeMillis();
            // Example: at now = 100000 ms the query covers 95000 to 105000 ms. Events are read in
            // order, so the last foreground event in that span wins.
            UsageEvents usageEvents = usageStatsManager.queryEvents(eventTime - 5000, eventTime + 5000);

            while (usageEvents.hasNextEvent()) {
                usageEvents.getNextEvent(event);
                if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                    // The Activity is now visible to the user
                    if (!event.getPackageName().equalsIgnoreCase(getPackageName())) {
                        packageName = event.getPackageName();
                        currentClass = event.getClassName();
                    } else if (event.getClassName().contains("facebook")) {
                        packageName = "";
                        currentPackage = "";
                        currentClass = "";
                    }
                }
            }
            if (!lastPackage.equalsIgnoreCase(packageName)) {
                // event is whatever was read last, so the logged class can belong to a different
                // event than packageName.
                Log.d("-----Current APP-----", packageName + " Class= " + event.getClassName());
                lastPackage = packageName;
                currentPackage = packageName;
                mainHandler.post(checkRunnable);
            }
            detectorHandler.postDelayed(this, pollInterval);
        }
    }

    /**
     * Fallback poller used when no usage-access settings screen resolves. It takes the first
     * process with foreground importance and reason code 0 whose non-public processState field
     * equals 2, and reports that process's first package.
     */
    class ProcessPoller implements Runnable {
        String packageName = "";
        String lastPackage = "";
        final ActivityManager activityManager = (ActivityManager) appContext.getSystemService(ACTIVITY_SERVICE);

        @Override
        public void run() {
            //Get all the running processes
            List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
            ActivityManager.RunningAppProcessInfo activeProcess = null;
            Field processStateField = null;
            try {
                // Looked up again on every poll. If the field does not exist, it stays null and
                // the loop accepts the first foreground process.
                processStateField = ActivityManager.RunningAppProcessInfo.class.getDeclaredField("processState");
            } catch (Exception ex) {
            }
            //Find the process with state = foreground

            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                        || process.importanceReasonCode != 0) {
                    continue;
                }

                // The process is in the foreground,
                // now use reflection to get at its state

                Integer state = null;
                try {
                    // With a null field this throws, and the catch leaves state null.
                    state = processStateField.getInt(process);
                } catch (Exception ex) {
                    state = null;
                }

                // Where the hidden field can't be read, the foreground importance decides alone.
                if (processStateField == null || state != null && state == 2) {
                    activeProcess = process;
                    break;
                }
            }
            if (activeProcess != null) {
                // Only the first entry of pkgList is used, so a process shared by several packages
                // is reported as its first one. No match reports an empty package, which
                // checkForegroundApp handles like any unmatched app.
                packageName = activeProcess.pkgList[0];
            } else {
                packageName = "";
            }
            if (!lastPackage.equalsIgnoreCase(packageName)) {
                Log.d("-----Current APP-----", packageName);
                lastPackage = packageName;
                currentPackage = packageName;
                mainHandler.post(checkRunnable);
            }
            detectorHandler.postDelayed(this, pollInterval);
        }
    }

    /**
     * The pollers and the screen receiver post this to mainHandler, so the lock decision and all
     * view changes happen on the main thread.
     */
    Runnable checkRunnable = new Runnable() {
        @Override
        public void run() {

            checkForegroundApp();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients receive a LocalBinder, which adds no methods.
        return binder;
    }

    /**
     * Derives the current orientation from the rotation plus the display size. If rotation 0/180
     * shows a tall display, or rotation 90/270 shows a wide one, the device is naturally portrait.
     * Example: a phone at rotation 90 with 1920x1080 metrics is naturally portrait and yields
     * landscape. A tablet at rotation 0 with 1280x800 takes the second switch and also yields
     * landscape. Square displays always take the second branch.
     */
    private int getOrientation() {
        int result = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        Display display = windowManager.getDefaultDisplay();
        int rotation = display.getRotation();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        // if the device's natural orientation is portrait:
        if ((rotation == Surface.ROTATION_0
                || rotation == Surface.ROTATION_180) && height > width ||
                (rotation == Surface.ROTATION_90
                        || rotation == Surface.ROTATION_270) && width > height) {
            switch (rotation) {
                case Surface.ROTATION_0:
                    result = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_90:
                    result = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_180:
                    result = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_270:
                    result = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                default:
                    Log.e("Error", "Unknown screen orientation. Defaulting to " +
                            "portrait.");
                    result = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
            }
        }
        // if the device's natural orientation is landscape or if the device
        // is square:
        else {
            switch (rotation) {
                case Surface.ROTATION_0:
                    result = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_90:
                    result = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_180:
                    result = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_270:
                    result = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                default:
                    Log.e("Error", "Unknown screen orientation. Defaulting to " +
                            "landscape.");
                    result = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
            }
        }
        return result;
    }

    /**
     * Lock decision, reached through checkRunnable. It skips this app itself and looks the app up
     * by package, then by class. It returns early for apps without an entry (hiding a shown lock
     * after 200 ms), when locking is off, when the app was just unlocked, or when the unlock
     * period has not run out. Otherwise it loads settings and shows the lock.
     */
    synchronized void checkForegroundApp() {
        if (!currentPackage.equalsIgnoreCase(getPackageName())) {
            // Recent-apps screens are mapped to the Constants.RECENT_APPS key, so the class lookup
            // below can match them.
            if (currentClass.startsWith("com.android.systemui.recents.") || currentClass.startsWith("com.android.systemui.recent.")) {
                currentClass = Constants.RECENT_APPS;
            }

            matchedApp = LockManager.getInstance(appContext).findApp(currentPackage);
            if (matchedApp == null) {
                matchedApp = LockManager.getInstance(appContext).findApp(currentClass);
                if (matchedApp == null) {
                    pendingPackage = currentPackage;
                    // The hide goes through hideRunnable after a delay. showLock removes this
                    // callback, so a lock shown within 200 ms cancels the pending hide.
                    if (lockView.isShown()) mainHandler.postDelayed(hideRunnable, 200);
                    return;
                }
            }
            lockSettings = LockManager.getInstance(appContext).getSettings();
            // When locking is disabled globally, only this app's own entry is still enforced.
            if ((lockSettings.lockEnabled == 0 && !matchedApp.packageName.equalsIgnoreCase(getPackageName()))
                    || matchedApp.packageName.equalsIgnoreCase(pendingPackage)) {
                Log.d(tag, "onAccessibilityEvent: return from 1");
                // When the match came through the class name rather than the package,
                // pendingPackage is cleared, so the next visit locks again.
                if (!currentPackage.equalsIgnoreCase(matchedApp.packageName)) {
                    pendingPackage = "";
                }
                return;
            }
            lockedApp = matchedApp;

            loadState(lockedApp, lockSettings);

            // lockTimeout is in minutes and unlockTime in seconds. Example: an app unlocked at
            // 1000 s with lockTimeout 5 stays open until 1300 s. A negative timeout relies on
            // unlockedPackages instead. A timeout of 0 never passes the second test, so the app
            // locks on every visit.
            if ((unlockedPackages.contains(currentState.packageName) && currentState.lockTimeout < 0)
                    || (currentState.unlockTime + currentState.lockTimeout * 60 > currentTimeSeconds() && currentState.unlockTime > 0)) {
                // Unlocked until screen off, or unlock period not over yet
                Log.d(tag, "onAccessibilityEvent: return from 2");
                dismissLock(false);
                pendingPackage = "";
                return;
            }
            // Locked or lock expired
            pendingPackage = "";
            showLock(true);
        }
    }

    /**
     * Copies either the global LockSettings or the entry's own values into currentState, depending
     * on customSettings (0 means global). unlockTime always comes from the entry. In global mode
     * fakeCrash is forced to 0, so the fake crash screen appears only for apps with their own
     * settings.
     */
    void loadState(AppLockEntry lockedApp, LockSettings lockSettings) {
        if (lockedApp.customSettings == 0) {
            currentState.packageName = lockedApp.packageName;            // package name
            currentState.pinCode = lockSettings.pinCode;         // pin code
            currentState.pattern = lockSettings.pattern;     // pattern
            currentState.lockType = lockSettings.lockType;         // default lock type
            currentState.altLockType = lockSettings.altLockType;     // alternative lock type
            currentState.lockTimeout = lockSettings.lockTimeout;        // max time

            currentState.unlockTime = lockedApp.unlockTime;            // last unlock time
            currentState.fakeCrash = 0;      // fake crash screen
            currentState.customSettings = 0;        // global / private
            currentState.fingerprintEnabled = lockSettings.fingerprintEnabled;
            currentState.fingerprintOnly = lockSettings.fingerprintOnly;
        } else {
            currentState.packageName = lockedApp.packageName;            // package name
            currentState.pinCode = lockedApp.pinCode;         // pin code
            currentState.pattern = lockedApp.pattern;        // pattern
            currentState.lockType = lockedApp.lockType;         // default lock type
            currentState.altLockType = lockedApp.altLockType;    // alternative lock type
            currentState.lockTimeout = lockedApp.lockTimeout;        // max time

            currentState.unlockTime = lockedApp.unlockTime;            // last unlock time
            currentState.fakeCrash = lockedApp.fakeCrash;          // fake crash screen
            currentState.customSettings = 1;        // global / private
            currentState.fingerprintEnabled = lockedApp.fingerprintEnabled;
            currentState.fingerprintOnly = lockedApp.fingerprintOnly;
        }
    }

    /**
     * Removes the lock window if attached and stops the fingerprint loop. With unlock true it also
     * records the unlock and sets pendingPackage to block an immediate relock. A negative
     * lockTimeout adds the package to unlockedPackages with unlockTime 0; any other timeout
     * removes it and stamps the current second. This app's own entry is neither stamped nor saved.
     */
    synchronized void dismissLock(Boolean unlock) {
        Log.d("removeView", "removeView");
        cancelFingerprint(true);
        if (lockView.isShown()) {
            windowManager.removeView(lockView);
            android.support.v4.b.j.a(MyService.this).a(closeIntent);
            mainHandler.post(refreshRunnable);
        }
        // hideRunnable, screen off and the still-unlocked path pass false, which only removes the
        // window.
        if (unlock && lockedApp != null && currentState != null) {
            pendingPackage = currentState.packageName;
            if (!currentState.packageName.equalsIgnoreCase(getPackageName())) {
                if (currentState.lockTimeout < 0) {
                    unlockedPackages.add(currentState.packageName);
                    lockedApp.unlockTime = 0;
                    currentState.unlockTime = 0;
                } else {
                    unlockedPackages.remove(currentState.packageName);
                    lockedApp.unlockTime = currentTimeSeconds();
                    currentState.unlockTime = currentTimeSeconds();
                }
                LockManager.getInstance(appContext).updateApp(lockedApp);
            }
        }
    }

    /**
     * Builds the lock UI from currentState, attaches lockView if needed and colours the background
     * from the app's icon. refresh is false only for a long press on the crash screen's OK button,
     * which skips the fake crash and shows the real lock.
     */
    synchronized void showLock(boolean refresh) {
        mainHandler.removeCallbacks(hideRunnable);
        clearPin();
        if (getOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            setHorizontalLayout();
        } else {
            setVerticalLayout();
        }

        // Fake crash: hides the real lock and shows crashView, whose OK button sends the user to
        // the home screen.
        if (currentState.fakeCrash == 1 && refresh) {
            if (mainLayout.getVisibility() == View.VISIBLE) {
                mainLayout.setVisibility(View.GONE);
                mainHandler.post(refreshRunnable);
            }
            if (crashView.getVisibility() != View.VISIBLE) {
                crashView.setVisibility(View.VISIBLE);
            }
        } else {
            mainHandler.post(updateLayoutRunnable);
            // lock type 2 = pattern, 3 = pin
            if (currentState.lockType == 2) {
                titleText.setText(getResources().getString(R.string.drawPattern));
                patternContainer.setVisibility(View.VISIBLE);
                pinContainer.setVisibility(View.GONE);
            } else if (currentState.lockType == 3) {
                titleText.setText(getResources().getString(R.string.enterPinCode));
                patternContainer.setVisibility(View.GONE);
                pinContainer.setVisibility(View.VISIBLE);
            }
            // An altLockType of 0 or below means there is no alternative, so the switch button is
            // hidden. Otherwise its icon shows the other method.
            if (currentState.altLockType <= 0) {
                otherButton.setVisibility(View.GONE);
            } else {
                otherButton.setVisibility(View.VISIBLE);
            }
            if (currentState.altLockType == 3) {
                otherButton.setImageResource(R.drawable.pin);
            } else if (currentState.altLockType == 2) {
                otherButton.setImageResource(R.drawable.pattern);
            }
            if (crashView.getVisibility() == View.VISIBLE) {
                crashView.setVisibility(View.GONE);
            }
            if (mainLayout.getVisibility() != View.VISIBLE) {
                mainLayout.setVisibility(View.VISIBLE);
            } else {
                clearPin();
            }
            // Fingerprint is not offered when the package name contains the recent-apps key. With
            // fingerprintOnly set, the PIN, pattern, switch button and title are all hidden, so
            // the fingerprint prompt is the only way in.
            if (currentState.fingerprintEnabled == 1 && !currentState.packageName.contains(Constants.RECENT_APPS)
                    && com.github.ajalt.reprint.a.c.b()) {
                if (currentState.fingerprintOnly == 1) {
                    patternContainer.setVisibility(View.GONE);
                    pinContainer.setVisibility(View.GONE);
                    otherButton.setVisibility(View.GONE);
                    titleText.setVisibility(View.GONE);
                }
                startFingerprint();
                fingerprintIcon.setVisibility(View.VISIBLE);
                fingerprintText.setVisibility(View.VISIBLE);
            } else {
                fingerprintIcon.setVisibility(View.GONE);
                fingerprintText.setVisibility(View.GONE);
            }
        }
        // The isShown check keeps the same view from being added to the WindowManager twice.
        if (!lockView.isShown()) {
            if (DeviceUtils.canDrawOverlays(this)) {
                windowManager.addView(lockView, phoneLayoutParams);
            } else {
                windowManager.addView(lockView, overlayLayoutParams);
            }
        }
        // The icon is looked up by currentPackage, not currentState.packageName. Any failure, such
        // as an icon that is not a BitmapDrawable or an unknown package, is caught and leaves the
        // previous background in place.
        try {
            BitmapDrawable bd = (BitmapDrawable) packageManager.getApplicationIcon(currentPackage);
            // Background gradient derived from the colours of the app icon
            int mutedColour = android.support.v7.d.b.a(bd.getBitmap()).a().a(0x111111);
            float[] hsv = new float[3];
            Color.colorToHSV(mutedColour, hsv);
            // Dark colours are brightened by 40% and light ones darkened by 40% to make the second
            // gradient colour. Example: a value of 0.5 becomes 0.7 for a dark colour and 0.3 for a
            // light one.
            if (isDarkColor(mutedColour)) {
                hsv[2] *= 1.4f; // value component
            } else {
                hsv[2] *= 0.6f; // value component
            }
            int mutedColourDeep = Color.HSVToColor(hsv);
            RadialGradient radialGradient = new RadialGradient(0, 0, 360, new int[]{mutedColour, mutedColourDeep}
                    , new float[]{0, 0}
                    , Shader.TileMode.MIRROR);
            // This top-left to bottom-right linear gradient, from the adjusted colour to the icon
            // colour, is what becomes the background.
            GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{mutedColourDeep, mutedColour});
            gd.setGradientType(GradientDrawable.LINEAR_GRADIENT);
            // setBackground exists only from Jelly Bean on, so older releases use the older
            // setter.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                mainLayout.setBackgroundDrawable(gd);
            } else {
                mainLayout.setBackground(gd);
            }
        } catch (Exception ef) {
            ef.printStackTrace();
        }
        try {
            picasso.a(AppIconRequestHandler.getUri(currentState.packageName))
                    .a(R.mipmap.ic_launcher)
                    .a(appIconView);
        } catch (Exception ex) {

        }

    }

    /**
     * Perceived darkness from the 0.299/0.587/0.114 luminance weights. Example: pure blue gives 1
     * - 29.07/255 ≈ 0.886, so it is dark; grey 128 gives 1 - 128/255 ≈ 0.498, so it is light.
     */
    public boolean isDarkColor(int colorToAnalyze) {
        double darkness = 1 - (0.299 * Color.red(colorToAnalyze) + 0.587 * Color.green(colorToAnalyze) + 0.114 * Color.blue(colorToAnalyze)) / 255;
        if (darkness < 0.5) {
            return false; // It's a light color
        } else {
            return true; // It's a dark color
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * Runs on every change of the PIN field, including the pin pad's setText calls. Text equal to
     * the PIN, ignoring case, unlocks. Once four or more characters are no longer a prefix of the
     * PIN, the field is cleared and an error shown. Example: with PIN 123456, input 1234 is a
     * prefix and waits for more; with PIN 1234, input 1235 resets. Clearing the field re-enters
     * here with an empty string, which equals only an empty PIN.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (currentState.pinCode.equalsIgnoreCase(s.toString())) {
            dismissLock(true);
        } else if (s.toString().length() >= 4 &&
                !currentState.pinCode.startsWith(s.toString())) {
            titleText.setText(getResources().getString(R.string.pinError));
            pinEditText.setText("");
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    void clearPin() {
        pinEditText.setText("");
    }

    @Override
    public void onPatternStart() {
    }

    @Override
    public void onPatternCleared() {

    }


    @Override
    public void onPatternDetected(List<MaterialLockView.PatternCell> pattern, String simplePattern) {

    }

    @Override
    public void onPatternComplete(List<MaterialLockView.PatternCell> pattern, String simplePattern) {
        // The pattern is compared in the simple string form the view reports. The drawn pattern is
        // cleared either way, so the next attempt starts empty.
        if (currentState.pattern.equalsIgnoreCase(simplePattern)) {
            dismissLock(true);
        } else {
            titleText.setText(getResources().getString(R.string.patternError2));
        }
        patternView.clearPattern();

    }

    /**
     * Clears the flag and every queued callback on fpHandler, which ends the relaunch loop in
     * startFingerprint.
     */
    void cancelFingerprint(boolean dismiss) {
        fingerprintActive = false;
        fpHandler.removeCallbacksAndMessages(null);
        if (dismiss)
            android.support.v4.b.j.a(MyService.this).a(closeIntent);
    }

    /**
     * Repeats on fpThread every 300 ms. It starts FingerprintActivity as a new task until that
     * activity's static isCreated flag is true or cancelFingerprint clears fingerprintActive.
     */
    void startFingerprint() {
        fingerprintActive = true;
        Log.d(tag, "Do FingerprintAuthenticate: ");
        fpHandler.post(new Runnable() {
            @Override
            public void run() {

                Log.d(tag, "Is Created " + FingerprintActivity.isCreated + " FPauth " + fingerprintActive);
                Intent fp = new Intent(getApplicationContext(), FingerprintActivity.class);
                fp.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                fp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (!FingerprintActivity.isCreated && fingerprintActive == true) {
                    startActivity(fp);
                    fpHandler.postDelayed(this, 300);
                }
            }
        });
    }

    /**
     * Intent for the home screen. The fake crash OK button uses it to leave the locked app.
     */
    void prepareHomeIntent() {
        homeIntent = new Intent(Intent.ACTION_MAIN);
        homeIntent.addCategory(Intent.CATEGORY_HOME);
        homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /**
     * Inflates lockView once and wires every listener. showLock, dismissLock and the input
     * callbacks all depend on these fields, so this must run before any check is posted.
     */
    void initViews() {
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Service.LAYOUT_INFLATER_SERVICE);
        lockView = layoutInflater.inflate(R.layout.view_lock_pro_2, null);
        crashView =  lockView.findViewById(R.id.crash_view);
        crashView.findViewById(R.id.view_crash_btn_ok).setOnClickListener(this);
        // The containers are found by the tags "2" and "3", the same codes showLock uses for the
        // pattern and PIN lock types.
        patternContainer = (LinearLayout) lockView.findViewWithTag(Integer.toString(2));
        pinContainer = (LinearLayout) lockView.findViewWithTag(Integer.toString(3));
        titleLayout = (LinearLayout) lockView.findViewById(R.id.view_title);
        controlLayout = (LinearLayout) lockView.findViewById(R.id.view_control);
        appIconView = (ImageView) lockView.findViewById(R.id.iv_app_icon);
        fingerprintIcon = (ImageView) lockView.findViewById(R.id.iv_fp);
        fingerprintText = (TextView) lockView.findViewById(R.id.tv_fp);
        otherButton = (ImageButton) lockView.findViewById(R.id.view_lock_btn_other);
        otherButton.setOnClickListener(this);
        pinEditText = (EditText) lockView.findViewById(R.id.view_lock_et_pin);
        pinEditText.addTextChangedListener(this);
        patternView = (MaterialLockView) lockView.findViewById(R.id.view_lock_pattern);
        patternView.setOnPatternListener(this);
        titleText = (TextView) lockView.findViewById(R.id.tv_title);

        PinPadListener pl = new PinPadListener();
        lockView.findViewById(R.id.view_lock_btn_0).setOnClickListener(pl);
        lockView.findViewById(R.id.view_lock_btn_1).setOnClickListener(pl);
        lockView.findViewById(R.id.view_lock_btn_2).setOnClickListener(pl);
        lockView.findViewById(R.id.view_lock_btn_3).setOnClickListener(pl);
        lockView.findViewById(R.id.view_lock_btn_4).setOnClickListener(pl);
        lockView.findViewById(R.id.view_lock_btn_5).setOnClickListener(pl);
        lockView.findViewById(R.id.view_lock_btn_6).setOnClickListener(pl);
        lockView.findViewById(R.id.view_lock_btn_7).setOnClickListener(pl);
        lockView.findViewById(R.id.view_lock_btn_8).setOnClickListener(pl);
        lockView.findViewById(R.id.view_lock_btn_9).setOnClickListener(pl);
        lockView.findViewById(R.id.view_lock_btn_pin_back).setOnClickListener(pl);
        // The back key's taps and long presses both go to the pad listener. A long press on the
        // crash OK button goes to this service's onLongClick.
        lockView.findViewById(R.id.view_lock_btn_pin_back).setOnLongClickListener(pl);
        crashView.findViewById(R.id.view_crash_btn_ok).setOnLongClickListener(this);
        mainLayout = (LinearLayout) lockView.findViewById(R.id.main_view);
        AdView adViewFull = (AdView) mainLayout.findViewById(R.id.adView);
        // The ad view in the layout is hidden.
        adViewFull.setVisibility(View.GONE);
        viewCreated = true;
    }

    void initWindowParams() {
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        phoneLayoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                        | WindowManager.LayoutParams.FLAG_FULLSCREEN
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        overlayLayoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_TOAST,
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                        | WindowManager.LayoutParams.FLAG_FULLSCREEN
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
        );
    }

    /**
     * Unix time in whole seconds, the unit stored in unlockTime.
     */
    long currentTimeSeconds() {
        return System.currentTimeMillis() / 1000;
    }

    /**
     * Order matters: the handlers, views and window parameters are set up before the first poller
     * is posted, because a poller's checkRunnable uses all of them.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;

        // From Nougat on, the service makes itself foreground directly. Before that it starts
        // ForegroundService, and a null result becomes an exception, so the catch falls back to
        // its own notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            startForegroundNotification();
        } else {
            try {
                if (startService(new Intent(this, ForegroundService.class)) == null){
                    throw new RuntimeException("Couldn't find " + ForegroundService.class.getSimpleName());
                }
            } catch (Exception ex) {
                // In case of error start service as foreground service
                startForegroundNotification();
            }
        }
        Log.d(tag, "onCreate");
        appContext = this;
        s.a builder = new s.a(this);
        builder.a(new AppIconRequestHandler(this));
        picasso = builder.a();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.galberia.applocker.pro.fp_bc");
        android.support.v4.b.j.a(this).a(fingerprintReceiver, intentFilter);
        mainHandler = new Handler();
        currentState = new AppLockEntry();
        packageManager = getPackageManager();
        // Posted with a delay when an app without an entry comes forward while the lock is shown.
        hideRunnable = new Runnable() {
            @Override
            public void run() {
                dismissLock(false);
            }
        };
        initViews();

        initWindowParams();

        prepareHomeIntent();
        IntentFilter filter = new IntentFilter();
        screenReceiver = new MyService.ScreenStateReceiver();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        registerReceiver(screenReceiver, filter);

        detectorThread = new HandlerThread("DetectorThread");
        detectorThread.start();
        detectorHandler = new Handler(detectorThread.getLooper());

        fpThread = new HandlerThread("FPThread");
        fpThread.start();
        fpHandler = new Handler(fpThread.getLooper());

        // Posts exactly one poller: UsageStatsPoller when the usage-access settings screen
        // resolves, ProcessPoller when it does not, and TopActivityPoller before Lollipop.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Use UsageStatsManager
            if ((new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)).resolveActivity(packageManager) != null)
                detectorHandler.post(new UsageStatsPoller());
                // Fall back to ActivityManager
            else detectorHandler.post(new ProcessPoller());
        } else {
            // Fall back to ActivityManager
            detectorHandler.post(new TopActivityPoller());
        }

        // The service can stop right after setup when DeviceUtils.shouldStopService says so.
        // onDestroy then undoes what was started above.
        if(DeviceUtils.shouldStopService(this)){
            stopForeground(true);
            stopSelf();
        }
    }

    /**
     * Foreground notification with id 1929 and a custom layout, used on Nougat and later or when
     * ForegroundService cannot be started.
     */
    void startForegroundNotification() {
        RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.notification);
        ai.d mBuilder = new ai.d(this)
                .a(contentView)
                .a(R.drawable.ic_notification)
                .a("AppLocker")
                .b("Working!");

        startForeground(1929, mBuilder.a());
    }

    /**
     * Tears down roughly in reverse of onCreate. It unregisters the receivers, drops queued
     * main-thread work and removes an attached lock window. It then quits both HandlerThreads and
     * stops ForegroundService and the foreground state.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (screenReceiver != null) {
            unregisterReceiver(screenReceiver);
        }
        if (fingerprintReceiver != null) {
            android.support.v4.b.j.a(this).a(fingerprintReceiver);
        }
        running = false;
        mainHandler.removeCallbacksAndMessages(null);
        if (lockView != null && lockView.isShown()) {
            windowManager.removeView(lockView);
        }
        detectorHandler.removeCallbacksAndMessages(null);
        detectorHandler.getLooper().quit();
        detectorThread.quit();
        fpHandler.removeCallbacksAndMessages(null);
        fpHandler.getLooper().quit();
        fpThread.quit();
        stopService(new Intent(this, ForegroundService.class));
        stopForeground(true);
        sInstance = null;
        if (adView != null) {
            adView.c();
            adView = null;
        }
    }

    /**
     * START_STICKY asks the system to recreate the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        Log.d(tag, "onStartCommand");
        return Service.START_STICKY;
    }

    /**
     * The crash OK button goes home only while the crash view is visible. The switch button flips
     * between the PIN and pattern containers, sets its icon to the method now hidden, and clears
     * any typed PIN.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.view_crash_btn_ok) {
            if (crashView.getVisibility() == View.VISIBLE) {
                startActivity(homeIntent);
            }
        } else if (v.getId() == R.id.view_lock_btn_other) {
            if (pinContainer.getVisibility() == View.VISIBLE) {
                pinContainer.setVisibility(View.GONE);
                patternContainer.setVisibility(View.VISIBLE);
                otherButton.setImageResource(R.drawable.pin);
                titleText.setText(getResources().getString(R.string.drawPattern));
            } else if (patternContainer.getVisibility() == View.VISIBLE) {
                pinContainer.setVisibility(View.VISIBLE);
                patternContainer.setVisibility(View.GONE);
                otherButton.setImageResource(R.drawable.pattern);
                titleText.setText(getResources().getString(R.string.enterPinCode));
            }
            clearPin();
        }
    }

    /**
     * Landscape arrangement: controlLayout places its children side by side, so the title and
     * containers get width 0 and a set height. setVerticalLayout swaps this to height 0 with a set
     * width.
     */
    void setHorizontalLayout() {
        controlLayout.setOrientation(LinearLayout.HORIZONTAL);

        titleLayout.getLayoutParams().width = 0;
        titleLayout.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;

        pinContainer.getLayoutParams().width = 0;
        pinContainer.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;

        patternContainer.getLayoutParams().width = 0;
        patternContainer.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    void setVerticalLayout() {
        controlLayout.setOrientation(LinearLayout.VERTICAL);
        titleLayout.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
        titleLayout.getLayoutParams().height = 0;

        pinContainer.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        pinContainer.getLayoutParams().height = 0;

        patternContainer.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
        patternContainer.getLayoutParams().height = 0;
    }

    /**
     * Resizes the lock layout for the new orientation once views exist. Square and undefined
     * orientations use the vertical layout.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d("tag", "config changed");
        super.onConfigurationChanged(newConfig);

        int orientation = newConfig.orientation;

        if (viewCreated) {
            switch (orientation) {
                case Configuration.ORIENTATION_LANDSCAPE:
                    Log.d("tag", "Portrait");
                    setHorizontalLayout();
                    break;
                case Configuration.ORIENTATION_PORTRAIT:
                    Log.d("tag", "Landscape");
                    setVerticalLayout();
                    break;
                case Configuration.ORIENTATION_SQUARE:
                    setVerticalLayout();
                    break;
                case Configuration.ORIENTATION_UNDEFINED:
                default:
                    setVerticalLayout();
                    break;
            }
        }
    }

    /**
     * A long press on the crash OK button shows the real lock through showLock(false). Returning
     * false leaves the event unconsumed.
     */
    @Override
    public boolean onLongClick(View v) {
        if (v.getId() == R.id.view_crash_btn_ok) {
            showLock(false);
        }
        return false;
    }

    /**
     * Screen off resets the lock state: the window is removed, pendingPackage cleared and the
     * until-screen-off set emptied. Screen on rechecks right away only when the keyguard is not
     * showing. User present rechecks after 300 ms.
     */
    public class ScreenStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() == Intent.ACTION_SCREEN_OFF) {
                Log.d("ACTION_SCREEN_OFF", "ACTION_SCREEN_OFF");
                dismissLock(false);
                MyService.this.pendingPackage = "";
                unlockedPackages.clear();
            } else if (intent.getAction() == Intent.ACTION_SCREEN_ON) {
                Log.d("ACTION_SCREEN_ON", "ACTION_SCREEN_ON");
                KeyguardManager keyguardManager = (KeyguardManager) (getSystemService(KEYGUARD_SERVICE));
                if (!keyguardManager.inKeyguardRestrictedInputMode()) {
                    mainHandler.post(checkRunnable);
                }
            } else if (intent.getAction() == Intent.ACTION_USER_PRESENT) {
                Log.d("ACTION_USER_PRESENT", "ACTION_USER_PRESENT");
                mainHandler.postDelayed(checkRunnable, 300);
            }
        }
    }

    /**
     * Digit buttons append their own label text to the PIN field, and each setText triggers
     * onTextChanged, which checks the PIN. Back removes the last character, and a long press on
     * back clears the field.
     */
    class PinPadListener implements View.OnClickListener, View.OnLongClickListener {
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
            if (v.getId() == R.id.view_lock_btn_pin_back) {
                pinEditText.setText("");
            }
            return false;
        }
    }

    /**
     * Returned by onBind; it adds nothing to Binder.
     */
    public class LocalBinder extends Binder {
    }
}
