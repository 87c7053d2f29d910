/*
 * Keeps a LockEngine running inside a sticky foreground service. Each start command reposts the
 * foreground notification, logs the time since onCreate and the start count, and calls
 * startEngine. startEngine registers a receiver for the stop_applock_service broadcast and creates
 * the engine once. Orientation changes switch the lock screen between its landscape and portrait
 * layouts, and onDestroy tears down the receiver, the engine and the foreground state.
 */
package com.galberia.applocker.lockmanager.Services;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import helpers.CompatHelper;

import com.galberia.applocker.R;
import com.galberia.applocker.lockmanager.Activities.ServiceLauncherActivity;
import com.galberia.applocker.lockmanager.LockEngine;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.util2.ImageSize;

public class LockEngineService extends Service {
    /**
     * The same id is used on every call, so repeated startForeground calls update one notification
     * instead of adding more.
     */
    int foregroundNotificationId = 1359;
    /**
     * Set in onCreate and in each onStartCommand, and cleared at the end of onDestroy;
     * isInstanceActive reads it.
     */
    private static LockEngineService instance;
    private final IBinder binder = new LocalBinder();
    LockEngine engine;
    private long startTime = 0;
    /**
     * Used only in log lines; it starts at 1 so the first start logs count=1.
     */
    private long runCount = 1;
    /**
     * Stays false until the first onStartCommand has run startEngine, so a stop broadcast arriving
     * earlier is ignored.
     */
    private boolean running = false;

    /**
     * Has no members; onBind returns it, so bound clients get a non-null binder that exposes
     * nothing.
     */
    public class LocalBinder extends Binder {
    }

    public LockEngineService() {
    }

    private final BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Stops only for the exact stop_applock_service action, and only after a start command
            // has completed.
            if (intent != null && intent.getAction() != null && intent.getAction().equals("stop_applock_service") && running) {
                FirebaseCrashlytics.getInstance().log("LockEngineService: stopSelf 2");
                stopSelf();
            }
        }
    };

    public static boolean isInstanceActive() {
        return instance != null;
    }

    /**
     * Any exception from starting the service, such as a background start being refused, is
     * recorded and dropped.
     */
    public static void startForegroundEngine(Context context, String from) {
        try {
            Intent serviceIntent = new Intent(context, LockEngineService.class);
            serviceIntent.putExtra("from", from);
            ContextCompat.startForegroundService(context, serviceIntent);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Posts the notification and promotes the service with the special-use type. A failure is
     * recorded, but the service keeps running.
     */
    void startForegroundNotification() {
        ImageSize.createNotificationChannel(this);
        Notification notification = new NotificationCompat.Builder(this, "com.galberia.applockerNC")
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.protecting_your_apps))
                .setSmallIcon(R.drawable.white_lock)
                .setOngoing(true)
                .setSilent(true)
                .build();
        try {
            // Called from both onCreate and onStartCommand, so every start through
            // startForegroundService reaches startForeground.
            CompatHelper.startForeground(this, foregroundNotificationId, notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            FirebaseCrashlytics.getInstance().log("LockEngineService: startForeground");
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            FirebaseCrashlytics.getInstance().log("LockEngineService: stopSelf 1 ");
        }
    }

    /**
     * Registers the receiver on every call as not exported, so only broadcasts from this app reach
     * it. The engine is created and told the user is present only on the first call; later calls
     * keep it.
     */
    synchronized void startEngine() {
        try {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("stop_applock_service");
            CompatHelper.registerReceiver(getApplicationContext(),
                    stopReceiver,
                    intentFilter, CompatHelper.RECEIVER_NOT_EXPORTED);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        if (engine == null) {
            engine = new LockEngine(this, LockEngine.EngineStartedFrom.SERVICE, null);
            engine.onUserPresent();
        }
    }


    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        final int orientation = newConfig.orientation;
        if (engine != null) {
            // Landscape gets the landscape layout; portrait or any other orientation the portrait one.
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                engine.setLandscapeLayout();
            } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                engine.setPortraitLayout();
            } else {
                engine.setPortraitLayout();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForegroundNotification();
        instance = this;
        startTime = System.currentTimeMillis();
    }


    @Override
    public void onDestroy() {

        super.onDestroy();

        try {
            // startEngine registers it on the application context. Caught because unregistering a
            // receiver that is not registered throws.
            getApplicationContext().unregisterReceiver(stopReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (null != engine) {
            engine.destroy();
            engine = null;
        }
        try {
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        FirebaseCrashlytics.getInstance().log("LockEngineService: onDestroy");

        // Cleared last, so isInstanceActive stays true until teardown is done.
        instance = null;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        FirebaseCrashlytics.getInstance().log("LockEngineService: onLowMemory ");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // Repeated on every start so the service goes to the foreground promptly each time it is
        // started.
        startForegroundNotification();

        // A null intent means the system restarted the sticky service; on API 35 and later it also
        // launches ServiceLauncherActivity.
        if (intent == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                ServiceLauncherActivity.start(this,"From LES intent NULL");
            }
            FirebaseCrashlytics.getInstance().log("LockEngineService: onStartCommand intent==null, timeDiff= " + (System.currentTimeMillis() - startTime) + ", count=" + runCount);
        }else{
            String from = "null";
            try {
                from = intent.getStringExtra("from");
            }catch (Exception e){
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            FirebaseCrashlytics.getInstance().log("LockEngineService: onStartCommand, timeDiff=" + (System.currentTimeMillis() - startTime) + ", count=" + runCount+", from="+from);
        }
        runCount += 1;
        instance = this;

        ImageSize.logDeviceState("LES OSC,", getApplicationContext());

        startEngine();
        running = true;
        // START_STICKY makes the system recreate the service after it is killed, delivering the
        // null intent handled above.
        return START_STICKY;
    }


}
