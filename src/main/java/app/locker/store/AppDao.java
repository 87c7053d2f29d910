/*
 * Reads and writes rows of an SQLite "apps" table, one row per locked package, through the
 * database held by the AppConfig helper. Write methods insert, delete and update rows by package
 * name. Methods that receive a Settings package also apply the same change to the accessibility
 * package row. Read methods copy each cursor row into ModelAppBase or AppInfo objects, and
 * getAppStates merges every row with the global LockPreferences loaded from the helper's settings
 * store. Every query closes its cursor before returning, and several readers return null rather
 * than an empty collection when no row matches.
 */
package app.locker.store;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import model.LockPreferences;
import app.packagenames.PackageAliases;
import app.resources.AppInfo;

import com.galberia.applocker.database.models.ModelAppBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AppDao {
    /**
     * Every method uses this helper's public database field directly; this class never opens or
     * closes that database itself.
     */
    private AppConfig dbHelper;

    public AppDao(AppConfig dbHelper) {
        this.dbHelper = dbHelper;
    }

    public void insertPackage(String packageName) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("_package", packageName);
        // Only _package is set, so every other column takes whatever the table defines for it. The
        // check below is a substring match, so a name such as com.android.settings.foo also
        // triggers the extra insert.
        dbHelper.database.insert("apps", null, contentValues);
        // Locking Settings also locks Samsung's accessibility entry
        if (packageName.contains("com.android.settings")) {
            ContentValues accessibilityValues = new ContentValues();
            accessibilityValues.put("_package", "com.samsung.accessibility");
            dbHelper.database.insert("apps", null, accessibilityValues);
        }
    }

    /**
     * Replaces the pattern in every row whose current pattern equals pattern_from, not just one
     * app's row, so all apps sharing the old pattern move to the new one together. Rows whose
     * pattern is NULL never match "= ?".
     */
    public void updatePattern(String pattern_to, String pattern_from) {
        ContentValues args = new ContentValues();
        args.put("_pattern", pattern_to);
        dbHelper.database.update("apps", args, "_pattern" + " = ?", new String[]{pattern_from});
    }

    /**
     * Works like updatePattern but on the pin column. The new value comes first and the old value
     * to match comes second, so swapping the arguments would search for the new pin instead.
     */
    public void updatePin(String pin_to, String old_pin) {
        ContentValues args = new ContentValues();
        args.put("_pin", pin_to);
        dbHelper.database.update("apps", args, "_pin" + " = ?", new String[]{old_pin});
    }

    public void deletePackage(String packageName) {
        // Deletes every row with this package name. The Settings branch mirrors insertPackage, so
        // removing Settings also removes the accessibility row that was added with it.
        dbHelper.database.delete("apps", "_package" + " = ?", new String[]{String.valueOf(packageName)});
        if (packageName.contains("com.android.settings")) {
            dbHelper.database.delete("apps", "_package" + " = ?",
                    new String[]{"com.samsung.accessibility"});
        }
    }

    public List<ModelAppBase> getCustomApps() {
        // Stays null when the query matches no rows, so callers must test for null rather than for
        // an empty list.
        List<ModelAppBase> modelAppBaseList = null;
        // "_custom > 0" selects every row whose custom flag is set, including any value above 1.
        Cursor cursor = dbHelper.database.query("apps", null, "_custom" + ">?", new String[]{"0"}, null, null, null, null);
        if (cursor.moveToFirst()) {
            modelAppBaseList = new ArrayList<>();
            do {
                ModelAppBase appsModel = new ModelAppBase();
                appsModel.setAppPackage(cursor.getString(cursor.getColumnIndex("_package")));
                appsModel.setPin(cursor.getString(cursor.getColumnIndex("_pin")));
                appsModel.setPattern(cursor.getString(cursor.getColumnIndex("_pattern")));
                appsModel.setUnlockedAt(cursor.getInt(cursor.getColumnIndex("_unlocked_at")));
                appsModel.setTimeOut(cursor.getInt(cursor.getColumnIndex("_timeout")));
                appsModel.setPrimaryUnlockMethod(cursor.getInt(cursor.getColumnIndex("_primary")));
                appsModel.setSecondaryUnlockMethod(cursor.getInt(cursor.getColumnIndex("_secondary")));
                // Integer flag columns become booleans through "> 0", so 0 is false and any
                // positive value is true. _use_fingerprint is the exception and is passed through
                // as an int.
                appsModel.setFakeCrash(cursor.getInt(cursor.getColumnIndex("_crash")) > 0);
                appsModel.setCustomSetting(cursor.getInt(cursor.getColumnIndex("_custom")) > 0);
                appsModel.setUseFingerprint(cursor.getInt(cursor.getColumnIndex("_use_fingerprint")));
                appsModel.setUseOnlyFingerprint(cursor.getInt(cursor.getColumnIndex("_only_fingerprint")) > 0);
                appsModel.setLockNotification(cursor.getInt(cursor.getColumnIndex("_lock_notifications")) > 0);
                modelAppBaseList.add(appsModel);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return modelAppBaseList;
    }

    public HashMap<String, ModelAppBase> getAllApps() {
        // Like getCustomApps, this stays null when the table is empty.
        HashMap<String, ModelAppBase> res = null;
        Cursor cursor = dbHelper.database.query("apps", null, null, null, null, null, null, null);
        if (cursor.moveToFirst()) {
            res=new HashMap<>();
            do {
                ModelAppBase appsModel = new ModelAppBase();
                appsModel.setAppPackage(cursor.getString(cursor.getColumnIndex("_package")));
                appsModel.setPin(cursor.getString(cursor.getColumnIndex("_pin")));
                appsModel.setPattern(cursor.getString(cursor.getColumnIndex("_pattern")));
                appsModel.setUnlockedAt(cursor.getInt(cursor.getColumnIndex("_unlocked_at")));
                appsModel.setTimeOut(cursor.getInt(cursor.getColumnIndex("_timeout")));
                appsModel.setPrimaryUnlockMethod(cursor.getInt(cursor.getColumnIndex("_primary")));
                appsModel.setSecondaryUnlockMethod(cursor.getInt(cursor.getColumnIndex("_secondary")));
                appsModel.setFakeCrash(cursor.getInt(cursor.getColumnIndex("_crash")) > 0);
                appsModel.setCustomSetting(cursor.getInt(cursor.getColumnIndex("_custom")) > 0);
                appsModel.setUseFingerprint(cursor.getInt(cursor.getColumnIndex("_use_fingerprint")));
                appsModel.setUseOnlyFingerprint(cursor.getInt(cursor.getColumnIndex("_only_fingerprint")) > 0);
                appsModel.setLockNotification(cursor.getInt(cursor.getColumnIndex("_lock_notifications")) > 0);
                // Rows are keyed by package. If two rows share a package, the later one replaces
                // the earlier one in the map.
                res.put(appsModel.getAppPackage(), appsModel);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return res;
    }
    public HashMap<String, AppInfo> getAppStates() {
        // Unlike the other readers, this map is created up front, so an empty table yields an
        // empty map rather than null.
        HashMap<String, AppInfo> res = new HashMap<String, AppInfo>();
        Cursor cursor = dbHelper.database.query("apps", null, null, null, null, null, null, null);
        // Settings are loaded once before the loop, so every AppInfo built in one call sees the
        // same global values.
        LockPreferences preferences = this.dbHelper.getSettingsStore().loadSettings();
        if (cursor.moveToFirst()) {
            do {
                AppInfo appInfo = new AppInfo();
                appInfo.packageName = cursor.getString(cursor.getColumnIndex("_package"));
                appInfo.custom = cursor.getInt(cursor.getColumnIndex("_custom"));
                appInfo.unlockedAt = cursor.getInt(cursor.getColumnIndex("_unlocked_at"));
                appInfo.fingerprintEnabled = preferences.isFingerprintEnabled() ? 1 : 0;
                appInfo.pinLockEnabled = preferences.isPinLockEnabled() ? 1 : 0;
                appInfo.patternLockEnabled = preferences.isPatternLockEnabled() ? 1 : 0;
                appInfo.lockType = preferences.getLockType();

                // Apps with custom settings use their own row values, others the global preferences
                if (appInfo.custom == 1) {
                    appInfo.pin = cursor.getString(cursor.getColumnIndex("_pin"));
                    appInfo.pattern = cursor.getString(cursor.getColumnIndex("_pattern"));
                    appInfo.timeOut = cursor.getInt(cursor.getColumnIndex("_timeout"));
                    appInfo.primaryUnlockMethod = cursor.getInt(cursor.getColumnIndex("_primary"));
                    appInfo.secondaryUnlockMethod = cursor.getInt(cursor.getColumnIndex("_secondary"));
                    appInfo.fakeCrash = cursor.getInt(cursor.getColumnIndex("_crash"));
                    appInfo.useFingerprint = cursor.getInt(cursor.getColumnIndex("_use_fingerprint"));
                    appInfo.useOnlyFingerprint = cursor.getInt(cursor.getColumnIndex("_only_fingerprint"));
                    appInfo.lockNotification = cursor.getInt(cursor.getColumnIndex("_lock_notifications"));
                } else {
                    appInfo.pin = preferences.getPin();
                    appInfo.pattern = preferences.getPattern();
                    appInfo.timeOut = preferences.getTimeOut();
                    appInfo.primaryUnlockMethod = preferences.getPrimaryUnlockMethod();
                    appInfo.secondaryUnlockMethod = preferences.getSecondaryUnlockMethod();
                    appInfo.fakeCrash = preferences.isFakeCrash() ? 1 : 0;
                    appInfo.useFingerprint = preferences.useFingerprint;
                    appInfo.useOnlyFingerprint = preferences.isUseOnlyFingerprint() ? 1 : 0;
                    appInfo.lockNotification = preferences.isLockNotification() ? 1 : 0;
                }
                // These fields always come from the global preferences, whatever the row's custom
                // setting is.
                appInfo.enabled = preferences.isEnabled() ? 1 : 0;
                appInfo.stealthMode = preferences.isHidePattern() ? 1 : 0;
                appInfo.shuffleKeypad = preferences.isShufflePinPad() ? 1 : 0;
                appInfo.captureIntruder = preferences.isCaptureIntruder() ? 1 : 0;
                appInfo.intruderThreshold = preferences.getWrongTries();
                appInfo.hideAds = preferences.isPro() ? 1 : 0;
                res.put(appInfo.packageName, appInfo);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return res;
    }

    public ModelAppBase getAppByPackage(String packageName) {
        // This is an exact match on the package name. If several rows match, only the first cursor
        // row is read.
        String selection="_package"+"=?";
        Cursor cursor = dbHelper.database.query("apps", null, selection, new String[]{packageName}, null, null, null);
        // Returns null when the package has no row.
        ModelAppBase appsModel = null;
        if (cursor.moveToFirst()) {
            appsModel = new ModelAppBase();
            appsModel.setAppPackage(cursor.getString(cursor.getColumnIndex("_package")));
            appsModel.setPin(cursor.getString(cursor.getColumnIndex("_pin")));
            appsModel.setPattern(cursor.getString(cursor.getColumnIndex("_pattern")));
            appsModel.setUnlockedAt(cursor.getInt(cursor.getColumnIndex("_unlocked_at")));
            appsModel.setTimeOut(cursor.getInt(cursor.getColumnIndex("_timeout")));
            appsModel.setPrimaryUnlockMethod(cursor.getInt(cursor.getColumnIndex("_primary")));
            appsModel.setSecondaryUnlockMethod(cursor.getInt(cursor.getColumnIndex("_secondary")));
            appsModel.setFakeCrash(cursor.getInt(cursor.getColumnIndex("_crash")) > 0);
            appsModel.setCustomSetting(cursor.getInt(cursor.getColumnIndex("_custom")) > 0);
            appsModel.setUseFingerprint(cursor.getInt(cursor.getColumnIndex("_use_fingerprint")));
            appsModel.setUseOnlyFingerprint(cursor.getInt(cursor.getColumnIndex("_only_fingerprint")) > 0);
            appsModel.setLockNotification(cursor.getInt(cursor.getColumnIndex("_lock_notifications")) > 0);
        }
        cursor.close();
        return appsModel;
    }

    public HashMap<String, ModelAppBase> getAppsWithPackageOnly() {
        // All columns are queried, but only _package is copied, so each model holds just its
        // package name. The result is null when the table is empty.
        HashMap<String, ModelAppBase> res = null;
        Cursor cursor = dbHelper.database.query("apps", null, null, null, null, null, null, null);
        if (cursor.moveToFirst()) {
            res = new HashMap<>();
            do {
                ModelAppBase appsModel = new ModelAppBase();
                appsModel.setAppPackage(cursor.getString(cursor.getColumnIndex("_package")));
                res.put(appsModel.getAppPackage(), appsModel);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return res;
    }

    public boolean hasUnlockedApps() {
        // A row counts as unlocked while its _unlocked_at is above zero. resetUnlockedAt and
        // resetNonCustomUnlockedAt write 0, which removes rows from this check.
        String Query = "SELECT " + "_package" + " FROM " + "apps" + " WHERE " + "_unlocked_at" + ">0";
        Cursor cursor = this.dbHelper.database.rawQuery(Query, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.close();
            return true;
        }
        cursor.close();
        return false;
    }

    public void resetUnlockedAt(String packageName) {
        ContentValues cv = new ContentValues();
        cv.put("_unlocked_at", 0);
        this.dbHelper.database.update("apps", cv, "_package" + " = ?", new String[]{String.valueOf(packageName)});
    }

    /**
     * Clears unlock times only for rows whose _custom is 0, so rows with custom settings keep
     * their times. Rows holding NULL in _custom do not match "= 0" and are also left alone.
     */
    public void resetNonCustomUnlockedAt() {
        ContentValues cv = new ContentValues();
        cv.put("_unlocked_at", 0);
        this.dbHelper.database.update("apps", cv, "_custom" + " = 0", null);
    }

    /**
     * Overwrites every lock column of the row that matches the model's package. _package itself is
     * not among the values, so this cannot rename a row, and a package with no row updates
     * nothing.
     */
    public void updateApp(ModelAppBase appModel) {
        ContentValues cv = new ContentValues();
        cv.put("_pattern", appModel.getPattern());
        cv.put("_pin", appModel.getPin());
        // Boolean getters are stored here directly; the readers turn these columns back into flags
        // with getInt() > 0.
        cv.put("_custom", appModel.isCustomSetting());
        cv.put("_crash", appModel.isFakeCrash());
        cv.put("_unlocked_at", appModel.getUnlockedAt());
        cv.put("_timeout", appModel.getTimeOut());
        cv.put("_primary", appModel.getPrimaryUnlockMethod());
        cv.put("_secondary", appModel.getSecondaryUnlockMethod());
        // The fingerprint mode is read straight from the fingerprintMode field, while the readers
        // fill it through setUseFingerprint.
        cv.put("_use_fingerprint", appModel.fingerprintMode);
        cv.put("_only_fingerprint", appModel.isUseOnlyFingerprint());

        cv.put("_lock_notifications", appModel.isLockNotification());
        this.dbHelper.database.update("apps", cv, "_package" + " = ?", new String[]{String.valueOf(appModel.getAppPackage())});
        if (appModel.getAppPackage().contains("com.android.settings")) {
            // Writes the same values onto the accessibility row, keeping it in step with the
            // Settings row it was inserted alongside.
            this.dbHelper.database.update("apps", cv, "_package" + "='com.samsung.accessibility'", null);
        }
    }

    /** The in-app review is asked for once the user has locked an app. */
    public boolean shouldRequestReview() {
        // Counts rows for any package other than lockerPackageInstaller, so the result is false
        // both for an empty table and for a table holding only that package.
        Cursor cursor = dbHelper.database.query("apps", new String[]{"_package"}, "_package != ?",
                new String[]{PackageAliases.lockerPackageInstaller}, null, null, null);
        boolean res = cursor.getCount() > 0;
        cursor.close();
        return res;
    }
}
