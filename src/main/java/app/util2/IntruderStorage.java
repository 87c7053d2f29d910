/*
 * Builds path strings for the app's private files directory and for an intruders subfolder beneath
 * it. Nothing here creates the folder.
 */
package app.util2;

import android.content.Context;

import java.io.File;

public class IntruderStorage {

    public static String getIntruderDirectory(Context context) {
        return getFilesDirectory(context) + File.separator + "intruders";
    }

    public static String getFilesDirectory(Context context) {
        return context.getFilesDir().getAbsolutePath();
    }
}
