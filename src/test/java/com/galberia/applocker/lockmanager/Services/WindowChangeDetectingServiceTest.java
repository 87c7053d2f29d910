/*
 * Connects WindowChangeDetectingService by hand, waits for the LockEngine it holds to load, then
 * hands it a window-state-changed accessibility event for the locked app's activity. The store is
 * set up without overlay permission, so the lock is expected as LockViewActivity.
 */
package com.galberia.applocker.lockmanager.Services;

import static com.galberia.applocker.lockmanager.EngineTestSupport.LOCKED;
import static com.galberia.applocker.lockmanager.EngineTestSupport.LOCKED_CLASS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.accessibility.AccessibilityEvent;

import com.galberia.applocker.lockmanager.Activities.LockViewActivity;
import com.galberia.applocker.lockmanager.EngineTestSupport;
import com.galberia.applocker.lockmanager.LockEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;

/** A window-state event handed to the accessibility service shows the lock for a locked app. */
@RunWith(RobolectricTestRunner.class)
public class WindowChangeDetectingServiceTest {

    @Test
    public void windowStateEventOfLockedAppShowsLock() throws Exception {
        Application app = EngineTestSupport.setUpStore(false);
        // Registers the locked activity with the package manager, so the class named in the event
        // exists there.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName(LOCKED, LOCKED_CLASS));
        ServiceController<WindowChangeDetectingService> controller =
                Robolectric.buildService(WindowChangeDetectingService.class).create();
        WindowChangeDetectingService service = controller.get();
        // Called by hand, before the engine field is read.
        service.onServiceConnected();
        // lockEngine is private, so reflection is used to reach it for awaitLoaded.
        Field engine = WindowChangeDetectingService.class.getDeclaredField("lockEngine");
        engine.setAccessible(true);
        EngineTestSupport.awaitLoaded((LockEngine) engine.get(service));

        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(LOCKED);
        event.setClassName(LOCKED_CLASS);
        service.onAccessibilityEvent(event);

        Intent lock = EngineTestSupport.awaitLockScreen(5000);
        // Destroyed before the asserts, so the service is torn down even when one of them fails.
        controller.destroy();
        assertNotNull(lock);
        assertEquals(LockViewActivity.class.getName(), lock.getComponent().getClassName());
    }
}
