package app.vault;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.format.Formatter;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;

import com.galberia.applocker.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import app.util.ToastUtil;
import fileio.FileCopier;
import mime.MimeTypes;

/**
 * The vault's file layer: moving, copying and deleting files (through the SD card's document tree
 * when plain file access is refused), the SD-card roots and their access grant, export paths, the
 * newest MediaStore row and opening a file in another app through the FileProvider.
 */
public class FileActions {

    /** Set by the progress dialog's cancel button. */
    public static boolean cancelRequested = false;

    private static final int SD_CARD_ACCESS_REQUEST = 42;
    private static final int EXPORT_FOLDER_REQUEST = 43;

    private static boolean sdCardUnavailable = false;

    public static boolean isSdCardUnavailable() {
        return sdCardUnavailable;
    }

    public static String formatFileSize(Context context, long size) {
        return Formatter.formatFileSize(context, size);
    }

    /** True when the vault's folder lies in the app's own private data folder. */
    public static boolean usesPrivateStorage(Activity activity) {
        return InternalStorage.getBaseFolder(activity).startsWith(activity.getFilesDir().getParent());
    }

    private static String getPrimaryRoot() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /** Roots of the removable cards, e.g. "/storage/1234-ABCD"; empty when none is mounted. */
    public static List<String> getSdCardPaths(Context context) {
        List<String> paths = new ArrayList<>();
        for (File dir : ContextCompat.getExternalFilesDirs(context, null)) {
            if (dir == null) {
                continue;
            }
            String path = dir.getAbsolutePath();
            int index = path.indexOf("/Android/data/");
            if (index <= 0) {
                continue;
            }
            String root = path.substring(0, index);
            if (!root.equals(getPrimaryRoot()) && !paths.contains(root)) {
                paths.add(root);
            }
        }
        return paths;
    }

    public static boolean isSdCardStorageEnabled(Context context) {
        return !getSdCardPaths(context).isEmpty();
    }

    public static String getSdCardBaseFolder(Context context) {
        List<String> paths = getSdCardPaths(context);
        return paths.isEmpty() ? InternalStorage.getBaseFolder(context) : paths.get(0);
    }

    public static boolean isOnSdCard(Context context, File file) {
        String path = file.getAbsolutePath();
        for (String root : getSdCardPaths(context)) {
            if (path.startsWith(root + File.separator)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isOnPrimaryStorage(Context context, File file) {
        return file.getAbsolutePath().startsWith(getPrimaryRoot());
    }

    /** Old rows may hold no path ("null") or the legacy "/sdcard" link. */
    public static String resolveExportPath(String path) {
        if (path == null) {
            return "null";
        }
        if (path.startsWith("/sdcard/")) {
            return getPrimaryRoot() + path.substring("/sdcard".length());
        }
        return path;
    }

    /**
     * The file path a document tree uri stands for, e.g. tree "1234-ABCD:DCIM" gives
     * "/storage/1234-ABCD/DCIM"; null when the uri is no tree uri.
     */
    public static String getPathFromTreeUri(Context context, Uri treeUri, boolean withoutTrailingSeparator) {
        String documentId;
        try {
            documentId = DocumentsContract.getTreeDocumentId(treeUri);
        } catch (Exception e) {
            return null;
        }
        String[] parts = documentId.split(":", 2);
        String root = null;
        if ("primary".equalsIgnoreCase(parts[0])) {
            root = getPrimaryRoot();
        } else {
            for (String path : getSdCardPaths(context)) {
                if (path.endsWith(File.separator + parts[0])) {
                    root = path;
                }
            }
            if (root == null) {
                root = "/storage/" + parts[0];
            }
        }
        String path = parts.length > 1 && !parts[1].isEmpty() ? root + File.separator + parts[1] : root;
        if (withoutTrailingSeparator) {
            while (path.length() > 1 && path.endsWith(File.separator)) {
                path = path.substring(0, path.length() - 1);
            }
        } else if (!path.endsWith(File.separator)) {
            path = path + File.separator;
        }
        return path;
    }

    /** The document of a file under the granted SD-card tree, made (with its folders) when create. */
    private static DocumentFile getDocumentFile(Context context, File file, boolean create) {
        String treeUri = VaultPreferences.getInstance(context).getSdCardUri();
        if (treeUri == null) {
            return null;
        }
        String root = getPathFromTreeUri(context, Uri.parse(treeUri), true);
        String path = file.getAbsolutePath();
        if (root == null || !path.startsWith(root + File.separator)) {
            return null;
        }
        DocumentFile document = DocumentFile.fromTreeUri(context, Uri.parse(treeUri));
        String[] names = path.substring(root.length() + 1).split(File.separator);
        for (int i = 0; i < names.length && document != null; i++) {
            DocumentFile next = document.findFile(names[i]);
            if (next == null && create) {
                next = i == names.length - 1
                        ? document.createFile(MimeTypes.getMimeType(names[i]), names[i])
                        : document.createDirectory(names[i]);
            }
            document = next;
        }
        return document;
    }

    private static boolean copyFile(Context context, File source, File target) {
        try {
            FileCopier.copy(source, target);
            return true;
        } catch (IOException e) {
            DocumentFile document = getDocumentFile(context, target, true);
            if (document == null) {
                return false;
            }
            try (InputStream in = new java.io.FileInputStream(source);
                 OutputStream out = context.getContentResolver().openOutputStream(document.getUri())) {
                FileCopier.copy(in, out);
                return true;
            } catch (Exception e1) {
                e1.printStackTrace();
                return false;
            }
        }
    }

    /**
     * Moves a file, by renaming or else by copying; a copy whose source cannot be removed (an SD
     * card without write access) still counts as moved.
     */
    public static boolean moveFile(Context context, File source, File target) {
        if (!source.exists()) {
            return false;
        }
        File parent = target.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        if (source.renameTo(target)) {
            return true;
        }
        if (!copyFile(context, source, target)) {
            return false;
        }
        deleteFile(context, source);
        return true;
    }

    public static boolean deleteFile(Context context, File file) {
        if (file == null || !file.exists()) {
            return true;
        }
        if (file.delete()) {
            return true;
        }
        DocumentFile document = getDocumentFile(context, file, false);
        return document != null && document.delete();
    }

    /** Moves a vault file back to where it came from. */
    public static boolean restoreFile(Context context, File vaultFile, File original) {
        return moveFile(context, vaultFile, original);
    }

    /** Copies a file into the hidden folder under its own name with the given extension. */
    public static boolean copyToHiddenFolder(Activity activity, File source, String extension) {
        String name = source.getName();
        int dot = name.lastIndexOf('.');
        File target = new File(MediaStoreHelper.getHiddenFolderPath(activity), (dot > 0 ? name.substring(0, dot) : name) + extension);
        if (target.getAbsolutePath().equals(source.getAbsolutePath())) {
            return source.exists();
        }
        return copyFile(activity, source, target);
    }

    /** The newest image (type 0) or video (type 1) row added since the given time, or null. */
    public static Cursor queryMediaCursor(int type, Context context, long sinceMillis) {
        Uri uri = MediaStoreHelper.getMediaContentUri(type);
        if (uri == null) {
            return null;
        }
        Cursor cursor = context.getContentResolver().query(uri,
                new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA},
                MediaStore.MediaColumns.DATE_ADDED + ">=?", new String[]{String.valueOf(sinceMillis / 1000)},
                MediaStore.MediaColumns.DATE_ADDED + " DESC");
        if (cursor == null) {
            return null;
        }
        if (!cursor.moveToFirst()) {
            cursor.close();
            return null;
        }
        return cursor;
    }

    private static Intent viewIntent(Activity activity, File file, String extension) {
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, MimeTypes.getMimeType(extension));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    private static void startViewer(Activity activity, Intent intent) {
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            ToastUtil.show(activity, activity.getString(R.string.activity_not_found), Toast.LENGTH_LONG);
        }
    }

    public static void openFile(Activity activity, File file, String extension) {
        startViewer(activity, viewIntent(activity, file, extension));
    }

    public static void openWith(Activity activity, File file, String extension) {
        startViewer(activity, Intent.createChooser(viewIntent(activity, file, extension), null));
    }

    public static void requestSdCardAccess(Fragment fragment, int requestCode) {
        try {
            fragment.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), requestCode);
        } catch (ActivityNotFoundException e) {
            ToastUtil.show(fragment.getContext(), fragment.getString(R.string.activity_not_found), Toast.LENGTH_LONG);
        }
    }

    /** Asks again for the SD card's tree after files were copied off it. */
    public static void refreshSdCardAccess(Fragment fragment) {
        requestSdCardAccess(fragment, SD_CARD_ACCESS_REQUEST);
    }

    /** Keeps the picked tree when it is an SD card's root; false for any other pick. */
    public static boolean handleSdCardResult(Context context, Intent data) {
        if (data == null || data.getData() == null) {
            return false;
        }
        Uri treeUri = data.getData();
        String path = getPathFromTreeUri(context, treeUri, true);
        if (path == null || !getSdCardPaths(context).contains(path)) {
            return false;
        }
        context.getContentResolver().takePersistableUriPermission(treeUri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        VaultPreferences.getInstance(context).setSdCardUri(treeUri.toString());
        return true;
    }

    public static void requestExportFolder(Fragment fragment) {
        requestSdCardAccess(fragment, EXPORT_FOLDER_REQUEST);
    }

    public static boolean handleExportFolderResult(Context context, Intent data) {
        return handleSdCardResult(context, data);
    }

    /** Removes a source left on the SD card, now that it can be written, and rescans its path. */
    public static void updateMediaIndex(Context context, File file) {
        deleteFile(context, file);
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
    }
}
