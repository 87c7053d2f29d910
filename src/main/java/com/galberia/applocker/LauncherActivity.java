/*
 * Routes the user on every resume to the screen that fits the current state, and never shows a
 * screen of its own. Creating the activity logs an analytics event. Each resume then opens
 * SetUnlockMethodActivity, AppListActivity or IntroActivity and finishes, so this activity never
 * remains in the back stack.
 */
package com.galberia.applocker;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.facebook.appevents.AppEventsLogger;
import com.galberia.applocker.analytics.AnalyticsEvents;

public class LauncherActivity extends AppCompatActivity
{
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        AppEventsLogger.newLogger(this).logEvent(AnalyticsEvents.LAUNCHER_OPENED);
        Log.d("LauncherActivity", "onCreate");
    }

    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        Log.d("LauncherActivity", "onNewIntent");
    }

    protected void onResume()
    {
        super.onResume();
        Log.d("LauncherActivity", "onResume");
        LockSettings settings = LockManager.getInstance(this).getLockSettings();
        // A missing settings object, or an unlockMethod of zero or below, counts as no unlock
        // method chosen.
        if ((settings != null) && (settings.unlockMethod > 0))
        {
            // Only the lock permission and usage access are checked here. If either is missing,
            // IntroActivity builds pages for the missing ones.
            if ((DeviceUtils.hasLockPermission(this)) && (DeviceUtils.hasUsageAccess(this)))
            {
                Log.d("LauncherActivity", "Start Main Activty");
                Intent intent = new Intent(this, AppListActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
            else
            {
                startActivity(new Intent(this, IntroActivity.class));
            }
        }
        else {
            startActivity(new Intent(this, SetUnlockMethodActivity.class));
        }
        finish();
    }
}
