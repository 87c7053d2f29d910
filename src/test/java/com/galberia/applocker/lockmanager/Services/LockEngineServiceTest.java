/*
 * Starts LockEngineService through Robolectric, waits for its engine to load, then puts an app in
 * front with EngineTestSupport.bringToFront and checks which lock screen, if any, was started. The
 * start helper passes its flag to setUpStore as the overlay permission. With that permission the
 * engine starts AIOActivity and adds a LockScreenView window; without it, the engine starts
 * LockViewActivity. Other tests reach the service from the launcher and the main screen, switch
 * the lock off in the settings while the service runs, and check apps that are not locked or were
 * unlocked within their relock time. The controller is kept in a field so tearDown can destroy the
 * service.
 */
package com.galberia.applocker.lockmanager.Services;

import static com.galberia.applocker.lockmanager.EngineTestSupport.LOCKED;
import static com.galberia.applocker.lockmanager.EngineTestSupport.LOCKED_CLASS;
import static com.galberia.applocker.lockmanager.EngineTestSupport.OTHER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import com.galberia.applocker.R;
import com.galberia.applocker.activities.LauncherActivity;
import com.galberia.applocker.activities.TabbedActivity;
import com.galberia.applocker.lockmanager.Activities.AIOActivity;
import com.galberia.applocker.lockmanager.Activities.LockViewActivity;
import com.galberia.applocker.lockmanager.Activities.ServiceLauncherActivity;
import com.galberia.applocker.lockmanager.EngineTestSupport;
import com.galberia.applocker.lockmanager.Views.LockScreenView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;

import app.locker.store.AppConfig;
import app.resources.AppInfo;

/** The foreground service's engine, started from the app and fed with usage events, shows the lock for a locked app. */
@RunWith(RobolectricTestRunner.class)
public class LockEngineServiceTest {
    private ServiceController<LockEngineService> controller;

    private LockEngineService start(boolean overlayPermission) throws InterruptedException {
        return startService(EngineTestSupport.setUpStore(overlayPermission));
    }

    private LockEngineService startService(Application app) throws InterruptedException {
        // Usage access is granted before create, ahead of anything the service does when it
        // starts.
        EngineTestSupport.grantUsageAccess(app);
        controller = Robolectric.buildService(LockEngineService.class, new Intent(app, LockEngineService.class))
                .create().startCommand(0, 1);
        EngineTestSupport.awaitLoaded(controller.get().engine);
        return controller.get();
    }

    @After
    public void tearDown() {
        if (controller != null)
            controller.destroy();
    }

    @Test
    public void lockedAppInFrontShowsOverlaySession() throws Exception {
        LockEngineService service = start(true);
        EngineTestSupport.bringToFront(service, LOCKED, LOCKED_CLASS);

        Intent aio = EngineTestSupport.awaitLockScreen(5000);
        assertNotNull(aio);
        // With overlay permission, the lock is shown as AIOActivity carrying the locked app's
        // AppInfo.
        assertEquals(AIOActivity.class.getName(), aio.getComponent().getClassName());
        assertEquals(LOCKED, ((AppInfo) aio.getParcelableExtra("appinfo")).packageName);
        boolean overlayShown = false;
        WindowManager windowManager = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
        // Scans every window the shadow window manager holds; one LockScreenView among them is
        // enough.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews())
            overlayShown |= view instanceof LockScreenView;
        assertTrue(overlayShown);
    }

    @Test
    public void withoutOverlayPermissionLockViewActivityIsStarted() throws Exception {
        LockEngineService service = start(false);
        EngineTestSupport.bringToFront(service, LOCKED, LOCKED_CLASS);

        Intent lock = EngineTestSupport.awaitLockScreen(5000);
        assertNotNull(lock);
        // Without overlay permission, the lock falls back to LockViewActivity, and its AppInfo
        // keeps the class that came to the front.
        assertEquals(LockViewActivity.class.getName(), lock.getComponent().getClassName());
        assertEquals(LOCKED_CLASS, ((AppInfo) lock.getParcelableExtra("appinfo")).className);
    }

    @Test
    public void leavingTheMainScreenStartsTheEngineWithoutABoot() throws Exception {
        Application app = EngineTestSupport.setUpStore(true);
        EngineTestSupport.grantUsageAccess(app);
        // The first activity the launcher starts is taken as the intent that opens the main
        // screen, TabbedActivity.
        Intent main = shadowOf(Robolectric.buildActivity(LauncherActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get()).getNextStartedActivity();
        // Pausing the main screen, as when the user leaves it, is what asks for the engine; no
        // boot broadcast is sent.
        Robolectric.buildActivity(TabbedActivity.class, main).setup().pause();

        // SDK 35 starts the engine through ServiceLauncherActivity, as after a quick boot
        Intent launcher = shadowOf(app).getNextStartedActivity();
        assertEquals(ServiceLauncherActivity.class.getName(), launcher.getComponent().getClassName());
        Robolectric.buildActivity(ServiceLauncherActivity.class, launcher).setup();
        // Five seconds of main-looper time let the work posted by ServiceLauncherActivity run.
        // After that, the service it started is read off the app and built.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        controller = Robolectric.buildService(LockEngineService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        EngineTestSupport.awaitLoaded(controller.get().engine);
        EngineTestSupport.bringToFront(app, LOCKED, LOCKED_CLASS);
        assertNotNull(EngineTestSupport.awaitLockScreen(5000));
    }

    @Test
    public void lockTurnedOffInTheSettingsReachesTheRunningEngine() throws Exception {
        LockEngineService service = start(false);
        ActivityController<TabbedActivity> main = Robolectric.buildActivity(TabbedActivity.class,
                new Intent(service, TabbedActivity.class)).setup();
        main.get().selectTab(1);
        // Clicking container_on_off in the settings fragment switches the lock off while the
        // service keeps running.
        main.get().getSettingsFragment().requireView().findViewById(R.id.container_on_off).performClick();
        // the user leaves the main screen for the locked app
        main.pause();
        // Runs whatever the pause posted before waiting on the engine again, so the check below
        // meets the engine after the change.
        shadowOf(Looper.getMainLooper()).idle();
        EngineTestSupport.awaitLoaded(service.engine);
        EngineTestSupport.bringToFront(service, LOCKED, LOCKED_CLASS);

        // Null here means the running engine no longer locks LOCKED.
        assertNull(EngineTestSupport.awaitLockScreen(600));
    }

    @Test
    public void appNotLockedIsLeftAlone() throws Exception {
        LockEngineService service = start(false);
        // OTHER is not among the locked apps, so no lock screen is expected.
        EngineTestSupport.bringToFront(service, OTHER, OTHER + ".MainActivity");

        assertNull(EngineTestSupport.awaitLockScreen(600));
    }

    @Test
    public void appUnlockedWithinItsRelockTimeIsLeftAlone() throws Exception {
        Application app = EngineTestSupport.setUpStore(false);
        // Relock time 5 and an unlock 60 s ago, so the app is expected to stay open. This
        // contrasts with LockEngineTest, where 1 and 120 s lead to a new lock.
        AppConfig.getInstance(app).getSettingsStore().setTimeout(5);
        EngineTestSupport.setUnlockedAt(app, LOCKED, System.currentTimeMillis() / 1000 - 60);
        LockEngineService service = startService(app);
        EngineTestSupport.bringToFront(service, LOCKED, LOCKED_CLASS);

        assertNull(EngineTestSupport.awaitLockScreen(600));
    }
}
