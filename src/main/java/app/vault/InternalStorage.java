package app.vault;

import android.content.Context;
import android.os.Environment;

/**
 * Where the vault keeps its hidden folder on the device's own storage: the primary shared storage
 * root (the vault opens only after all-files access is granted).
 */
public class InternalStorage {

    public static String getBaseFolder(Context context) {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }
}
