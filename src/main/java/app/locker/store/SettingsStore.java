/*
 * Reads and writes the app-lock settings kept in the "global" table through AppConfig, with one
 * setter or getter per column. loadSettings reads the first row of that table into a
 * LockPreferences object and adds a count of rows in the "apps" table. Each setter writes one
 * column by name; setPin, setPattern and setUserEmail also call setEnabled(true) on the store
 * after writing.
 */
package app.locker.store;

import android.database.Cursor;
import android.database.DatabaseUtils;

import model.LockPreferences;

public class SettingsStore {

    /**
     * Supplied by the caller; loadSettings queries its database field directly instead of going
     * through the setting helpers.
     */
    private AppConfig store;

    public SettingsStore(AppConfig store){
        this.store = store;
    }

    public void setTimeout(int timeout){
        store.setIntSetting(timeout,"_timeout","global");
    }

    /**
     * Writes 2 for all or 0 into _use_fingerprint. isFingerprintFull is true only for 2 and
     * isFingerprintPartial only for 1.
     */
    public void setFingerprintMode(boolean useAll){
        if(useAll){
            store.setIntSetting(2,"_use_fingerprint", "global");
        }else {

            store.setIntSetting(0,"_use_fingerprint", "global");
        }
    }

    /**
     * Writes the same _use_fingerprint column as setFingerprintMode, so whichever ran last decides
     * what isFingerprintFull, isFingerprintPartial and loadSettings read.
     */
    public void setUseFingerprint(boolean value){
        store.setBooleanSetting(value,"_use_fingerprint", "global");
    }

    public void setOnlyFingerprint(boolean value){
        store.setBooleanSetting(value,"_only_fingerprint", "global");
    }

    public void setWrongTries(int value){
        store.setIntSetting(value,"_wrong_tries", "global");
    }

    public String getUserEmail(){
        return store.getStringSetting("_user_email", "global");
    }

    public boolean isPro(){
        return store.getBooleanSetting("_is_pro","global");
    }

    public boolean isLockNotifications(){
        return store.getBooleanSetting("_lock_notifications","global");
    }

    public void setPattern(String value){
        store.setStringSetting(value,"_pattern", "global");
        // Called only after the pattern has been written.
        store.setEnabled(true);
    }
    public String getPattern(){
        return store.getStringSetting("_pattern","global");
    }

    public void setPin(String value){
        store.setStringSetting(value,"_pin", "global");
        store.setEnabled(true);
    }

    public String getPin(){
        return store.getStringSetting("_pin","global");
    }

    public void setPrimary(int value){
        store.setIntSetting(value,"_primary", "global");
    }

    public int getPrimary(){
        return store.getIntSetting("_primary","global");
    }

    public void setSecondary(int value){
        store.setIntSetting(value,"_secondary", "global");


    }

    public int getSecondary(){
        return store.getIntSetting("_secondary","global");


    }

    public int getTimeout(){
        return store.getIntSetting("_timeout","global");
    }

    public boolean isFingerprintFull(){
        // The mode is an integer code compared by exact value, not a boolean.
        return (store.getIntSetting("_use_fingerprint","global") ==2);
    }

    public boolean isFingerprintPartial(){
        return (store.getIntSetting("_use_fingerprint","global") ==1);
    }

    public boolean isOnlyFingerprint(){
        return store.getBooleanSetting("_only_fingerprint", "global");
    }

    public int getWrongTries(){
        return store.getIntSetting("_wrong_tries","global");
    }

    public void setAutoLockNewApps(boolean enabled){
        store.setBooleanSetting(enabled, "_auto_lock_new_apps", "global");
    }
    public void setCaptureIntruder(boolean enabled){
        store.setBooleanSetting(enabled, "_capture_intruder", "global");
    }
    public void setUserEmail(String email){
        store.setStringSetting(email, "_user_email", "global");
        store.setEnabled(true);
    }
    public void setCrash(boolean enabled){
        store.setBooleanSetting(enabled, "_crash" ,"global");
    }
    public void setHidePattern(boolean enabled){
        store.setBooleanSetting(enabled, "_hide_pattern", "global");
    }
    public void setIdOn(boolean enabled){
        store.setBooleanSetting(enabled, "_id_isOn", "global");
    }
    public void setPro(boolean enabled){
        store.setBooleanSetting(enabled, "_is_pro", "global");
    }
    public void setLockNotifications(boolean enabled){
        store.setBooleanSetting(enabled, "_lock_notifications", "global");
    }
    public void setShufflePinPad(boolean enabled){
        store.setBooleanSetting(enabled, "_shuffle_pin_pad", "global");
    }

    public LockPreferences loadSettings() {

        // No selection arguments, so every row and column of "global" is returned; only the first
        // row is used.
        Cursor cursor = store.database.query("global",null,null,null,null,null,null,null);
        LockPreferences settings;

        // An empty table gives null, which callers must handle.
        if (cursor.moveToFirst()) {
            settings = new LockPreferences();
            settings.setId(cursor.getInt(cursor.getColumnIndex("_id")));
            settings.setPin(cursor.getString(cursor.getColumnIndex("_pin")));
            settings.setPattern(cursor.getString(cursor.getColumnIndex("_pattern")));
            settings.setTimeout(cursor.getInt(cursor.getColumnIndex("_timeout")));
            settings.setPrimary(cursor.getInt(cursor.getColumnIndex("_primary")));
            settings.setSecondary(cursor.getInt(cursor.getColumnIndex("_secondary")));
            // Boolean settings are stored as integers; any value above 0 counts as true, so 2 also
            // reads as true.
            settings.setIdOn((cursor.getInt(cursor.getColumnIndex("_id_isOn"))) > 0);
            settings.setPro((cursor.getInt(cursor.getColumnIndex("_is_pro"))) > 0);
            // Copied as the raw integer so that the 0, 1 and 2 fingerprint modes stay distinct.
            settings.setUseFingerprint(cursor.getInt(cursor.getColumnIndex("_use_fingerprint")));
            settings.setOnlyFingerprint((cursor.getInt(cursor.getColumnIndex("_only_fingerprint"))) > 0);
            settings.setHidePattern((cursor.getInt(cursor.getColumnIndex("_hide_pattern"))) > 0);
            settings.setShufflePinPad((cursor.getInt(cursor.getColumnIndex("_shuffle_pin_pad"))) > 0);
            settings.setCaptureIntruder((cursor.getInt(cursor.getColumnIndex("_capture_intruder"))) > 0);
            settings.setWrongTries(cursor.getInt(cursor.getColumnIndex("_wrong_tries")));
            settings.setLockNotifications((cursor.getInt(cursor.getColumnIndex("_lock_notifications"))) > 0);
            settings.setAutoLockNewApps((cursor.getInt(cursor.getColumnIndex("_auto_lock_new_apps"))) > 0);
            settings.setUserEmail(cursor.getString(cursor.getColumnIndex("_user_email")));
            settings.setCrash((cursor.getInt(cursor.getColumnIndex("_crash"))) > 0 );
            // The locked-app count is the number of rows in "apps" at load time, not a stored
            // column.
            settings.setLockedAppCount((int) DatabaseUtils.queryNumEntries(store.database, "apps"));

        }else {
            settings = null;
        }

        // Closed on both paths before returning, including when the table is empty.
        cursor.close();

        return settings;
    }


}
