/*
 * Works as a pass-through entry point. Each time it is created or receives a new intent, it starts
 * two background threads, opens the app named by LockManager.getTargetPackageName(), and finishes
 * at once. One thread asks ImageSize to schedule job 101 when that job is not already pending. The
 * other reads the lock services' running flags from ServiceStateProvider and starts or stops the
 * lock engine to match. LockManager.init must run before the first sequence, which onCreate
 * ensures.
 */
package com.galberia.applocker.lockmanager.launcher;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;

import com.galberia.applocker.lockmanager.ServiceStateProvider;
import com.galberia.applocker.lockmanager.Services.LockEngineService;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import g3.AnalyticsLogger;

import locker.LockManager;

import app.resources.PermissionHelper;

import app.util2.ImageSize;

public class FakeLauncherActivity extends Activity {

    private void startWatchDogThread() {
        new Thread(FakeLauncherActivity.this::ensureLockServiceRunning).start();
    }

    private void startScheduleJobThread() {
        new Thread(FakeLauncherActivity.this::scheduleJobIfNeeded).start();
    }

    /**
     * The two threads run alongside the launch and finish(), and nothing waits for them. They use
     * the application context, which stays valid after this activity is gone.
     */
    private void runStartupSequence() {
        startScheduleJobThread();
        startWatchDogThread();
        launchTargetApp();
        finish();
    }

    /**
     * Reads one row from the provider. A null or empty cursor counts as both services stopped. A
     * query or column error is sent to Crashlytics and skips any action. When exactly one flag is
     * set, nothing is done.
     */
    private void ensureLockServiceRunning() {
        if (PermissionHelper.hasRequiredPermissions(getApplicationContext())) {
            int accessibilityRunning;
            int lockEngineRunning;
            try {
                Cursor cursor = getContentResolver().query(ServiceStateProvider.CONTENT_URI, null, null, null, null);
                accessibilityRunning = 0;
                if (cursor != null && cursor.moveToFirst()) {
                    lockEngineRunning = cursor.getInt(cursor.getColumnIndexOrThrow("lock_engine_running")) == 1 ? 1 : 0;
                    accessibilityRunning = cursor.getInt(cursor.getColumnIndexOrThrow("accessibility_running")) == 1 ? 1 : 0;
                    cursor.close();
                } else {
                    if (cursor != null) cursor.close();
                    lockEngineRunning = 0;
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                return;
            }

            // Neither service is running: start the lock engine; both running: ask it to stop
            if (accessibilityRunning == 0 && lockEngineRunning == 0) {
                AnalyticsLogger.logEvent(getApplicationContext(), "event_start_service_job_service", null);
                FirebaseCrashlytics.getInstance().log("WatchDogService: LockEngineService.start()");
                LockEngineService.startForegroundEngine(getApplicationContext(), "WatchDogService");
            } else if (accessibilityRunning != 0 && lockEngineRunning != 0) {
                sendBroadcast(new Intent("stop_applock_service"));
            }
        }
    }

    private void scheduleJobIfNeeded() {
        if (!ImageSize.isJobPending(getApplicationContext(), 101)) {
            FirebaseCrashlytics.getInstance().log(FakeLauncherActivity.class.getName() + " scheduleJob");
            ImageSize.scheduleWatchdogJob(getApplicationContext(), 30);
        }
    }

    private void launchTargetApp() {
        // getLaunchIntentForPackage returns null when the package is missing or has no launcher
        // entry, and then only the background work happens.
        Intent intent = getPackageManager().getLaunchIntentForPackage(LockManager.getTargetPackageName());
        if (intent != null) {
            startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LockManager.init(getApplicationContext());
        runStartupSequence();
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        runStartupSequence();
    }
}
