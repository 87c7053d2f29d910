/*
 * Sends the boot-completed broadcast to the app and checks that the next service the app started
 * is LockEngineService.
 */
package com.galberia.applocker.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.galberia.applocker.lockmanager.EngineTestSupport;
import com.galberia.applocker.lockmanager.Services.LockEngineService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The boot broadcast starts the lock engine's service. */
@RunWith(RobolectricTestRunner.class)
public class MainReceiverTest {

    @Test
    public void bootCompletedStartsLockEngineService() {
        Application app = EngineTestSupport.setUpStore(true);
        EngineTestSupport.grantUsageAccess(app);

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Broadcast receivers run on the main looper, so the looper is idled before the started
        // service is read.
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        assertEquals(LockEngineService.class.getName(), started.getComponent().getClassName());
    }
}
