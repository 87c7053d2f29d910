package com.galberia.applocker.lockmanager.Services;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.locker.store.TestStore;

/** The watchdog job checks on the engine and then tells the system that its work is done. */
@RunWith(RobolectricTestRunner.class)
public class WatchDogServiceTest {

    @Test
    public void checkEndsItsJob() throws Exception {
        TestStore.reset();
        WatchDogService service = Robolectric.buildService(WatchDogService.class).create().get();
        assertTrue(service.onStartJob(null));
        for (int i = 0; i < 100 && !shadowOf(service).getIsJobFinished(); i++) {
            Thread.sleep(20);
        }
        assertTrue(shadowOf(service).getIsJobFinished());
    }
}
