package app.intruder;

import android.content.Context;

import java.io.File;

import app.util2.IntruderStorage;
import prefs.AppPrefs;

/**
 * Knows whether intruder photos were taken since the intruders list was last seen: the number of
 * photos in the intruder folder is compared with the count AppPrefs stored when the list was shown.
 */
public class IntruderStore {
    private final AppPrefs preferences;

    private IntruderStore(Context context) {
        preferences = AppPrefs.getInstance(context);
    }

    public static IntruderStore getInstance(Context context) {
        return new IntruderStore(context);
    }

    public boolean hasNewIntruders(Context context) {
        File[] files = new File(IntruderStorage.getIntruderDirectory(context)).listFiles();
        int count = files == null ? 0 : files.length;
        return count > preferences.getIntruderCount();
    }
}
