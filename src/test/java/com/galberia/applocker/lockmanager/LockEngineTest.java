/*
 * Drives LockEngine.checkLock directly, with no service running, and reads the outcome from
 * EngineTestSupport.awaitLockScreen, which gives an Intent when a lock screen was started and null
 * when none was. Each test first prepares the store through setUpStore and AppConfig, then builds
 * the engine with startEngine, which waits for loading to finish before any checkLock call. The
 * cases are the master switch, an empty theme table, a timed relock, relock after screen off, and
 * a package that gets LockViewActivity instead of the overlay session.
 */
package com.galberia.applocker.lockmanager;

import static com.galberia.applocker.lockmanager.EngineTestSupport.LOCKED;
import static com.galberia.applocker.lockmanager.EngineTestSupport.LOCKED_CLASS;
import static com.galberia.applocker.lockmanager.EngineTestSupport.OTHER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Intent;

import com.galberia.applocker.lockmanager.Activities.LockViewActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.locker.store.AppConfig;
import app.resources.AppInfo;

/** The lock decision of checkLock: lock on or off, the relock rule, the packages that hide overlays. */
@RunWith(RobolectricTestRunner.class)
public class LockEngineTest {
    /**
     * Kept in a field so that tearDown can destroy the engine even when an assertion fails first.
     */
    private LockEngine engine;

    private LockEngine startEngine(Application app) throws InterruptedException {
        engine = new LockEngine(app, LockEngine.EngineStartedFrom.ACCESSIBILITY_SERVICE, null);
        // Every test reaches checkLock only after awaitLoaded returns, so the decision is made
        // against the store the test prepared.
        EngineTestSupport.awaitLoaded(engine);
        return engine;
    }

    @After
    public void tearDown() {
        if (engine != null)
            engine.destroy();
    }

    @Test
    public void lockTurnedOffLocksNothing() throws Exception {
        Application app = EngineTestSupport.setUpStore(false);
        // With the switch off, a locked package is checked and the test expects null, meaning no
        // lock screen was started.
        AppConfig.getInstance(app).getSettingsStore().setIdOn(false);
        startEngine(app).checkLock(LOCKED, LOCKED_CLASS);

        assertNull(EngineTestSupport.awaitLockScreen(100));
    }

    @Test
    public void missingStoredThemeLocksWithTheDefaultTheme() throws Exception {
        Application app = EngineTestSupport.setUpStore(false);
        // The null where clause empties the theme table. The lock intent must still carry a theme
        // extra, so the engine has to supply one of its own.
        AppConfig.getInstance(app).database.delete(AppConfig.getInstance(app).themeTable, null, null);
        startEngine(app).checkLock(LOCKED, LOCKED_CLASS);

        Intent lock = EngineTestSupport.awaitLockScreen(100);
        assertNotNull(lock);
        assertNotNull(lock.getParcelableExtra("theme"));
    }

    @Test
    public void relockTimeOverLocksAgain() throws Exception {
        Application app = EngineTestSupport.setUpStore(false);
        AppConfig.getInstance(app).getSettingsStore().setTimeout(1);
        // The unlock stamp is in epoch seconds, 120 s before now. With a relock time of 1, the
        // test expects that time to be over and the app to be locked again.
        EngineTestSupport.setUnlockedAt(app, LOCKED, System.currentTimeMillis() / 1000 - 120);
        startEngine(app).checkLock(LOCKED, LOCKED_CLASS);

        assertNotNull(EngineTestSupport.awaitLockScreen(100));
    }

    @Test
    public void relockAfterScreenOffLocksOnlyAfterScreenOff() throws Exception {
        Application app = EngineTestSupport.setUpStore(false);
        // A value of -1 selects relock after screen off. An unlock followed by a switch to OTHER
        // and back leaves the app open, and only after onScreenOff does the same check lock it.
        AppConfig.getInstance(app).getSettingsStore().setTimeout(-1);
        startEngine(app);
        // The unlock is reported with the app's own stored AppInfo.
        AppInfo unlocked = AppConfig.getInstance(app).getAppDao().getAppStates().get(LOCKED);
        engine.onAppUnlocked(unlocked);

        engine.checkLock(OTHER, OTHER + ".MainActivity");
        engine.checkLock(LOCKED, LOCKED_CLASS);
        assertNull(EngineTestSupport.awaitLockScreen(100));

        engine.onScreenOff();
        engine.checkLock(LOCKED, LOCKED_CLASS);
        assertNotNull(EngineTestSupport.awaitLockScreen(100));
    }

    @Test
    public void settingsHideOverlaysSoLockViewActivityIsUsed() throws Exception {
        // The true flag is the overlay permission (LockEngineServiceTest passes it under that
        // name), so this package would otherwise go to the overlay session. Settings is expected
        // to get LockViewActivity instead, with lockSession not showing.
        Application app = EngineTestSupport.setUpStore(true);
        // Settings is added to the locked packages first, because checkLock leaves packages that
        // are not listed alone.
        AppConfig.getInstance(app).getAppDao().insertPackage("com.android.settings");
        startEngine(app).checkLock("com.android.settings", "com.android.settings.Settings");

        Intent lock = EngineTestSupport.awaitLockScreen(100);
        assertNotNull(lock);
        assertEquals(LockViewActivity.class.getName(), lock.getComponent().getClassName());
        assertFalse(engine.lockSession.isShowing());
    }
}
