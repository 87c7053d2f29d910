/*
 * Handles system broadcasts. It logs every action, then starts the lock engine after boot or an
 * app update if PermissionHelper allows it and service start is not disabled. Finally it schedules
 * job 101 when that job is not pending.
 */
package com.galberia.applocker.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.galberia.applocker.lockmanager.Activities.ServiceLauncherActivity;
import com.galberia.applocker.lockmanager.Services.LockEngineService;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import g3.AnalyticsLogger;

import app.resources.PermissionHelper;

import app.util2.ImageSize;

public class MainReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts without an action are ignored entirely, including the job scheduling below.
        if (intent == null || intent.getAction() == null) return;
        ImageSize.logDeviceState(intent.getAction(), context);
        AnalyticsLogger.logEvent(context, intent.getAction(), null);
        if (PermissionHelper.hasRequiredPermissions(context) && !PermissionHelper.isServiceStartDisabled(context)) {

            if (intent.getAction().equals(Intent.ACTION_MY_PACKAGE_REPLACED) || intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
                FirebaseCrashlytics.getInstance().log("MainReceiver: LockEngineService.start()");
                LockEngineService.startForegroundEngine(context, intent.getAction());
            } else if (intent.getAction().equals("android.intent.action.QUICKBOOT_POWERON")) {
                // On SDK 35 and above, a quick-boot power-on goes through ServiceLauncherActivity
                // instead of starting the foreground engine straight from the receiver.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                    FirebaseCrashlytics.getInstance().log("MainReceiver: startActivity");
                    ServiceLauncherActivity.start(context, "QUICKBOOT_POWERON");
                } else {
                    FirebaseCrashlytics.getInstance().log("MainReceiver: LockEngineService.start() 3");
                    LockEngineService.startForegroundEngine(context, intent.getAction());
                }
            }
        }
        // Runs whatever the permission check decided, so the job is scheduled even when the engine
        // is not started.
        if (!ImageSize.isJobPending(context.getApplicationContext(), 101)) {
            FirebaseCrashlytics.getInstance().log(MainReceiver.class.getName() + " scheduleJob");
            ImageSize.scheduleWatchdogJob(context.getApplicationContext(), 30);
        }

    }
}
