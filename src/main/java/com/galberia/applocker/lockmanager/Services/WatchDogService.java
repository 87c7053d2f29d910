/*
 * Job that checks on a worker thread whether the lock engine service and the accessibility
 * component are running, using flags read from ServiceStateProvider. It starts the engine when
 * neither runs and sends the stop broadcast when both run. Every path ends by scheduling the next
 * check through ImageSize.scheduleWatchdogJob with 30.
 */
package com.galberia.applocker.lockmanager.Services;

import android.annotation.SuppressLint;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;

import com.galberia.applocker.lockmanager.Activities.ServiceLauncherActivity;
import com.galberia.applocker.lockmanager.ServiceStateProvider;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import g3.AnalyticsLogger;

import app.resources.PermissionHelper;

import app.util2.ImageSize;

@SuppressLint("SpecifyJobSchedulerIdRange")
public class WatchDogService extends JobService {
    private Thread worker;

    @Override
    public boolean onStartJob(JobParameters params) {
        worker = new Thread(() -> {
            checkAndRestartService();
            jobFinished(params, false);
        });
        worker.start();
        // Returning true tells JobScheduler the work is still going on the worker thread, which
        // reports the job finished when its check is done.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning true asks JobScheduler to reschedule the job when it is stopped early.
        return true;
    }

    private void checkAndRestartService() {
        // Without the required permissions nothing is checked; the next check is still scheduled.
        if (!PermissionHelper.hasRequiredPermissions(getApplicationContext())) {
            scheduleNextCheck();
            return;
        }

        boolean alive = false;
        boolean accessRunning = false;

        try {
            Cursor cursor = getContentResolver().query(ServiceStateProvider.CONTENT_URI, null, null, null, null);
            // Only the first row is read; a missing column throws and goes to the catch, which
            // reschedules.
            if (cursor != null && cursor.moveToFirst()) {
                alive = cursor.getInt(cursor.getColumnIndexOrThrow("lock_engine_running")) == 1;
                accessRunning = cursor.getInt(cursor.getColumnIndexOrThrow("accessibility_running")) == 1;
                cursor.close();
            }else if(cursor != null){
                cursor.close();
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            scheduleNextCheck();
            return;
        }

        // Mixed states, one running and the other not, are left as they are.
        if (!accessRunning && !alive) {
            AnalyticsLogger.logEvent(getApplicationContext(), "event_start_service_job_service", null);
            FirebaseCrashlytics.getInstance().log("WatchDogService: LockEngineService.start()");
            startLockEngine();
        } else if (accessRunning && alive) {
            // Limited to this package; LockEngineService acts on it only after a start command has
            // run.
            sendBroadcast(new Intent("stop_applock_service").setPackage(getPackageName()));
        }

        scheduleNextCheck();
    }

    private void scheduleNextCheck() {
        ImageSize.scheduleWatchdogJob(getApplicationContext(), 30);
    }

    private void startLockEngine() {
        // API 35 and later go through ServiceLauncherActivity instead of starting the foreground
        // service directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM){
            ServiceLauncherActivity.start(this,"WatchDogService");
        }else {
            LockEngineService.startForegroundEngine(getApplicationContext(), "WatchDogService");
        }
    }
}
