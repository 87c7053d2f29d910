/*
 * Keeps the app-lock settings in a local SQLite database with three tables: one row per locked
 * package in the apps table, and single rows with _id 0 in the global and theme tables. A
 * process-wide instance is created once through getInstance. Opening the database in the
 * constructor builds or migrates the schema through onCreate or onUpgrade before any reads. The
 * instance is then handed to a SettingsStore and an AppDao. Generic get/set helpers read and write
 * single columns by name, so callers choose the table and column.
 */
package app.locker.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import app.resources.AppInfo;
import model.LockTheme;

public class AppConfig extends SQLiteOpenHelper {
    /**
     * Built together with the singleton in getInstance and returned by getSettingsStore; stays
     * null until the first getInstance call.
     */
    private static SettingsStore settingsStore;
    private static AppConfig instance;
    private static AppDao appDao;
    /**
     * Writable handle opened in the constructor and used by every query and write after creation;
     * onCreate and onUpgrade cannot use it because it is still unassigned while they run.
     */
    public SQLiteDatabase database;
    /**
     * Held in memory only: it is never written to the database, so it starts false each time the
     * instance is created.
     */
    private boolean enabled = false;


    // Database name
    private final static String DATABASE_NAME = "LockedApps";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs; a schema
     * change needs a matching step there and in onCreate.
     */
    private final static int DATABASE_VERSION = 10;

    // Table and column names
    public final String idColumn = "_id";
    /**
     * The apps table is keyed by package name; the global and theme tables hold a single row whose
     * _id is 0.
     */
    public final String appsTable = "apps";
    public final String globalTable = "global";
    public final String themeTable = "theme";

    public final String packageColumn = "_package";
    public final String pinColumn = "_pin";
    public final String patternColumn = "_pattern";
    public final String unlockedAtColumn = "_unlocked_at";
    public final String timeoutColumn = "_timeout";

    public final String primaryColumn = "_primary";
    public final String secondaryColumn = "_secondary";
    public final String crashColumn = "_crash";
    public final String customColumn = "_custom";
    public final String idIsOnColumn = "_id_isOn";
    public final String useFingerprintColumn = "_use_fingerprint";
    public final String onlyFingerprintColumn = "_only_fingerprint";
    public final String hidePatternColumn = "_hide_pattern";
    public final String shufflePinPadColumn = "_shuffle_pin_pad";
    public final String captureIntruderColumn = "_capture_intruder";
    public final String wrongTriesColumn = "_wrong_tries";
    public final String lockNotificationsColumn = "_lock_notifications";
    public final String autoLockNewAppsColumn = "_auto_lock_new_apps";
    public final String userEmailColumn = "_user_email";
    public final String isProColumn = "_is_pro";


    /**
     * getWritableDatabase creates or migrates the file, so onCreate or onUpgrade has finished
     * before the field is assigned.
     */
    private AppConfig(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        database = this.getWritableDatabase();
    }

    /**
     * Takes the db passed to onCreate or onUpgrade, since the database field is not yet set while
     * those run. Writes a freshly constructed LockTheme's values as the theme row, updating _id 0
     * if it exists, otherwise inserting.
     */
    private void saveTheme(SQLiteDatabase db) {
        LockTheme theme = new LockTheme();

        ContentValues values = new ContentValues();
        values.put(idColumn, theme.id);
        values.put("_background_type", theme.backgroundType);
        values.put("_background_data", theme.backgroundData);
        values.put("_icons_color", theme.iconsColor);
        values.put("_text_color", theme.textColor);
        values.put("_pattern_color", theme.patternColor);
        values.put("_show_icon", theme.showIcon);

        // Update first, then insert, gives a single theme row without needing an upsert statement.
        int rowsAffected = db.update(themeTable, values, idColumn + "=0", null);
        if (rowsAffected <= 0)
            db.insert(themeTable, null, values);
    }

    /**
     * Synchronized so that concurrent first calls build only one helper. The application context
     * is kept instead of the caller's context, and the two helpers are created only after the
     * database is open.
     */
    public static synchronized AppConfig getInstance(Context context) {
        if (instance == null) {
            instance = new AppConfig(context.getApplicationContext());
            settingsStore = new SettingsStore(instance);
            appDao = new AppDao(instance);
        }
        return instance;
    }

    /**
     * Reads the theme row with _id 0 into a new LockTheme, or returns null when that row does not
     * exist.
     */
    public LockTheme loadTheme() {
        Cursor cursor = database.query(themeTable, null, idColumn+"=?", new String[]{"0"}, null, null, null);
        if(cursor.moveToFirst()) {
            LockTheme theme = new LockTheme();
            theme.id = cursor.getInt(cursor.getColumnIndex(idColumn));
            theme.backgroundType = cursor.getInt(cursor.getColumnIndex("_background_type"));
            theme.backgroundData = cursor.getString(cursor.getColumnIndex("_background_data"));
            theme.iconsColor = cursor.getInt(cursor.getColumnIndex("_icons_color"));
            theme.textColor = cursor.getInt(cursor.getColumnIndex("_text_color"));
            theme.patternColor = cursor.getInt(cursor.getColumnIndex("_pattern_color"));
            theme.showIcon = cursor.getInt(cursor.getColumnIndex("_show_icon"));
            cursor.close();

            return theme;
        }
        return null;
    }

    /***
     *
     * @param value the value to be saved {true || false}
     * @param columnName the name of the db column
     * @param table db table name
     */
    public void setBooleanSetting(boolean value, String columnName, String table) {
        // Writes one column of the _id 0 row. If no such row exists yet, a new one is inserted
        // with _id 0 and this column, and all other columns take their schema defaults. Example:
        // on an empty global table, setBooleanSetting(true, hidePatternColumn, globalTable)
        // updates 0 rows, then inserts {_id:0, _hide_pattern:1}, with _wrong_tries defaulting to
        // 3.
        ContentValues values = new ContentValues();
        values.put(columnName, value);
        values.put(idColumn, 0);

        int rowsAffected = database.update(table, values, idColumn+"=0", null);
        if (rowsAffected <= 0)
            database.insert(table, null, values);
    }

    /**
     * Same update-then-insert pattern as setBooleanSetting, storing an integer.
     */
    public void setIntSetting(int value, String columnName, String table) {
        ContentValues values = new ContentValues();
        values.put(columnName, value);
        values.put(idColumn, 0);

        int rowsAffected = database.update(table, values, idColumn+"=0", null);
        if (rowsAffected <= 0)
            database.insert(table, null, values);
    }

    /**
     * Same update-then-insert pattern, storing text; a null value stores SQL NULL in the column.
     */
    public void setStringSetting(String value, String columnName, String table) {
        ContentValues values = new ContentValues();
        values.put(columnName, value);
        values.put(idColumn, 0);

        int rowsAffected = database.update(table, values, idColumn+"=0", null);
        if (rowsAffected <= 0)
            database.insert(table, null, values);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Forces the theme's id to 0 on the passed object itself, so it always targets the single
     * theme row, then updates or inserts it like saveTheme.
     */
    public void updateTheme(LockTheme theme) {
        theme.id = 0;
        ContentValues values = new ContentValues();
        values.put(idColumn, theme.id);
        values.put("_background_type", theme.backgroundType);
        values.put("_background_data", theme.backgroundData);
        values.put("_icons_color", theme.iconsColor);
        values.put("_text_color", theme.textColor);
        values.put("_pattern_color", theme.patternColor);
        values.put("_show_icon", theme.showIcon);

        int rowsAffected = database.update(themeTable, values, idColumn+"=0", null);
        if (rowsAffected <= 0)
            database.insert(themeTable, null, values);
    }

    /**
     * Updates only an existing row matched by package name and returns the number of rows changed;
     * it returns 0 and inserts nothing when the package is not in the table.
     */
    public int updateAppSettings(AppInfo appInfo) {
        ContentValues values = new ContentValues();
        values.put(patternColumn, appInfo.pattern);
        values.put(pinColumn, appInfo.pin);
        values.put(customColumn, appInfo.custom);
        values.put(crashColumn, appInfo.fakeCrash);
        values.put(unlockedAtColumn, appInfo.unlockedAt);
        values.put(timeoutColumn, appInfo.timeOut);
        values.put(primaryColumn, appInfo.primaryUnlockMethod);
        values.put(secondaryColumn, appInfo.secondaryUnlockMethod);
        values.put(useFingerprintColumn, appInfo.useFingerprint);
        values.put(onlyFingerprintColumn, appInfo.useOnlyFingerprint);
        values.put(lockNotificationsColumn, appInfo.lockNotification);

        return database.update(appsTable, values, packageColumn + "=?", new String[]{String.valueOf(appInfo.packageName)});
    }

    /**
     * Reads the column from the first row returned, with no WHERE clause, which relies on the
     * table holding a single row. ContentValues stores booleans as 1 or 0, and any non-zero value
     * reads as true. An empty table gives false.
     */
    public boolean getBooleanSetting(String key, String table) {
        Cursor cursor = database.query(table, new String[]{key}, null, null, null, null, null, null);
        boolean res = false;
        if (cursor.moveToFirst()) {
            int intResult = cursor.getInt(cursor.getColumnIndexOrThrow(key));
            res = (intResult != 0);
        }
        cursor.close();
        return res;
    }

    /**
     * Same first-row read as getBooleanSetting; an empty table gives 0.
     */
    public int getIntSetting(String key, String table) {
        Cursor cursor = database.query(table, new String[]{key}, null, null, null, null, null, null);
        int res = 0;
        if (cursor.moveToFirst()) {
            res = cursor.getInt(cursor.getColumnIndexOrThrow(key));
        }
        cursor.close();
        return res;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Fresh-install schema; it must match what running every onUpgrade step in turn produces,
        // because both paths lead to the same version.
        String CREATE_APPS_TABLE = "CREATE TABLE " + appsTable + "(" +
                packageColumn + " TEXT PRIMARY KEY NOT NULL," +
                pinColumn + " TEXT DEFAULT -1," +
                patternColumn + " TEXT DEFAULT -1," +
                unlockedAtColumn + " INTEGER DEFAULT 0," +
                timeoutColumn + " INTEGER DEFAULT 0," +
                primaryColumn + " INTEGER DEFAULT -1," +
                secondaryColumn + " INTEGER DEFAULT 0," +
                crashColumn + " INTEGER DEFAULT 0," +
                customColumn + " INTEGER DEFAULT 0," +
                useFingerprintColumn + " INTEGER DEFAULT 0," +
                onlyFingerprintColumn + " INTEGER DEFAULT 0," +
                lockNotificationsColumn + " INTEGER DEFAULT 0" +
                ")";
        db.execSQL(CREATE_APPS_TABLE);

        // The global defaults apply to columns a set*Setting insert leaves out; for example, wrong
        // tries starts at 3 and _id_isOn starts at 1.
        String CREATE_GLOBAL_TABLE = "CREATE TABLE " + globalTable +"("+
                idColumn+" INTEGER PRIMARY KEY,"+
                pinColumn + " TEXT DEFAULT -1," +
                patternColumn + " TEXT DEFAULT -1," +
                timeoutColumn + " INTEGER DEFAULT 0," +
                primaryColumn + " INTEGER DEFAULT -1," +
                secondaryColumn + " INTEGER DEFAULT 0," +
                idIsOnColumn + " INTEGER DEFAULT 1," +
                useFingerprintColumn + " INTEGER DEFAULT 0," +
                onlyFingerprintColumn + " INTEGER DEFAULT 0," +
                hidePatternColumn + " INTEGER DEFAULT 0," +
                shufflePinPadColumn + " INTEGER DEFAULT 0," +
                captureIntruderColumn + " INTEGER DEFAULT 0," +
                wrongTriesColumn + " INTEGER DEFAULT 3," +
                lockNotificationsColumn + " INTEGER DEFAULT 0," +
                autoLockNewAppsColumn + " INTEGER DEFAULT 0," +
                userEmailColumn + " TEXT DEFAULT null," +
                isProColumn+" INTEGER DEFAULT 0," +
                crashColumn+" INTEGER DEFAULT 0"+
                ")";
        db.execSQL(CREATE_GLOBAL_TABLE);

        db.execSQL("CREATE TABLE "+ themeTable + "("+
                idColumn+" INTEGER PRIMARY KEY," +
                "_background_type INTEGER DEFAULT 1," +
                "_background_data TEXT DEFAULT -1," +
                "_text_color INTEGER DEFAULT -1," +
                "_pattern_color INTEGER DEFAULT -1," +
                "_icons_color INTEGER DEFAULT -1," +
                "_show_icon INTEGER DEFAULT 1" +
                ")");

        // Seeds the theme row so loadTheme returns a theme right after installation.
        saveTheme(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // From version 1 the apps and global tables are dropped and rebuilt by onCreate, and
        // stored data is lost. The early return skips the later steps because onCreate already
        // creates the current schema.
        if (oldVersion < 2) {
            db.execSQL("DROP TABLE IF EXISTS " + appsTable);
            db.execSQL("DROP TABLE IF EXISTS " + globalTable);

            onCreate(db);
            return;
        }
        // The remaining steps are independent if blocks, not else-if, so every step newer than
        // oldVersion runs in order. Example: oldVersion 7 runs steps 8, 9 and 10, which add
        // _is_pro, create and seed the theme table, then add _crash to global.
        if (oldVersion < 3) {
            db.execSQL("ALTER TABLE " + appsTable + " ADD COLUMN " + useFingerprintColumn + " INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE " + globalTable + " ADD COLUMN " + useFingerprintColumn + " INTEGER DEFAULT 0");
        }
        if(oldVersion < 4) {
            db.execSQL("ALTER TABLE " + appsTable + " ADD COLUMN " + onlyFingerprintColumn + " INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE " + globalTable + " ADD COLUMN " + onlyFingerprintColumn + " INTEGER DEFAULT 0");
        }
        if(oldVersion < 5) {
            db.execSQL("ALTER TABLE " + globalTable + " ADD COLUMN " + hidePatternColumn + " INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE " + globalTable + " ADD COLUMN " + shufflePinPadColumn + " INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE " + globalTable + " ADD COLUMN " + captureIntruderColumn + " INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE " + globalTable + " ADD COLUMN " + wrongTriesColumn + " INTEGER DEFAULT 3");
        }
        if(oldVersion < 6) {
            db.execSQL("ALTER TABLE " + globalTable + " ADD COLUMN " + lockNotificationsColumn + " INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE " + globalTable + " ADD COLUMN " + autoLockNewAppsColumn + " INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE " + appsTable + " ADD COLUMN " + lockNotificationsColumn + " INTEGER DEFAULT 0");
        }
        if(oldVersion < 7) {
            db.execSQL("ALTER TABLE " + globalTable + " ADD COLUMN " + userEmailColumn + " TEXT DEFAULT null");
        }
        if(oldVersion < 8) {
            db.execSQL("ALTER TABLE " + globalTable + " ADD COLUMN " + isProColumn + " INTEGER DEFAULT 0");
        }
        if(oldVersion < 9) {
            // Same theme schema as in onCreate, seeded with the default row so existing installs
            // also get a theme.
            db.execSQL("CREATE TABLE "+ themeTable + "("+
                    idColumn+" INTEGER PRIMARY KEY," +
                    "_background_type INTEGER DEFAULT 1," +
                    "_background_data TEXT DEFAULT -1," +
                    "_text_color INTEGER DEFAULT -1," +
                    "_pattern_color INTEGER DEFAULT -1," +
                    "_icons_color INTEGER DEFAULT -1," +
                    "_show_icon INTEGER DEFAULT 1" +
                    ")");

            saveTheme(db);
        }
        if(oldVersion <10) {
            // The apps table already had _crash from its original schema, so only global gains the
            // column here.
            db.execSQL("ALTER TABLE "+globalTable+" ADD COLUMN "+crashColumn+" INTEGER DEFAULT 0");
        }

    }

    /**
     * Returns the in-memory flag set by setEnabled; it is false until that is called.
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Reads the first row's value as text, giving null both for an empty table and for a stored
     * NULL.
     */
    public String getStringSetting(String key, String table) {
        Cursor cursor = database.query(table, new String[]{key}, null, null, null, null, null, null);
        String res = null;
        if (cursor.moveToFirst())
            res = cursor.getString(cursor.getColumnIndexOrThrow(key));
        cursor.close();
        return res;
    }

    /**
     * Null if called on an instance before getInstance has run, since getInstance is what assigns
     * it.
     */
    public SettingsStore getSettingsStore() {
        return settingsStore;
    }

    public AppDao getAppDao() {
        return appDao;
    }

}
