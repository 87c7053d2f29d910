package app.intruder;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

import app.util2.IntruderStorage;

/**
 * Knows whether intruder photos were taken since the intruders list was last seen: the number of
 * photos in the intruder folder is compared with the count stored when the list was shown.
 */
public class IntruderStore {
    public static final String PREFS_NAME = "app_prefs";
    public static final String KEY_INTRUDER_COUNT = "intruder_count";

    private final SharedPreferences preferences;

    private IntruderStore(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static IntruderStore getInstance(Context context) {
        return new IntruderStore(context);
    }

    public boolean hasNewIntruders(Context context) {
        File[] files = new File(IntruderStorage.getIntruderDirectory(context)).listFiles();
        int count = files == null ? 0 : files.length;
        return count > preferences.getInt(KEY_INTRUDER_COUNT, 0);
    }
}
