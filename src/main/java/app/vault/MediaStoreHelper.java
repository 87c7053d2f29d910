/*
 * Static helpers that move media files between the vault's storage and public folders and keep the
 * Android media store in step. An integer media type selects folders and tables: 0 means images, 1
 * video, 2 audio, and 4 means Documents, which has no media-store URI and so gets no record insert
 * or delete. exportFile resolves a target path, moves the file with FileActions, updates
 * VaultDatabase and then registers the file in the media store. getBuckets and getMediaItems read
 * albums and their items back from the store. Other members handle folder paths, free-space
 * checks, name checks, unique timestamps and small UI effects.
 */
package app.vault;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.ImageColumns;
import android.provider.MediaStore.MediaColumns;
import android.provider.MediaStore.Video.VideoColumns;
import android.view.View;

import com.galberia.applocker.vault.ExportLocation;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import media.MediaFileObject;

public class MediaStoreHelper {

    public static String lastPath;

    /**
     * Throws IllegalStateException only when the file is outside the allowed storage and the
     * hidden folder also lacks space. Otherwise it returns FileActions.moveFile's result for
     * hidden folder + "/" + filename.
     */
    public static boolean moveToHiddenFolder(final Context context, final File file, final String filename) {
        if (!isInAllowedStorage(context, file) && !hasEnoughSpace(getHiddenFolderPath(context), file.length())) {
            throw new IllegalStateException();
        }
        return FileActions.moveFile(context, file, new File(getHiddenFolderPath(context) + "/" + filename));
    }

    /**
     * Repeat count 1 with REVERSE plays the 60 ms shrink to 96% and then plays it backward, so the
     * press lasts about 120 ms in total.
     */
    public static void animatePress(View button) {
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(button,
                PropertyValuesHolder.ofFloat(View.SCALE_X, 0.96f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 0.96f));
        animator.setRepeatCount(1);
        animator.setRepeatMode(ValueAnimator.REVERSE);
        animator.setDuration(60);
        animator.start();
    }

    /**
     * Posts the toast to the UI thread so that background work can call this.
     */
    public static void showToast(final Activity activity, final String message, final android.view.View button) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                app.util.ToastUtil.show(activity, message, android.widget.Toast.LENGTH_SHORT);
            }
        });
    }


    public static void deleteMediaRecord(int type, long id, Context context) {
        // Type 4 has no media-store table, since getMediaContentUri returns null for it, so there
        // is no record to delete.
        if (type == 4) {
            return;
        }
        try {
            // Deletes by row id. Failures are only logged, so a missing record or denied access
            // does not stop the caller.
            context.getContentResolver().delete(getMediaContentUri(type), MediaColumns._ID + "=?", new String[]{Long.toString(id)});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With SD-card storage disabled, every file counts as allowed. Otherwise a file is allowed
     * only if its absolute path contains the primary external storage path.
     */
    private static boolean isInAllowedStorage(Context context, File file) {
        if (!FileActions.isSdCardStorageEnabled(context)) {
            return true;
        }
        return file.getAbsolutePath().contains(Environment.getExternalStorageDirectory().getAbsolutePath());
    }

    public static void exportFile(ExportLocation location, Context context, MediaFileObject file) {
        // The stored original path is resolved first, then the vault copy is looked up. If the
        // vault copy does not exist, the method does nothing.
        file.setOldPath(FileActions.resolveExportPath(file.getOldPath()));
        File vaultFile = file.getFile(context);
        if (vaultFile.exists()) {
            // The string "null", not a null reference, marks a missing original path. It is
            // replaced by a DCIM path ending in name.jpg, which is used as is for
            // ORIGINAL_LOCATION and gives the file name for the vault-folder targets.
            if (file.getOldPath().equals("null")) {
                file.setOldPath(Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DCIM + "/name.jpg");
            }
            File target = new File(file.getOldPath());
            // Only the two vault-folder locations change the directory, and the name is kept. For
            // example, /sdcard/Pictures/a.jpg of type 0 exported to INTERNAL_VAULT_FOLDER goes to
            // a.jpg inside getAppFolder(0) under DCIM.
            if (location == ExportLocation.INTERNAL_VAULT_FOLDER) {
                target = new File(getAppFolder(file.getType()), target.getName());
            } else if (location == ExportLocation.SD_CARD_VAULT_FOLDER) {
                target = new File(getSdCardAppFolder(context, file.getType()), target.getName());
            }
            VaultDatabase db = VaultDatabase.getInstance(context);
            // If the move fails, the file stays in the vault and its database row is saved again.
            // On success the row is deleted before the media record is written.
            if (!FileActions.moveFile(context, vaultFile, target)) {
                db.saveFile(file);
                return;
            }
            db.deleteFile(file);
            // The media record and the scan are for the place the file went to.
            file.setOldPath(target.getPath());
            // Type 4 is stored under Documents and has no media-store table to insert into.
            if (file.getType() != 4) {
                insertMediaRecord(context, file, location);
            }
        }
    }

    /**
     * Audio (type 2) goes to the media scanner by broadcast instead of a direct insert. Images and
     * videos get a row with a date and a data path, plus a duration for video or a JPEG MIME type
     * for images.
     */
    private static void insertMediaRecord(Context context, MediaFileObject file, ExportLocation location) {
        int type = file.getType();
        if (type == 2) {
            context.sendBroadcast(new android.content.Intent(
                    android.content.Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, android.net.Uri.parse("file://" + file.getOldPath())));
            return;
        }
        ContentValues values = new ContentValues();

        long date = file.getDateTaken();
        // A date taken of 0 or less, meaning unknown, is replaced by the current time.
        values.put(MediaColumns.DATE_TAKEN, date > 0 ? date : System.currentTimeMillis());
        if (location == ExportLocation.ORIGINAL_LOCATION) {
            values.put(MediaColumns.DATA, file.getOldPath());
        } else {
            String name = new File(file.getOldPath()).getName();
            values.put(MediaColumns.DATA, (location == ExportLocation.INTERNAL_VAULT_FOLDER ? new File(getAppFolder(type), name) : new File(getSdCardAppFolder(context, type), name)).getPath());
        }
        if (type == 1) {
            values.put(VideoColumns.DURATION, file.getDuration());
        }
        if (type == 0) {
            values.put(ImageColumns.MIME_TYPE, "image/jpeg");
        }
        // Only IllegalArgumentException is caught; other failures from the resolver reach the
        // caller.
        try {
            context.getContentResolver().insert(getMediaContentUri(type), values);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rows are sorted with the newest added first, so the first row seen for each bucket is its
     * newest item and becomes the album cover. For example, rows from buckets A, B, A give two
     * entries, and A's cover comes from the first row. Each new bucket runs one more query to
     * count its items.
     */
    public static ArrayList<media.MediaRef> getBuckets(int mediaType, Context context) {
        ArrayList<media.MediaRef> mediaRefList = new ArrayList<>();
        List<Long> bucketIds = new ArrayList<>();

        String[] projection = {
                "bucket_id",
                "bucket_display_name",
                "_id",
        };

        Uri uri = getMediaContentUri(mediaType);

        try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, MediaColumns.DATE_ADDED + " DESC")) {
            // A null cursor gives an empty list rather than an exception.
            if (cursor == null) return mediaRefList;
            int bucketIdColumn = cursor.getColumnIndexOrThrow("bucket_id");
            int displayNameColumn = cursor.getColumnIndexOrThrow("bucket_display_name");
            int itemIdColumn = cursor.getColumnIndexOrThrow(MediaColumns._ID);
            while (cursor.moveToNext()) {
                long bucketId = cursor.getLong(bucketIdColumn);
                if (!bucketIds.contains(bucketId)) {
                    String bucketName = cursor.getString(displayNameColumn);
                    long itemId = cursor.getLong(itemIdColumn);
                    int itemCount = countItemsInBucket(context, uri, String.valueOf(bucketId));
                    Uri coverUri = ContentUris.withAppendedId(uri, itemId);

                    mediaRefList.add(new media.MediaRef(bucketId, mediaType, bucketName, itemCount, itemId, coverUri));
                    bucketIds.add(bucketId);
                }
            }
        }

        return mediaRefList;
    }

    /**
     * Counts the bucket's rows with a full query. The moveToFirst check makes a null or empty
     * cursor return 0.
     */
    static int countItemsInBucket(Context context, Uri contentUri, String bucketId) {
        try (Cursor cursor = context.getContentResolver().query(contentUri, null,
                "bucket_id=?", new String[]{bucketId}, null)) {
            return (cursor != null && cursor.moveToFirst()) ? cursor.getCount() : 0;
        }
    }

    private static String getBaseFolder(Context context, boolean canUseSdCard) {
        return !canUseSdCard ? InternalStorage.getBaseFolder(context) : FileActions.getSdCardBaseFolder(context);
    }

    /**
     * Types 0 and 1 share DCIM. Any type not listed, including 3, throws.
     */
    private static String getDirectoryForType(int type) {
        switch (type) {
            case 1:
            case 0:
                return Environment.DIRECTORY_DCIM;
            case 2:
                return Environment.DIRECTORY_MUSIC;
            case 4:
                return Environment.DIRECTORY_DOCUMENTS;
            default:
                throw new IllegalArgumentException("Wrong type provided " + type);
        }
    }

    /**
     * Returns the text from the last dot, dot included: "clip.mp4" gives ".mp4" and "a.tar.gz"
     * gives ".gz". With no dot, lastIndexOf gives -1 and substring(-1) throws, so the result is a
     * single space.
     */
    public static String getFileExtension(File file) {
        String filename = file.getName();
        int index = filename.lastIndexOf(".");
        String extension;
        try {
            extension = filename.substring(index);
        } catch (Exception e) {
            e.printStackTrace();
            extension = " ";
        }
        return extension;

    }

    /**
     * Always uses the internal base folder, since false is passed, and creates the nested
     * directories on first use.
     */
    public static String getHiddenFolderPath(Context context) {
        File hiddenDir = new File(getBaseFolder(context, false) + "/.vault_do_not_delete/.hiddenFolder");
        if (!hiddenDir.exists()) {
            hiddenDir.mkdirs();
        }
        return hiddenDir.getAbsolutePath();
    }

    public static ArrayList<MediaFileObject> getMediaItems(int mediaType, String bucketId, Context context) {
        ArrayList<MediaFileObject> mediaFileObjectArrayList = new ArrayList<>();

        String[] projection;
        // Only the video projection asks for DURATION. For other types durationIndex is -1, but it
        // is read only inside the type 1 branch.
        if (mediaType == 1) {
            projection = new String[]{
                    MediaColumns.DATA,
                    MediaColumns._ID,
                    MediaColumns.DATE_TAKEN,
                    MediaColumns.DATE_MODIFIED,
                    VideoColumns.DURATION};
        } else {
            projection = new String[]{
                    MediaColumns.DATA,
                    MediaColumns._ID,
                    MediaColumns.DATE_MODIFIED,
                    MediaColumns.DATE_TAKEN};
        }

        Uri uri = getMediaContentUri(mediaType);

        String selection = MediaStore.Images.ImageColumns.BUCKET_ID +
                "=?";

        String[] selectionArgs = new String[]{
                bucketId
        };

        Cursor cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, MediaColumns.DATE_ADDED + " DESC");
        if (cursor == null) return mediaFileObjectArrayList;

        int columnDataIndex = cursor.getColumnIndex(MediaColumns.DATA);
        int columnIdIndex = cursor.getColumnIndex(MediaColumns._ID);
        int dateTakenIndex = cursor.getColumnIndex(MediaColumns.DATE_TAKEN);
        int durationIndex = cursor.getColumnIndex(VideoColumns.DURATION);
        int dateModifiedIndex = cursor.getColumnIndex(MediaColumns.DATE_MODIFIED);

        while (cursor.moveToNext()) {
            long id = cursor.getLong(columnIdIndex);
            String path = cursor.getString(columnDataIndex);
            // The media store keeps DATE_TAKEN in milliseconds and DATE_MODIFIED in seconds; both
            // are stored as read, without conversion.
            long dateTaken = cursor.getLong(dateTakenIndex);
            long dateModified = cursor.getLong(dateModifiedIndex);
            MediaFileObject mediaFileObject;
            if (mediaType == 1) {
                long duration = cursor.getLong(durationIndex);
                Uri uriVideo = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);
                mediaFileObject = new MediaFileObject(id, mediaType, path, uriVideo);
                mediaFileObject.setDuration(duration);
            } else {
                Uri uriImage = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
                mediaFileObject = new MediaFileObject(id, mediaType, path, uriImage);
            }
            // The media-store path is kept as the old path so that a later export can return the
            // file there.
            mediaFileObject.setOldPath(path);
            mediaFileObject.setDateModified(dateModified);
            mediaFileObject.setDateTaken(dateTaken);
            mediaFileObjectArrayList.add(mediaFileObject);
        }
        cursor.close();
        return mediaFileObjectArrayList;
    }

    /**
     * Matches rows whose data path equals the given path exactly. With several matches, the newest
     * date taken wins. -1 means no match or a null cursor.
     */
    public static long getMediaId(int type, String path, Context context) {
        String[] projection = new String[]{
                MediaColumns._ID,
        };
        Uri uri = getMediaContentUri(type);
        String selection = MediaStore.Images.Media.DATA + "=?";
        String[] selectionArgs = new String[]{
                path
        };
        String sortOrder = MediaColumns.DATE_TAKEN + " DESC";

        Cursor cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
        if (cursor == null) return -1;

        long id = -1;
        if (cursor.moveToFirst()) {
            id = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID));
        }

        cursor.close();
        return id;
    }

    /**
     * For example, 2 gives "(2)".
     */
    public static String duplicateSuffix(int number) {
        return "(" + number + ")";
    }

    /**
     * Video (type 1) gets .mp4 and every other type gets .jpg. The name is a unique millisecond
     * timestamp inside the type's app folder, for example <timestamp>.mp4 under DCIM for video.
     */
    public static String createNewFilePath(int mediaType, Context context) {
        String suffix = mediaType == 1 ?
                ".mp4" :
                ".jpg";
        File galleryDir = getAppFolder(mediaType);
        return new File(galleryDir, generateUniqueTimestamp(context) + suffix).getPath();
    }

    /**
     * Reads the clock again and again until no vault file has a uuid equal to the timestamp
     * string. The loop spins until the millisecond changes.
     */
    public static long generateUniqueTimestamp(Context context) {
        // Get timestamp in mS.
        long timestamp = System.currentTimeMillis();

        VaultDatabase db = VaultDatabase.getInstance(context);

        // Confirm it's not already used (in rare cases it could be).
        while (db.hasFileWithUuid("" + timestamp)) {
            timestamp = System.currentTimeMillis();
        }

        return timestamp;
    }

    /**
     * Returns null for any other type, including 4, which is why exportFile and deleteMediaRecord
     * skip type 4.
     */
    static Uri getMediaContentUri(int type) {
        switch (type) {
            case 1:
                return MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            case 0:
                return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            case 2:
                return MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            default:
                return null;
        }
    }

    /**
     * Uses the type's public directory on primary storage and creates the folder if it is missing.
     * An unknown type throws from getDirectoryForType.
     */
    public static File getAppFolder(int type) {
        String dir = getDirectoryForType(type);
        File file = new File(Environment.getExternalStoragePublicDirectory(dir), "AppLock");
        if (!file.exists()) {
            file.mkdirs();
        }

        return file;
    }

    /**
     * Uses only the first SD-card root that FileActions reports and throws if there is none. For
     * type 2 the result is <root>/Music/AppLock.
     */
    public static File getSdCardAppFolder(Context context, int type) {
        List<String> all = FileActions.getSdCardPaths(context);
        if (all.isEmpty()) {
            throw new RuntimeException("No SD card connected!");
        }
        File path = new File(all.get(0), getDirectoryForType(type) + File.separator + "AppLock");
        path.mkdirs();
        return path;
    }

    /**
     * Returns the duration in milliseconds from the file's metadata. Any failure or missing value
     * gives 0, and the retriever is released in every case.
     */
    public static long getVideoDuration(File file) {
        long duration = 0;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getAbsolutePath());
            String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (time != null) {
                duration = Long.parseLong(time);
            }
        } catch (Exception e) {
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
            }
        }

        return duration;
    }

    /**
     * Tries File.getUsableSpace first and falls back to StatFs only if that throws. If both fail,
     * free space is -1, so the answer is false. The comparison is strict: with 100 bytes free, a
     * 100-byte file gives false.
     */
    public static boolean hasEnoughSpace(String dir, long fileSize) {
        long freeSpace;
        try {
            freeSpace = new File(dir).getUsableSpace();
        } catch (Exception e) {
            try {
                freeSpace = new StatFs(dir).getAvailableBytes();
            } catch (Exception e1) {
                e1.printStackTrace();
                freeSpace = -1;
            }
        }
        return freeSpace > fileSize;
    }

    /**
     * Rejects null, blank names and names containing any of \ / : * ? " < > |. The character check
     * runs on the untrimmed name, so leading and trailing spaces pass.
     */
    public static boolean isValidFileName(String fileName) {
        if (fileName == null) {
            return false;
        }
        String trimmed = fileName.trim();
        if (trimmed.isEmpty()) {
            return false;
        }
        final String illegalChars[] = {"\\", "/", ":", "*", "?", "\"", "<", ">", "|"};
        for (String illegal : illegalChars) {
            if (fileName.contains(illegal)) {
                return false;
            }
        }
        return true;
    }

}
