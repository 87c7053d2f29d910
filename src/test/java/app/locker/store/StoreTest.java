/*
 * Tests the SQLite-backed configuration store under Robolectric. It covers a theme round trip,
 * package inserts and deletes through AppDao, per-app settings that override the global ones, and
 * schema upgrades from databases left at versions 1 and 8. setUp clears the static singletons
 * through TestStore before it reads the application context, so each AppConfig.getInstance call in
 * a test builds a new store over that test's own database. The upgrade tests write an old-schema
 * "LockedApps" database and close it first, and only then call getInstance, so the open goes
 * through the upgrade path.
 */
package app.locker.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

import app.resources.AppInfo;
import model.LockPreferences;
import model.LockTheme;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    private Context context;

    @Before
    public void setUp() {
        // This reset must come first: otherwise getInstance would return the instance still bound
        // to an earlier test's application and database.
        TestStore.reset();
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void themeLoadAndUpdate() {
        AppConfig config = AppConfig.getInstance(context);
        LockTheme theme = config.loadTheme();
        // A new database yields the default theme, with backgroundType and showIcon both 1.
        assertEquals(1, theme.backgroundType);
        assertEquals(1, theme.showIcon);

        theme.backgroundType = 2;
        // The background data is stored as text, so the colour int is saved as its decimal string.
        theme.backgroundData = String.valueOf(0xFF336699);
        theme.textColor = 0xFF000000;
        config.updateTheme(theme);

        LockTheme loaded = config.loadTheme();
        // The second assertion checks that isSameAs really compares fields: the edited theme must
        // not match a default one.
        assertTrue(loaded.isSameAs(theme));
        assertFalse(loaded.isSameAs(new LockTheme()));
    }

    @Test
    public void appsInsertDeleteAndSamsungPair() {
        AppDao dao = AppConfig.getInstance(context).getAppDao();
        dao.insertPackage("com.example.mail");
        dao.insertPackage("com.android.settings");
        HashMap<String, ?> apps = dao.getAllApps();
        // Two inserts give three rows, because "com.samsung.accessibility" appears next to
        // "com.android.settings": the store adds a paired package along with settings.
        assertEquals(3, apps.size());
        assertTrue(apps.containsKey("com.samsung.accessibility"));

        dao.deletePackage("com.android.settings");
        apps = dao.getAllApps();
        // Deleting settings also removes its paired entry, so 3 rows minus 2 leaves only the mail
        // package.
        assertEquals(1, apps.size());
        assertNotNull(dao.getAppByPackage("com.example.mail"));
    }

    @Test
    public void appStatesFollowGlobalUnlessCustom() {
        AppConfig config = AppConfig.getInstance(context);
        // Global PIN 1111 with primary 3, the value the intro stores when a PIN is chosen.
        config.getSettingsStore().setPin("1111");
        config.getSettingsStore().setPrimary(3);
        AppDao dao = config.getAppDao();
        dao.insertPackage("com.example.plain");
        dao.insertPackage("com.example.custom");
        AppInfo custom = new AppInfo();
        custom.packageName = "com.example.custom";
        custom.pin = "9999";
        custom.custom = 1;
        custom.primaryUnlockMethod = 3;
        // Only this package has custom set to 1, so only it gets its own PIN written by
        // updateAppSettings.
        config.updateAppSettings(custom);

        // getAppStates resolves every stored package: plain has no custom flag and falls back to
        // the global 1111, while custom keeps its 9999.
        HashMap<String, AppInfo> states = dao.getAppStates();
        assertEquals("1111", states.get("com.example.plain").pin);
        assertEquals("9999", states.get("com.example.custom").pin);
    }

    @Test
    public void upgradeFromVersionOneKeepsWorking() {
        // a database left by version 1 of the app: an older apps table and no global or theme table
        SQLiteDatabase old = context.openOrCreateDatabase("LockedApps", Context.MODE_PRIVATE, null);
        // The version 1 schema has only package and pin columns, so opening it must add the later
        // columns and create the missing tables.
        old.execSQL("CREATE TABLE apps(_package TEXT PRIMARY KEY NOT NULL, _pin TEXT)");
        old.setVersion(1);
        old.close();

        AppConfig config = AppConfig.getInstance(context);
        // The upgraded database has no global row yet, so loadSettings returns null. The next call
        // to setCrash must create the row, because the following load is expected to be non-null.
        assertNull(config.getSettingsStore().loadSettings());
        config.getSettingsStore().setCrash(true);
        assertTrue(config.getSettingsStore().loadSettings().isFakeCrash());
        // The theme table is created during the upgrade, so loadTheme still returns a theme.
        assertNotNull(config.loadTheme());
    }

    @Test
    public void upgradeFromVersionEightAddsThemeAndCrash() {
        SQLiteDatabase old = context.openOrCreateDatabase("LockedApps", Context.MODE_PRIVATE, null);
        // At version 8 the apps table already has the full column set. Only the global table lacks
        // the crash column, and no theme table exists.
        old.execSQL("CREATE TABLE apps(_package TEXT PRIMARY KEY NOT NULL, _pin TEXT DEFAULT -1, _pattern TEXT DEFAULT -1,"
                + " _unlocked_at INTEGER DEFAULT 0, _timeout INTEGER DEFAULT 0, _primary INTEGER DEFAULT -1,"
                + " _secondary INTEGER DEFAULT 0, _crash INTEGER DEFAULT 0, _custom INTEGER DEFAULT 0,"
                + " _use_fingerprint INTEGER DEFAULT 0, _only_fingerprint INTEGER DEFAULT 0, _lock_notifications INTEGER DEFAULT 0)");
        old.execSQL("CREATE TABLE global(_id INTEGER PRIMARY KEY, _pin TEXT DEFAULT -1, _pattern TEXT DEFAULT -1,"
                + " _timeout INTEGER DEFAULT 0, _primary INTEGER DEFAULT -1, _secondary INTEGER DEFAULT 0,"
                + " _id_isOn INTEGER DEFAULT 1, _use_fingerprint INTEGER DEFAULT 0, _only_fingerprint INTEGER DEFAULT 0,"
                + " _hide_pattern INTEGER DEFAULT 0, _shuffle_pin_pad INTEGER DEFAULT 0, _capture_intruder INTEGER DEFAULT 0,"
                + " _wrong_tries INTEGER DEFAULT 3, _lock_notifications INTEGER DEFAULT 0, _auto_lock_new_apps INTEGER DEFAULT 0,"
                + " _user_email TEXT DEFAULT null, _is_pro INTEGER DEFAULT 0)");
        ContentValues row = new ContentValues();
        // This is the single global row with id 0, holding PIN 4321 and primary 3. The upgrade
        // must keep it.
        row.put("_id", 0);
        row.put("_pin", "4321");
        row.put("_primary", 3);
        old.insert("global", null, row);
        old.setVersion(8);
        old.close();

        AppConfig config = AppConfig.getInstance(context);
        LockPreferences preferences = config.getSettingsStore().loadSettings();
        // The stored PIN survives the upgrade, the added crash column reads as false, and the new
        // theme table gives the default background 1.
        assertEquals("4321", preferences.getPin());
        assertFalse(preferences.isFakeCrash());
        assertEquals(1, config.loadTheme().backgroundType);
    }
}
