package prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's small key-value settings outside the database: the number of intruder photos the
 * intruders list last showed (the new-intruder mark compares the folder with it) and the chosen
 * launcher icon.
 */
public class AppPrefs {
    public static final String PREFS_NAME = "app_prefs";
    public static final String KEY_INTRUDER_COUNT = "intruder_count";
    public static final String KEY_CURRENT_ICON_ID = "current_icon_id";

    private final SharedPreferences preferences;

    private AppPrefs(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static AppPrefs getInstance(Context context) {
        return new AppPrefs(context);
    }

    public int getIntruderCount() {
        return preferences.getInt(KEY_INTRUDER_COUNT, 0);
    }

    public void setIntruderCount(int count) {
        preferences.edit().putInt(KEY_INTRUDER_COUNT, count).apply();
    }

    public int getCurrentIconId() {
        return preferences.getInt(KEY_CURRENT_ICON_ID, 1);
    }

    public void setCurrentIconId(int iconId) {
        preferences.edit().putInt(KEY_CURRENT_ICON_ID, iconId).apply();
    }
}
