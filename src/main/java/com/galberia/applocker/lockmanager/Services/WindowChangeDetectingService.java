/*
 * Runs as an accessibility service that watches window-state changes, turns the package and class
 * of each new window into a lock request for the LockEngine, and keeps a notification up while it
 * runs. Events arrive in onAccessibilityEvent, are copied and posted to a background
 * HandlerThread, and processWindowEvent decides whether and under which name to report them.
 * onServiceConnected must run first, because it creates both threads, the PackageManager reference
 * and the LockEngine that later callbacks use; onDestroy tears them down. A static instance field
 * lets callers ask whether the service is alive.
 */
package com.galberia.applocker.lockmanager.Services;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.galberia.applocker.R;
import com.galberia.applocker.activities.LauncherActivity;
import com.galberia.applocker.lockmanager.LockEngine;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import g3.AnalyticsLogger;

import p3.AccessibilityCallback;

import app.packagenames.PackageAliases;
import app.packagenames.ActivityAliases;

import app.util2.ImageSize;

public class WindowChangeDetectingService extends AccessibilityService implements AccessibilityCallback {
    /**
     * Set in onCreate and cleared at the very end of onDestroy, so isRunning follows the service
     * lifecycle, starting before onServiceConnected has run.
     */
    private static WindowChangeDetectingService instance;
    /**
     * Shared by startForegroundNotification and onDestroy so the notification posted at connect
     * time is the one cancelled later.
     */
    private final int notificationId = 1459;
    private final boolean isApi30OrHigher =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    private PackageManager packageManager;
    /**
     * Written on the accessibility thread by processWindowEvent and may be replaced by an alias
     * before it is sent.
     */
    private String currentPackage = "";
    private String currentClass = "";
    /**
     * Written only by checkActiveWindow, separately from the event-driven fields above.
     */
    private String rootPackage = "";
    private String rootClass = "";
    private String selfClassName = this.getClass().getName();
    private LockEngine lockEngine;

    public static boolean isRunning() {
        return instance != null;
    }

    private HandlerThread accessibilityThread;
    private Handler accessibilityHandler;

    /**
     * Runs on the accessibility thread with the copy made in onAccessibilityEvent, so recycling it
     * here after processing releases only that copy.
     */
    private void handleEvent(AccessibilityEvent event) {
        processWindowEvent(event);
        event.recycle();
    }

    private void processWindowEvent(AccessibilityEvent event) {

        // Events without a package or class name cannot be matched to a component, so they are
        // dropped.
        if (event == null ||
                event.getPackageName() == null ||
                event.getClassName() == null) return;

        currentPackage = event.getPackageName().toString();
        currentClass = event.getClassName().toString();
        // The branches are tried in order: a resolvable activity, then a home app whose class
        // starts with com.android.launcher, then the two installer packages, then the recents
        // screens. For example, a home app's launcher class that is not a declared activity fails
        // the first check and is sent by the second. Events matching none of these are not
        // reported.
        if (getActivityInfoOrNull(new ComponentName(currentPackage, currentClass)) != null) {
            lockEngine.sendLockEvent(currentPackage, currentClass);
        } else if (isHomeApp(currentPackage) && currentClass.startsWith("com.android.launcher")) {
            lockEngine.sendLockEvent(currentPackage, currentClass);
        } else if (currentPackage.equalsIgnoreCase(PackageAliases.googlePackageInstaller) || currentPackage.equalsIgnoreCase(PackageAliases.androidPackageInstaller)) {
            // Both installer packages are reported under one package alias, so the engine sees
            // them as a single app.
            currentPackage = PackageAliases.lockerPackageInstaller;
            lockEngine.sendLockEvent(currentPackage, currentClass);
        } else {
            // Three system recents class names are reported under one class alias while the
            // original package is kept.
            if (currentClass.equalsIgnoreCase("com.android.systemui.recents.RecentsActivity") ||
                    currentClass.equalsIgnoreCase("com.android.systemui.recent.RecentsActivity") ||
                    currentClass.equalsIgnoreCase("com.android.quickstep.RecentsActivity")) {
                currentClass = ActivityAliases.recentsActivityPackage;
                lockEngine.sendLockEvent(currentPackage, currentClass);
            }
        }
    }

    /**
     * Returns null when the component is not a declared activity, which processWindowEvent treats
     * as a non-activity window. For one hard-coded package it returns an empty ActivityInfo
     * without asking the PackageManager, so every event from that package passes the first check.
     */
    private ActivityInfo getActivityInfoOrNull(ComponentName componentName) {
        try {
            if (componentName.getPackageName().equals("com.facebook.orca"))
                return new ActivityInfo();
            return packageManager.getActivityInfo(componentName, 0);

        } catch (PackageManager.NameNotFoundException unused) {
            return null;
        }
    }

    /**
     * Implements AccessibilityCallback by re-reading the root node of the active window and
     * reporting it. Errors while reading the window are recorded to Crashlytics; the service's own
     * package and packages without a launcher activity are skipped, and errors from the lock
     * engine are swallowed.
     */
    @Override
    public void checkActiveWindow() {
        AccessibilityNodeInfo accessibilityNodeInfo;
        boolean isOwnPackage;
        try {
            accessibilityNodeInfo = getRootInActiveWindow();
            if (accessibilityNodeInfo == null || accessibilityNodeInfo.getPackageName() == null || accessibilityNodeInfo.getClassName() == null)
                return;
            this.rootPackage = accessibilityNodeInfo.getPackageName().toString();
            this.rootClass = accessibilityNodeInfo.getClassName().toString();
            isOwnPackage = this.rootPackage.equals(getPackageName());
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return;
        }
        try {
            if (isOwnPackage || !isLauncherApp(this.rootPackage))
                return;
            lockEngine.sendLockEvent(this.rootPackage, this.rootClass);
        } catch (Exception ignored) {
            return;
        }

    }

    /**
     * True when the package declares an activity for ACTION_MAIN with CATEGORY_HOME; any
     * PackageManager error counts as false.
     */
    public boolean isHomeApp(String packageName) {

        try {
            final Intent homeIntent = new Intent(Intent.ACTION_MAIN);
            homeIntent.addCategory(Intent.CATEGORY_HOME);
            homeIntent.setPackage(packageName);
            return !packageManager.queryIntentActivities(homeIntent,
                    0).isEmpty();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Same query as isHomeApp but with CATEGORY_LAUNCHER, so any package with an app-drawer entry
     * qualifies.
     */
    public boolean isLauncherApp(String packageName) {
        try {
            final Intent launcherIntent = new Intent(Intent.ACTION_MAIN);
            launcherIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            launcherIntent.setPackage(packageName);
            return !packageManager.queryIntentActivities(launcherIntent,
                    0).isEmpty();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Builds an ongoing, silent notification whose tap opens LauncherActivity, reusing an existing
     * instance through CLEAR_TOP and SINGLE_TOP.
     */
    void startForegroundNotification() {
        ImageSize.createNotificationChannel(this);
        Intent intent = new Intent(this, LauncherActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_IMMUTABLE supplies the mutability flag that newer platform versions require for
        // every PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this,
                0,
                intent,
                PendingIntent.FLAG_IMMUTABLE);
        final Notification notification = new NotificationCompat.Builder(this, "com.galberia.applockerNC")
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.protecting_your_apps))
                .setSmallIcon(R.drawable.white_lock)
                .setOngoing(true)
                .setSilent(true)
                .setContentIntent(pendingIntent)
                .build();
        // The service is promoted to the foreground only when the manufacturer string contains one
        // of two substrings; on other devices the same notification is just posted.
        String manufacturer = Build.MANUFACTURER.toLowerCase();
        if (manufacturer.contains("oneplus") || manufacturer.contains("oppo")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From API 29 the three-argument startForeground is used so the special-use
                // service type is passed with the notification.
                startForeground(notificationId, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            } else {
                startForeground(notificationId, notification);
            }
        } else
            NotificationManagerCompat.from(this).notify(notificationId, notification);
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {

        if (event == null) {
            return;
        }
        AccessibilityEvent eventCopy;
        // The platform may reuse the incoming event after this callback returns, so a copy is
        // handed to the other thread; the copy constructor exists from API 30, and older versions
        // use obtain.
        if (isApi30OrHigher) {
            eventCopy = new AccessibilityEvent(event);
        } else {
            eventCopy = AccessibilityEvent.obtain(event);
        }

        // Relies on onServiceConnected having created accessibilityHandler; events are then
        // processed one at a time in arrival order.
        accessibilityHandler.post(() -> handleEvent(eventCopy));
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        int newOrientation = config.orientation;
        // The engine exists only after onServiceConnected, so earlier changes are ignored. Any
        // orientation other than landscape, including undefined, selects the portrait layout.
        if (lockEngine != null) {
            if (newOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                lockEngine.setLandscapeLayout();
            } else if (newOrientation == Configuration.ORIENTATION_PORTRAIT) {
                lockEngine.setPortraitLayout();
            } else {
                lockEngine.setPortraitLayout();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        AnalyticsLogger.logEvent(this, "event_accessibility_service_create", null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels the notification by the id used to post it, then stops the engine and drops
        // queued tasks, including the delayed broadcast and pending events, before quitting each
        // thread.
        NotificationManagerCompat.from(this).cancel(notificationId);
        AnalyticsLogger.logEvent(this, "event_accessibility_service_destroy", null);
        if (lockEngine != null) {
            lockEngine.destroy();
        }
        if (serviceHandler != null) {
            serviceHandler.removeCallbacksAndMessages(null);
        }
        if (serviceThread != null) {
            serviceThread.quit();
        }
        if (accessibilityHandler != null) {
            accessibilityHandler.removeCallbacksAndMessages(null);
        }
        if (accessibilityThread != null) {
            accessibilityThread.quit();
        }

        // Cleared last so isRunning stays true until cleanup has finished.
        instance = null;
    }

    @Override
    public void onInterrupt() {
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        FirebaseCrashlytics.getInstance().log("WindowChangeDetectingService: onLowMemory ");
    }

    Context appContext;

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        FirebaseCrashlytics.getInstance().log("WindowChangeDetectingService: onServiceConnected");
        appContext = getApplicationContext();

        // serviceThread carries delayed service work and accessibilityThread carries event
        // processing, keeping both off the main thread.
        serviceThread = new HandlerThread("serviceThread");
        serviceThread.start();
        serviceHandler = new Handler(serviceThread.getLooper());
        accessibilityThread = new HandlerThread("AccessibilityProcessingThread");
        accessibilityThread.start();
        accessibilityHandler = new Handler(accessibilityThread.getLooper());

        // One second after connecting, sends a single broadcast with the action
        // stop_applock_service.
        serviceHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent("stop_applock_service");
                sendBroadcast(intent);
            }
        }, 1000);
        startForegroundNotification();
        AccessibilityServiceInfo accessibilityServiceInfo = new AccessibilityServiceInfo();
        // Only window-state changes are requested, and a notificationTimeout of 0 delivers each
        // one without batching.
        accessibilityServiceInfo.eventTypes = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;
        accessibilityServiceInfo.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
        accessibilityServiceInfo.notificationTimeout = 0;
        accessibilityServiceInfo.flags = AccessibilityServiceInfo.DEFAULT | AccessibilityServiceInfo.FLAG_RETRIEVE_INTERACTIVE_WINDOWS;
        setServiceInfo(accessibilityServiceInfo);
        // packageManager and lockEngine are assigned only here, so processWindowEvent, isHomeApp
        // and isLauncherApp depend on this method having run.
        packageManager = getPackageManager();
        lockEngine = new LockEngine(getApplicationContext(), LockEngine.EngineStartedFrom.ACCESSIBILITY_SERVICE, this);
        lockEngine.onUserPresent();
    }


    HandlerThread serviceThread;
    Handler serviceHandler;

}
