/*
 * Decides, for each foreground window change it is told about, whether to cover that app with a
 * lock screen, and keeps the lock state that decision needs. checkLock looks the package, then the
 * class, up in appInfoMap and skips apps still inside their unlock window. Otherwise it shows the
 * overlay through lockSession and showAio, or starts LockViewActivity on the main handler.
 * Settings, app states, unlock times and auto-locked packages are read and written on a dedicated
 * worker HandlerThread, with retries while the database is locked. Broadcast receivers keep the
 * cached map current, and destroy unregisters them and stops the helpers and the worker thread.
 */
package com.galberia.applocker.lockmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.galberia.applocker.lockmanager.Activities.AIOActivity;
import com.galberia.applocker.lockmanager.Activities.LockViewActivity;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import app.resources.AppInfo;
import app.resources.PermissionHelper;
import g3.RemoteConfigManager;
import app.packagenames.PackageAliases;
import app.packagenames.ActivityAliases;
import app.locker.store.AppConfig;
import helpers.DeviceHelper;
import helpers.ScreenHelper;
import helpers.SensorHelper;
import listeners.AppEventListener;
import listeners.LockEventListener;
import listeners.LockListener;
import helpers.CompatHelper;
import session.AioManager;
import session.LockSession;
import model.LockPreferences;
import model.LockTheme;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class LockEngine implements LockEventListener, AppEventListener, LockSession.Callback, ScreenHelper.Listener, DeviceHelper.Listener, SensorHelper.Listener, LockSession.SessionListener {
    /**
     * Sent locally with an "appinfo" extra; appInfoReceiver listens for it and records that app as
     * unlocked.
     */
    public static String LOCK_SCREEN_CLOSED_ACTION = "action_lockScreenActivity_closed";
    /**
     * On Android 11 and later, markSettingsPackages flags these entries as hiding overlays, so
     * checkLock starts a full LockViewActivity for them instead of the overlay.
     */
    List<String> overlayHidingPackages = Arrays.asList(
            "com.android.settings",
            "com.samsung.accessibility",
            PackageAliases.lockerPackageInstaller
    );
    /**
     * Activity class names that showAio never covers, so these call screens are not hidden behind
     * AIOActivity.
     */
    List<String> callingActivities = Arrays.asList(
            "com.facebook.rtc.activities.InCallActivity",
            "com.whatsapp.voipcalling.VoipActivityV2",
            "com.google.android.apps.tachyon.call.oneonone.ui.OneOnOneCallActivity",
            "com.instagram.rtc.activity.RtcCallActivity",
            "com.instagram.rtc.activity.RtcCallIntentHandlerActivity"
    );
    /**
     * Posted by checkLock after the lock view has its app. refresh runs first so AIOActivity is
     * only started if the session still holds an app.
     */
    private final Runnable showAioTask = new Runnable() {
        @Override
        public void run() {
            lockSession.refresh();
            if (lockSession.getAppInfo() != null) {
                showAio();
            }
        }
    };
    /**
     * When true, the next path in checkLock that finds no entry waits 200 ms instead of delayMs
     * before hiding the lock, and the flag is cleared.
     */
    boolean skipNextCheck = false;
    private final BroadcastReceiver appInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final AppInfo appInfo = intent.getParcelableExtra("appinfo");
            if (appInfo != null)
                onAppUnlocked(appInfo);
        }
    };
    /**
     * Posted with a delay whenever the foreground app needs no lock. On API 34 and later only the
     * session overlay is dismissed and no finish broadcast is sent.
     */
    private final Runnable hideLockTask = new Runnable() {
        @Override
        public void run() {
            if (!isApi34)
                finishAio();
            if (lockSession.isShowing())
                lockSession.dismiss();

        }
    };
    /**
     * On Android 12 and later, re-reads the permissions of a replaced package that is in
     * appInfoMap. It sets hidesOverlays on the cached entry if either overlay-hiding permission is
     * requested; the flag is only ever set here, never cleared, and is not saved.
     */
    private final BroadcastReceiver packageReplacedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // For a "package:" data URI the scheme-specific part is the package name.
                    String packageName = intent.getData().getSchemeSpecificPart();
                    AppInfo appInfo = appInfoMap.get(packageName);
                    PackageInfo info = null;
                    if (appInfo != null) {
                        try {
                            info = LockEngine.this.context.getPackageManager().getPackageInfo(appInfo.packageName, PackageManager.GET_PERMISSIONS);
                        } catch (PackageManager.NameNotFoundException e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                            e.printStackTrace();
                        }
                        // An app that asks for no permissions has no list at all.
                        if (info != null && info.requestedPermissions != null) {
                            boolean requestsHideOverlays = Arrays.asList(info.requestedPermissions).contains("android.permission.HIDE_OVERLAY_WINDOWS");

                            if (requestsHideOverlays || Arrays.asList(info.requestedPermissions).contains("android.permission.HIDE_NON_SYSTEM_OVERLAY_WINDOWS")) {
                                appInfo.hidesOverlays = true;
                            }
                        }
                    }
                }

            }
        }
    };
    /**
     * Cached result of PermissionHelper.canDrawOverlays, refreshed at the end of every checkLock
     * path, so each decision uses the value read during the previous call.
     */
    boolean canDrawOverlays = false;
    boolean isApi28 = false;
    /**
     * Set near the end of the constructor; until then showAio does nothing.
     */
    boolean engineReady = false;
    /**
     * Guards workerHandler and workerThread so posts from other threads cannot race with destroy
     * nulling them.
     */
    final Object handlerLock = new Object();
    /**
     * Guards currentAppInfo, which checkLock writes on every path that finds or misses an entry.
     */
    private final Object stateLock = new Object();
    private final int delayMs = 50;
    /**
     * Cleared when the recents package is seen or lockSpecialPackage runs. The next finishAio then
     * skips the finish broadcast once and sets it back to true.
     */
    public boolean allowLock = true;
    private final boolean isApi34 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE;
    private final BroadcastReceiver lockedAppsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A change to the locked apps reloads the whole state on the worker thread.
            if (intent.getAction().equals("com.galberia.applocker_ACTION_LOCKED_APPS_CHANGED")) {

                postStateLoad();
            } else if (intent.getAction().equals("com.galberia.applocker_ACTION_THEME_CHANGED")) {
                // Theme changes need no action here
            }
        }
    };
    private EngineStartedFrom startedFrom = EngineStartedFrom.NULL;
    private LockListener listener;
    private String logTag = "LockManager";
    /**
     * Packages with a negative timeOut that were unlocked since the last screen off. clearRecent
     * empties it, so they lock again after the screen turns off.
     */
    private Set<String> recentlyUnlocked = new LinkedHashSet<>();
    LockSession lockSession;
    HandlerThread workerThread;
    Handler workerHandler;
    private AioManager aioManager;
    private ScreenHelper screenHelper;
    private DeviceHelper deviceHelper;
    private SensorHelper sensorHelper;
    private Handler mainHandler;
    private Intent homeIntent;
    /**
     * Keyed by package or class name. SettingsLoader replaces the whole map on the worker thread
     * while other threads read it, hence volatile.
     */
    private volatile HashMap<String, AppInfo> appInfoMap = new HashMap<>();
    private AppInfo currentAppInfo;
    private volatile LockTheme lockTheme = null;
    private volatile LockPreferences settingsRepo;
    private Context context;
    /**
     * Package last unlocked. checkLock does nothing while that package stays in front and clears
     * the field at the first different package.
     */
    String lastPackage = "";

    /**
     * One shared Runnable whose appInfo is overwritten before each post, so a second post before
     * it runs launches the newer app.
     */
    private LockViewLauncher pendingLaunch;

    public LockEngine(Context context, EngineStartedFrom startedFrom, LockListener listener) {

        // Initializes the ads SDK and the Reprint library off the calling thread. An ads failure
        // is recorded and does not stop the Reprint call.
        Thread thread = new Thread(() -> {
            try {
                MobileAds.initialize(context);
                MobileAds.setAppVolume(0.5f);
            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
            com.github.ajalt.reprint.core.Reprint.initialize(context);
        });
        thread.start();

        this.context = context;
        this.listener = listener;
        workerThread = new HandlerThread("workerThread");
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());
        try {
            // A load failure or a null theme both fall back to a default LockTheme, so lockSession
            // is never built with null.
            lockTheme = AppConfig.getInstance(this.context).loadTheme();
        } catch (Exception e) {
            lockTheme = new LockTheme();
        }
        if (lockTheme == null)
            lockTheme = new LockTheme();
        this.canDrawOverlays = PermissionHelper.canDrawOverlays(this.context);

        this.startedFrom = startedFrom;
        lockSession = new LockSession(context, this, this, startedFrom, lockTheme);

        // The first state load is queued here. Until it finishes settingsRepo is null and
        // checkLock returns without locking.
        postStateLoad();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_USER_PRESENT);
        mainHandler = new Handler(Looper.getMainLooper());

        buildHomeIntent();

        // The screen helper exists only on Android 9 and later, so destroy null-checks it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            screenHelper = new ScreenHelper(this.context);
            screenHelper.setListener(this);
            screenHelper.start();
        }

        deviceHelper = new DeviceHelper(context);
        deviceHelper.setListener(this);
        deviceHelper.start();

        sensorHelper = new SensorHelper(context);
        sensorHelper.setListener(this);
        sensorHelper.start();

        LocalBroadcastManager.getInstance(this.context).registerReceiver(appInfoReceiver, new IntentFilter(LOCK_SCREEN_CLOSED_ACTION));

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.galberia.applocker_ACTION_LOCKED_APPS_CHANGED");
        filter.addAction("com.galberia.applocker_ACTION_THEME_CHANGED");

        CompatHelper.registerReceiver(this.context, lockedAppsReceiver,
                filter, CompatHelper.RECEIVER_EXPORTED);

        IntentFilter replacedFilter = new IntentFilter(Intent.ACTION_PACKAGE_REPLACED);
        replacedFilter.addDataScheme("package");
        CompatHelper.registerReceiver(this.context, packageReplacedReceiver,
                replacedFilter, CompatHelper.RECEIVER_EXPORTED);
        isApi28 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;

        // From here showAio may start AIOActivity.
        engineReady = true;
        pendingLaunch = new LockViewLauncher();

        aioManager = new AioManager(this, this, this.context, startedFrom);

        try {
            RemoteConfigManager.getInstance().fetchConfig(null);
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    /**
     * The listener is optional and may be null.
     */
    private void notifyListener() {
        if (LockEngine.this.listener != null)
            LockEngine.this.listener.onLockEngineEvent();
    }

    /**
     * Seconds since the epoch, the same unit as unlockedAt and timeOut * 60.
     */
    private long currentTimeSeconds() {
        return System.currentTimeMillis() / 1000;
    }

    /**
     * Launches LockViewActivity for whatever appInfo holds when it runs on the main thread.
     */
    class LockViewLauncher implements Runnable {
        AppInfo appInfo;

        @Override
        public void run() {
            launchLockView(appInfo);
        }
    }

    /**
     * The "dummy" pair lets checkLock leave the recents lock, because its recents guard does not
     * apply to "dummy".
     */
    private void checkDummy() {
        sendLockEvent("dummy","dummy");
    }

    /**
     * Builds the intent on the calling thread but starts it on the main looper. Call activities
     * and the recents package are excluded. Failures at either stage are only recorded.
     */
    private void showAio() {
        if (engineReady && !callingActivities.contains(lockSession.getAppInfo().className) &&
                !lockSession.getAppInfo().packageName.equalsIgnoreCase(ActivityAliases.recentsActivityPackage)) {
            try {
                final Intent intent = new Intent(context, AIOActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.putExtra("appinfo", lockSession.getAppInfo());
                intent.putExtra("theme", lockSession.getTheme());

                mainHandler.post(new Runnable() {
                    public void run() {
                        try {
                            context.startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    /**
     * CLEAR_TOP reuses a LockViewActivity already on top of the task rather than stacking another.
     */
    private void launchLockView(AppInfo appInfo) {
        final Intent intent = new Intent(context, LockViewActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("appinfo", appInfo);
        intent.putExtra("theme", lockTheme);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Forgets session-long unlocks and lastPackage so every locked app asks again. Failures
     * clearing the dispatcher are ignored.
     */
    private void clearRecent() {
        recentlyUnlocked.clear();
        lastPackage = "";
        try {
            getAioManager().getDispatcher().clear();
        } catch (Exception e) {
        }

    }

    private void buildHomeIntent() {
        homeIntent = new Intent(Intent.ACTION_MAIN);
        homeIntent.addCategory(Intent.CATEGORY_HOME);
        homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        homeIntent.putExtra("WaitForResult", Boolean.FALSE);
    }

    /**
     * Queues a full SettingsLoader on the worker thread. After destroy the handler is null and
     * nothing is queued.
     */
    private void postStateLoad() {
        synchronized (handlerLock) {
            if (workerHandler != null) {
                workerHandler.post(new SettingsLoader());
            }
        }
    }

    /**
     * The same instance is reposted on a locked database, so retryCount persists. Retry n waits n
     * × 200 ms (200, 400 … 2000 ms), which is about 11 s over 10 retries. After that the error is
     * recorded and the state stays as it was.
     */
    private class SettingsLoader implements Runnable {
        int maxRetries = 10;
        int retryDelayMs = 200;
        int retryCount = 0;

        public void run() {
            try {
                appInfoMap = AppConfig.getInstance(context).getAppDao().getAppStates();
                settingsRepo = AppConfig.getInstance(context).getSettingsStore().loadSettings();
                // Must follow the map assignment, since it flags entries of the newly loaded map.
                markSettingsPackages();
                LockTheme loadedTheme = AppConfig.getInstance(context).loadTheme();
                if (loadedTheme == null)
                    loadedTheme = new LockTheme();
                // The session is only updated when the stored theme actually differs.
                if (!lockTheme.isSameAs(loadedTheme)) {
                    lockTheme = loadedTheme;
                    lockSession.setTheme(lockTheme);
                }
            } catch (SQLiteDatabaseLockedException e) {
                retryCount++;
                if (retryCount <= maxRetries) {
                    synchronized (handlerLock) {
                        if (workerHandler != null) {
                            workerHandler.postDelayed(this, (long) retryCount * retryDelayMs);
                        }
                    }
                } else {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        }
    }

    /**
     * A cleared allowLock suppresses exactly one finish broadcast and is then reset.
     */
    private void finishAio() {
        Intent intent = new Intent("action_finish_aio_activity");
        if (allowLock)
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        else
            allowLock = true;
    }

    /**
     * Any failure, including a null aioManager after destroy, is swallowed.
     */
    public void sendLockEvent(final String packageName, final String className){
        try {
            aioManager.getDispatcher().send(packageName,className);
        }
        catch (Exception ex){

        }
    }

    public void postLockEvent(final String packageName, final String className){
        try {
            aioManager.getDispatcher().post(packageName,className);
        }
        catch (Exception ex){

        }
    }

    public AioManager getAioManager() {
        return aioManager;
    }

    public void setLandscapeLayout() {
        if (lockSession != null)
            lockSession.setLandscapeLayout();
    }

    public void setPortraitLayout() {
        if (lockSession != null)
            lockSession.setPortraitLayout();
    }

    public void onUserPresent() {
        if(aioManager != null)
            aioManager.onUserPresent();
    }

    /**
     * aioManager is nulled, so later sendLockEvent and postLockEvent calls fail silently.
     * lockSession is assumed non-null here.
     */
    public void destroy() {
        if (aioManager != null) {
            aioManager.release();
            aioManager = null;
        }
        if (sensorHelper != null)
            sensorHelper.stop();
        if (screenHelper != null)
            screenHelper.stop();
        if (deviceHelper != null)
            deviceHelper.stop();
        if (appInfoReceiver != null && context != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(appInfoReceiver);
        }
        if (lockSession.getLockView() != null) {
            lockSession.getLockView().release();
        }
        if (lockedAppsReceiver != null && context != null) {
            // Both global receivers are unregistered together, under the lockedAppsReceiver check.
            context.unregisterReceiver(lockedAppsReceiver);
            context.unregisterReceiver(packageReplacedReceiver);
        }

        // Clean up worker thread and handler
        synchronized (handlerLock) {
            // Pending loads and saves are dropped, and the handler is nulled under handlerLock so
            // later posts are skipped.
            if (workerHandler != null) {
                workerHandler.removeCallbacksAndMessages(null);
                workerHandler.getLooper().quit();
                workerHandler = null;
            }
            if (workerThread != null) {
                workerThread.quit();
                workerThread = null;
            }
        }
    }

    /**
     * Has to run after each map reload, because the new map's entries start without these flags.
     */
    void markSettingsPackages() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            for (String packageName : overlayHidingPackages) {
                AppInfo appInfo = appInfoMap.get(packageName);
                if (appInfo != null)
                    appInfo.hidesOverlays = true;
            }
        }
    }

    @Override
    public void onAppUnlocked(AppInfo appInfo) {
        if (appInfo != null) {
            if (!appInfo.packageName.equalsIgnoreCase(ActivityAliases.recentsActivityPackage))
                lastPackage = appInfo.packageName;
            if (!appInfo.packageName.equalsIgnoreCase("com.galberia.applocker")) {
                if (appInfo.timeOut < 0) {
                    recentlyUnlocked.add(appInfo.packageName);
                    appInfo.unlockedAt = 0;
                } else {
                    recentlyUnlocked.remove(appInfo.packageName);
                    appInfo.unlockedAt = (int) currentTimeSeconds();
                }

                // The unlock is saved on the worker thread with the same locked-database retries
                // as loading.
                AppInfoSaver saver = new AppInfoSaver();
                saver.appInfo = appInfo;
                synchronized (handlerLock) {
                    if (workerHandler != null) {
                        workerHandler.post(saver);
                    }
                }
                //Keep the in-memory map entry in sync with the saved unlock time
                try {
                    // If the package has no map entry, the resulting exception is recorded and the
                    // save still proceeds.
                    final AppInfo appInfoInMap = appInfoMap.get(appInfo.packageName);
                    appInfoInMap.unlockedAt = appInfo.unlockedAt;
                } catch (Exception ex) {
                    FirebaseCrashlytics.getInstance().recordException(ex);
                }
            }
        }
    }

    @Override
    public void setSkipNextCheck(boolean skipNextCheck) {
        this.skipNextCheck = skipNextCheck;
    }

    @Override
    public void onWindowChanged(String packageName, String className) {
        try {
            if (lockSession.isShowing()) {
                if (lockSession.getAppInfo() != null && lockSession.getAppInfo().packageName.equals(packageName)) {
                    showAio();
                }
                return;
            }
            checkLock(packageName, className);
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    @Override
    public void checkLock(String packageName, String className) {
        if (packageName.equalsIgnoreCase(lastPackage)) {
            canDrawOverlays = PermissionHelper.canDrawOverlays(context);
            return;
        }
        lastPackage = "";
        // On Android 9 and later, while recents is locked, only packages containing "setting" or
        // the dummy event get past here.
        if (isApi28 && lockSession.isShowing() && lockSession.getAppInfo().packageName.equalsIgnoreCase(ActivityAliases.recentsActivityPackage) &&
                !packageName.contains("setting") && !packageName.equalsIgnoreCase("dummy")) {
            canDrawOverlays = PermissionHelper.canDrawOverlays(context);
            return;
        }
        if (settingsRepo == null || !settingsRepo.isEnabled()) {
            canDrawOverlays = PermissionHelper.canDrawOverlays(context);
            return;
        }

        // Lookup by package first, then by class, so single activities can be locked.
        AppInfo appInfo = appInfoMap.get(packageName);
        if (appInfo == null) {
            appInfo = appInfoMap.get(className);
            if (appInfo == null) {
                // An unlisted recents window sets allowLock false, so the hide task below skips
                // one finish broadcast.
                if (className.equalsIgnoreCase(ActivityAliases.recentsActivityPackage) || packageName.equalsIgnoreCase(ActivityAliases.recentsActivityPackage))
                    allowLock = false;

                if (skipNextCheck) {
                    skipNextCheck = false;
                    mainHandler.postDelayed(hideLockTask, 200);
                } else {
                    mainHandler.postDelayed(hideLockTask, delayMs);
                }
                synchronized (stateLock) {
                    currentAppInfo = appInfo;
                }
                canDrawOverlays = PermissionHelper.canDrawOverlays(context);
                return;
            }
        }
        appInfo.className = className;
        // Unlocked if session-long and still in recentlyUnlocked, or inside its window. For
        // example, unlockedAt 1000 and timeOut 5 gives 1000 + 300 = 1300, so the app stays open at
        // 1299 and locks again at 1300.
        if ((recentlyUnlocked.contains(appInfo.packageName) && appInfo.timeOut < 0) || (appInfo.unlockedAt + ((long) appInfo.timeOut) * 60 > currentTimeSeconds() && appInfo.unlockedAt > 0)) {
            synchronized (stateLock) {
                currentAppInfo = appInfo;
            }
            mainHandler.postDelayed(hideLockTask, delayMs);
            return;
        }
        // Without overlay permission, or for apps that hide overlays, a full activity is launched
        // instead.
        if (canDrawOverlays) {
            if (appInfo.hidesOverlays) {
                mainHandler.postDelayed(hideLockTask, delayMs);
                pendingLaunch.appInfo = appInfo;
                mainHandler.post(pendingLaunch);
            } else {
                lockSession.getLockView().setAppInfoSetup(appInfo);
                // Clears every pending main-thread task, including earlier hideLockTask posts, so
                // the new overlay is not hidden right after it appears.
                mainHandler.removeCallbacksAndMessages(null);
                mainHandler.post(showAioTask);
            }
        } else {
            mainHandler.postDelayed(hideLockTask, delayMs);
            pendingLaunch.appInfo = appInfo;
            mainHandler.post(pendingLaunch);
        }

        synchronized (stateLock) {
            currentAppInfo = appInfo;
        }
        canDrawOverlays = PermissionHelper.canDrawOverlays(context);
    }

    @Override
    public void onStatusChanged() {
        notifyListener();
    }

    @Override
    public void onPackageChanged(String packageName) {

    }

    /**
     * Saves one app's unlock state, with the same linear retry schedule as SettingsLoader.
     */
    private class AppInfoSaver implements Runnable {
        int maxRetries = 10;
        int retryDelayMs = 200;
        AppInfo appInfo;
        private int retryCount = 0;

        public void run() {
            try {
                AppConfig.getInstance(context).updateAppSettings(appInfo);
            } catch (SQLiteDatabaseLockedException e) {
                retryCount++;
                if (retryCount <= maxRetries) {
                    synchronized (handlerLock) {
                        if (workerHandler != null) {
                            workerHandler.postDelayed(this, (long) retryCount * retryDelayMs);
                        }
                    }
                } else {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }

            }
        }

    }

    /**
     * Ends session-long unlocks and pauses ads in the lock view.
     */
    @Override
    public void onScreenOff() {
        clearRecent();
        try {
            lockSession.getLockView().getAdsManager().onPause();
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    @Override
    public void lockSpecialPackage() {
        allowLock = false;
        AppInfo appInfo = appInfoMap.get(ActivityAliases.recentsActivityPackage);
        if (appInfo != null && ((!recentlyUnlocked.contains(appInfo.packageName) || appInfo.timeOut >= 0) && (appInfo.unlockedAt + ((long) appInfo.timeOut) * 60 <= currentTimeSeconds() || appInfo.unlockedAt <= 0))) {
            mainHandler.removeCallbacksAndMessages(null);
            sendLockEvent(ActivityAliases.recentsActivityPackage, ActivityAliases.recentsActivityPackage);
        }
    }

    @Override
    public void onScreenOn() {
        notifyListener();
        try {
            lockSession.getLockView().getAdsManager().onResume();
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    @Override
    public void onSessionReset() {
        lastPackage = "";
        if (!lockSession.isShowing() || !lockSession.getAppInfo().packageName.equalsIgnoreCase(ActivityAliases.recentsActivityPackage))
            return;
        mainHandler.post(
                this::checkDummy
        );
    }

    @Override
    public void onPackageAdded(String packageName) {
        if (settingsRepo != null && settingsRepo.isAutoLockNewApps()) {
            LockedPackageSaver saver = new LockedPackageSaver();
            saver.packageName = packageName;
            synchronized (handlerLock) {
                if (workerHandler != null) {
                    workerHandler.post(saver);
                }
            }
            postStateLoad();
        }

    }

    private class LockedPackageSaver implements Runnable {
        int maxRetries = 10;
        int retryDelayMs = 200;
        String packageName;
        private int retryCount = 0;

        public void run() {
            try {
                // A constraint failure is recorded once and not retried.
                AppConfig.getInstance(context).getAppDao().insertPackage(packageName);
            } catch (SQLiteDatabaseLockedException e) {
                retryCount++;
                if (retryCount <= maxRetries) {
                    synchronized (handlerLock) {
                        if (workerHandler != null) {
                            workerHandler.postDelayed(this, (long) retryCount * retryDelayMs);
                        }
                    }
                } else {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            } catch (SQLiteConstraintException ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
        }
    }

    /**
     * Which component created the engine; it is passed on to LockSession and AioManager.
     */
    public enum EngineStartedFrom {
        NULL,
        SERVICE,
        ACCESSIBILITY_SERVICE,
        NOTIFICATION_SERVICE
    }

}
