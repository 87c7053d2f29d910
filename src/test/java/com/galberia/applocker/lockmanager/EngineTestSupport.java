package com.galberia.applocker.lockmanager;

import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;

import com.galberia.applocker.lockmanager.Activities.AIOActivity;
import com.galberia.applocker.lockmanager.Activities.LockViewActivity;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.locker.store.AppConfig;
import app.locker.store.SettingsStore;
import app.locker.store.TestStore;

/** A store with the lock on and one locked app, and waits on the engine's threads. */
public class EngineTestSupport {
    public static final String LOCKED = "com.example.locked";
    public static final String LOCKED_CLASS = "com.example.locked.MainActivity";
    public static final String OTHER = "com.example.other";

    /** Lock on with PIN 1234, relock at once, LOCKED in the apps table. */
    public static Application setUpStore(boolean overlayPermission) {
        TestStore.reset();
        Application app = RuntimeEnvironment.getApplication();
        SettingsStore settings = AppConfig.getInstance(app).getSettingsStore();
        settings.setPrimary(3);
        settings.setPin("1234");
        settings.setTimeout(0);
        settings.setIdOn(true);
        AppConfig.getInstance(app).getAppDao().insertPackage(LOCKED);
        ShadowSettings.setCanDrawOverlays(overlayPermission);
        return app;
    }

    public static void setUnlockedAt(Context context, String packageName, long seconds) {
        ContentValues values = new ContentValues();
        values.put("_unlocked_at", seconds);
        AppConfig.getInstance(context).database.update("apps", values, "_package=?", new String[]{packageName});
    }

    public static void grantUsageAccess(Context context) {
        shadowOf((AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName(), AppOpsManager.MODE_ALLOWED);
    }

    /** The usage event that the service-mode monitor reads when an app comes to the front. */
    public static void bringToFront(Context context, String packageName, String className) {
        UsageEvents.Event event = ShadowUsageStatsManager.EventBuilder.buildEvent()
                .setPackage(packageName).setClass(className)
                .setTimeStamp(System.currentTimeMillis())
                .setEventType(UsageEvents.Event.MOVE_TO_FOREGROUND).build();
        shadowOf((UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE)).addEvent(event);
    }

    /** Waits until the engine's settings and apps are loaded. */
    public static void awaitLoaded(LockEngine engine) throws InterruptedException {
        CountDownLatch loaded = new CountDownLatch(1);
        engine.workerHandler.post(loaded::countDown);
        loaded.await(5, TimeUnit.SECONDS);
    }

    /**
     * The lock screen (LockViewActivity or AIOActivity) started within the time, else null. The host's
     * clock moves on with it, so that the monitor's delayed polls run.
     */
    public static Intent awaitLockScreen(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Intent intent;
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                String name = intent.getComponent() == null ? "" : intent.getComponent().getClassName();
                if (name.equals(LockViewActivity.class.getName()) || name.equals(AIOActivity.class.getName()))
                    return intent;
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        return null;
    }
}
