/*
 * Runs a LockManager inside a foreground Android service that the system restarts after killing
 * it. launch starts the service the way each Android version requires. onCreate posts the ongoing
 * notification, publishes the static instance and starts the manager; onDestroy stops the manager,
 * clears the instance and removes the notification. Orientation changes are passed on to the
 * manager. The notification id 1359 is shared by both start paths and the cancel in onDestroy, so
 * all three must stay equal.
 */
package com.galberia.applocker.lockmanager;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import com.galberia.applocker.R;
import com.galberia.applocker.activities.LauncherActivity;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import analytics.Analytics;

public class LockEngineService extends Service {
    /**
     * Set in onCreate and cleared in onDestroy, so isRunning reports true only between those two
     * calls on a live service.
     */
    static public LockEngineService instance = null;
    static public boolean isRunning(){
        return instance != null;
    }
    static public void launch(Context context) {
        try {
            // From Android O on, this call obliges the service to call startForeground soon after,
            // which onCreate does before starting the manager.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(new Intent(context, LockEngineService.class));
            } else {
                context.startService(new Intent(context, LockEngineService.class));
            }
        } catch (Exception e) {
            // Start failures are recorded and swallowed, so callers of launch never see an
            // exception and get no sign that the start failed.
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    private final IBinder binder = new EngineBinder();
    /**
     * Has no members; a bound client receives only this token from onBind.
     */
    public class EngineBinder extends Binder {

    }

    LockManager lockManager;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int currentOrientation = newConfig.orientation;
        if (lockManager != null) {
            if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                lockManager.onLandscape();
            } else if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
                lockManager.onPortrait();
            } else {
                lockManager.onPortrait();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Analytics.e(this, "event_main_service_create", null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundWithChannel();
        } else {
            startForegroundLegacy();
        }
        // The instance is published before the manager is created and started, so isRunning can
        // already be true while start is still running.
        LockEngineService.instance = this;
        if (lockManager == null)
            lockManager = new LockManager(this, LockManager.StartSource.SERVICE);
        lockManager.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Analytics.e(this, "event_main_service_destroy", null);
        // lockManager is null here only if onCreate never reached the line that creates it.
        if (lockManager != null)
            lockManager.stop();
        LockEngineService.instance = null;
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Uses the same id passed to startForeground, so the ongoing notification is removed when
        // the service dies.
        notificationManager.cancel(1359);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // START_STICKY has the system recreate the service after it is killed, which runs onCreate
        // again and restarts the manager.
        return START_STICKY;
    }

    void startForegroundLegacy() {
        Intent launcherIntent = new Intent(this, LauncherActivity.class);
        launcherIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // A flags value of 0 yields a mutable PendingIntent; this path runs only below Android O.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, launcherIntent, 0);
        Notification notification = new Notification.Builder(this)
                .setSmallIcon(R.drawable.ic_notification_2)
                .setContentText(getString(R.string.protecting_your_apps))
                .setContentIntent(contentIntent).build();

        startForeground(1359, notification);
    }

    // Android O and later need a notification channel for the foreground notification
    private void startForegroundWithChannel() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The system keeps an existing channel with the same id, so creating it on every service
        // start does not add duplicates.
        NotificationChannel notificationChannel = new NotificationChannel("com.galberia.applockerNC", "AppLock", NotificationManager.IMPORTANCE_DEFAULT);
        notificationChannel.setShowBadge(false);
        notificationManager.createNotificationChannel(notificationChannel);

        Intent launcherIntent = new Intent(this, LauncherActivity.class);
        launcherIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, launcherIntent, PendingIntent.FLAG_IMMUTABLE);
        // The channel id must match the one registered above for the notification to post on O and
        // later.
        Notification notification = new Notification.Builder(this, "com.galberia.applockerNC")
                .setSmallIcon(R.drawable.ic_notification_2)
                .setContentText(getString(R.string.protecting_your_apps))
                .setContentIntent(contentIntent).build();
        startForeground(1359, notification);
    }
}
