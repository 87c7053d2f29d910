/*
 * Checks where LauncherActivity routes. launch() starts it with the launcher intent, asserts that
 * it finishes itself at once and returns the activity it started. A fresh install goes to the
 * intro, a stored PIN alone still goes to the intro, and once a package is locked it goes to the
 * main screen.
 */
package com.galberia.applocker.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.locker.store.AppConfig;
import app.locker.store.TestStore;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    @Before
    public void setUp() {
        TestStore.reset();
    }

    private Intent launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<LauncherActivity> controller = Robolectric.buildActivity(LauncherActivity.class, intent).setup();
        // The launcher shows no screen of its own and always finishes during setup.
        assertTrue(controller.get().isFinishing());
        return shadowOf(controller.get()).getNextStartedActivity();
    }

    @Test
    public void freshInstallOpensIntro() {
        assertEquals(IntroActivityNew.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void afterSetupOpensMainScreenOnceAnAppIsLocked() {
        AppConfig config = AppConfig.getInstance(RuntimeEnvironment.getApplication());
        config.getSettingsStore().setPin("1234");
        // A PIN alone does not count as a finished setup.
        assertEquals(IntroActivityNew.class.getName(), launch().getComponent().getClassName());

        config.getAppDao().insertPackage("com.example.notes");
        // One locked package is enough to switch the route to TabbedActivity.
        assertEquals(TabbedActivity.class.getName(), launch().getComponent().getClassName());
    }
}
