/*
 * Reports whether an SD card is present, mounted and writable by the app, as an SDCardStatus.
 * getSdCardStatus walks the card roots in order and answers from the first root that is mounted or
 * unmounted. getSdCardStatusForFile returns OK at once for files on primary storage; otherwise it
 * checks only the root that contains the file. Write access is judged by hasSafPermission, whose
 * test depends on the Android version.
 */
package app.vault;

import android.content.ContentResolver;
import android.content.Context;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import com.galberia.applocker.vault.SDCardStatus;

import java.io.File;
import java.util.List;

public class SdCardChecker {

    public static SDCardStatus getSdCardStatus(Context context) {
        List<String> roots = FileActions.getSdCardPaths(context);
        if (roots.isEmpty()) {
            return SDCardStatus.NOT_FOUND;
        }
        // Roots in any other state are skipped. If no root is mounted or unmounted, the result is
        // NOT_FOUND.
        for (String root : roots) {
            String state = androidx.core.os.EnvironmentCompat.getStorageState(new File(root));
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                if (hasSafPermission(context, root)) {
                    return SDCardStatus.OK;
                }
                return SDCardStatus.SAF_PERMISSION_REQUIRED;
            }
            if (Environment.MEDIA_UNMOUNTED.equals(state)) {
                return SDCardStatus.UNMOUNTED;
            }
        }
        return SDCardStatus.NOT_FOUND;
    }

    public static SDCardStatus getSdCardStatusForFile(Context context, File file) {
        String path = file.getAbsolutePath();
        if (FileActions.isOnPrimaryStorage(context, file)) {
            return SDCardStatus.OK;
        }
        if (FileActions.isSdCardUnavailable()) return SDCardStatus.NOT_FOUND;
        List<String> roots = FileActions.getSdCardPaths(context);
        if (roots.isEmpty()) {
            return SDCardStatus.NOT_FOUND;
        }
        for (String root : roots) {
            // Case-insensitive prefix match. A file under no known root ends as WRONG_CARD.
            if (path.toLowerCase().startsWith(root.toLowerCase())) {
                String state = androidx.core.os.EnvironmentCompat.getStorageState(new File(root));
                if (Environment.MEDIA_MOUNTED.equals(state)) {
                    // Here the file path, not the root, is checked, so the granted tree must be a
                    // prefix of the file's path.
                    if (hasSafPermission(context, path)) {
                        return SDCardStatus.OK;
                    }
                    return SDCardStatus.SAF_PERMISSION_REQUIRED;
                }
                if (Environment.MEDIA_UNMOUNTED.equals(state)) {
                    return SDCardStatus.UNMOUNTED;
                }
            }
        }
        return SDCardStatus.WRONG_CARD;
    }

    private static boolean hasSafPermission(Context context, String root) {
        // From Android 11 (R), the answer depends only on the all-files access grant, and the path
        // is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return Environment.isExternalStorageManager();
        }
        VaultPreferences vaultPrefs = VaultPreferences.getInstance(context);
        String sdCardUriString = vaultPrefs.getSdCardUri();
        // Below R, the saved tree URI must appear among the persisted URI permissions. Its
        // resolved path must also be at least two characters long and a case-insensitive prefix of
        // the given path; for example, a grant on /storage/ABCD covers /storage/ABCD/DCIM/x.jpg.
        if (!TextUtils.isEmpty(sdCardUriString)) {
            ContentResolver cr = context.getContentResolver();
            List<UriPermission> uriPermissionList = cr.getPersistedUriPermissions();
            for (UriPermission uriPermission : uriPermissionList) {
                if (sdCardUriString.equalsIgnoreCase(uriPermission.getUri().toString())) {
                    String pickedPath = FileActions.getPathFromTreeUri(context, Uri.parse(sdCardUriString), true);
                    if (pickedPath != null && pickedPath.length() >= 2 && root.toLowerCase().startsWith(pickedPath.toLowerCase()))
                        return true;
                }
            }
        }
        return false;
    }
}
