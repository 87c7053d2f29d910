/*
 * Drives the vault screens under Robolectric to add files to an album through the add dialog's
 * entries: gallery images, a picked file, picked audio, a camera photo and gallery video. A fake
 * content provider registered under the MediaStore authority plays the device's media index.
 * Source files are written to external storage so the app can move them. Most tests open the
 * vault, tap the add button, follow one path to the album chooser, then check the vault database
 * for the new rows and check that the originals and their index rows are gone. Other tests cover a
 * camera that saved nothing, a picked file that vanished, select-all before images load, the video
 * length label and unique hidden names.
 */
package app.fragments;

import static app.fragments.VaultScreens.context;
import static app.fragments.VaultScreens.idle;
import static app.fragments.VaultScreens.latestDialog;
import static app.fragments.VaultScreens.list;
import static app.fragments.VaultScreens.tap;
import static app.fragments.VaultScreens.top;
import static app.fragments.VaultScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.galberia.applocker.R;
import com.galberia.applocker.activities.TabbedActivity;
import com.galberia.applocker.vault.nonsenseCustomization.FilePickerActivity;
import com.nononsenseapps.filepicker.AbstractFilePickerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import app.vault.AddFilesDialog;
import app.vault.MediaStoreHelper;
import app.vault.VaultDatabase;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;
import media.MediaFileObject;

/** Adding files to an album from the albums screen's add button. */
@RunWith(RobolectricTestRunner.class)
public class AlbumImagesFragmentTest {

    /** The device's media index: one table per kind (images, video, audio), as the app queries it. */
    public static class FakeMediaStore extends ContentProvider {
        /**
         * In-memory database (create with a null path), so each provider instance starts empty.
         */
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            // The three tables share one schema holding every column the tests write or the app
            // queries.
            for (String table : new String[]{"images", "video", "audio"}) {
                db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT,"
                        + " bucket_id INTEGER, bucket_display_name TEXT, date_added INTEGER, date_modified INTEGER,"
                        + " datetaken INTEGER, duration INTEGER)");
            }
            return true;
        }

        private static String table(Uri uri) {
            return uri.getPathSegments().get(1);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Selection and order go straight to SQLite. The id at the end of a row uri is not
            // used, so a query on a row uri reads the whole table.
            return db.query(table(uri), projection, selection, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The new row id is appended to the uri, so the caller gets back a row uri such as
            // .../audio/media/1.
            return ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return db.delete(table(uri), selection, args);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return db.update(table(uri), values, selection, args);
        }

        @Override
        public String getType(Uri uri) {
            // No MIME type is reported for any uri.
            return null;
        }
    }

    private TabbedActivity activity;
    private VaultDatabase db;
    private long album;

    @Before
    public void setUp() {
        VaultScreens.reset();
        // Registered under MediaStore.AUTHORITY, so every MediaStore uri the app resolves reaches
        // FakeMediaStore.
        Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);
        db = VaultDatabase.getInstance(context());
        // The only album, so it is the first entry that chooseAlbum clicks.
        album = VaultScreens.album("Holiday");
    }

    private static File makeFile(File dir, String name) {
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // 123 bytes of zeros: the content does not matter, only that a non-empty file exists
            // to be moved.
            out.write(new byte[123]);
        } catch (IOException e) {
            // Any write failure fails the test at once.
            throw new AssertionError(e);
        }
        return file;
    }

    /** A camera photo the gallery knows. */
    private static File galleryImage(String name) {
        // Bucket 77 named Camera groups every gallery photo into one folder, which the import
        // screen lists as one entry.
        File file = makeFile(new File(Environment.getExternalStorageDirectory(), "DCIM/Camera"), name);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put("bucket_id", 77);
        values.put("bucket_display_name", "Camera");
        values.put(MediaStore.MediaColumns.DATE_ADDED, 1600000000L);
        context().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        return file;
    }

    private static int galleryCount() {
        try (Cursor cursor = context().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                null, null, null, null)) {
            return cursor.getCount();
        }
    }

    /** The add button of the albums screen, then one entry of the add dialog. */
    private void add(int entry) {
        activity = VaultScreens.openVault();
        // The add button belongs to the fragment on top; idle then lets the add dialog appear
        // before it is looked up by its tag.
        top(activity).getView().findViewById(R.id.fab).performClick();
        idle();
        AddFilesDialog dialog = (AddFilesDialog) activity.getSupportFragmentManager().findFragmentByTag("fragment_edit_name");
        dialog.getDialog().findViewById(entry).performClick();
        idle();
    }

    /** Picks the album in the album chooser (the albums by name, then "create"). */
    private void chooseAlbum() {
        ((AlertDialog) latestDialog()).getListView().performItemClick(null, 0, 0);
        idle();
    }

    /**
     * Collects every view of the given type in a depth-first walk, each parent before its
     * children; the caller's list is filled and returned.
     */
    private static <T extends View> List<T> views(View root, Class<T> type, List<T> found) {
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                views(((ViewGroup) root).getChildAt(i), type, found);
            }
        }
        return found;
    }

    @Test
    public void twoGalleryImagesGoIntoTheAlbum() {
        File first = galleryImage("a.jpg");
        File second = galleryImage("b.jpg");
        add(R.id.add_images);

        ImportAlbumFragment folders = (ImportAlbumFragment) top(activity);
        // Both photos share bucket 77, so the folder list has exactly one entry.
        assertEquals(1, list(folders).getAdapter().getItemCount());
        tap(list(folders), 0, false);
        AlbumImagesFragment images = (AlbumImagesFragment) top(activity);
        // The images load in the background, so the test polls until the adapter holds both.
        waitFor(() -> list(images).getAdapter() != null && list(images).getAdapter().getItemCount() == 2);
        // Selects every image before the import button is pressed.
        shadowOf(activity).clickMenuItem(R.id.select_unselect);
        images.getView().findViewById(R.id.btn_import).performClick();
        chooseAlbum();

        // Waits both for the two rows and for the return to the albums screen, so the import has
        // finished.
        waitFor(() -> db.getFilesInFolder(album).size() == 2 && top(activity) instanceof VaultAlbumsFragment);
        List<MediaFileObject> files = db.getFilesInFolder(album);
        for (MediaFileObject file : files) {
            assertTrue(file.getFile(context()).exists());
            // The test expects type 0 for a gallery image.
            assertEquals(0, file.getType());
        }
        // Two files imported together must still get different hidden names.
        assertNotEquals(files.get(0).getName(), files.get(1).getName());
        // The originals leave external storage, and their rows leave the fake index, so the image
        // table ends up with zero rows.
        assertFalse(first.exists());
        assertFalse(second.exists());
        assertEquals(0, galleryCount());
    }

    @Test
    public void fileFromThePickerGoesIntoTheAlbum() {
        File notes = makeFile(Environment.getExternalStorageDirectory(), "notes.pdf");
        add(R.id.add_file);

        // The add entry starts the file picker for a result; the test builds that picker itself
        // from the same intent.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FilePickerActivity.class.getName(), request.intent.getComponent().getClassName());
        FilePickerActivity picker = Robolectric.buildActivity(FilePickerActivity.class, request.intent).setup().get();
        View root = picker.findViewById(android.R.id.content);
        ListView entries = views(root, ListView.class, new ArrayList<>()).get(0);
        for (int i = 0; i < entries.getCount(); i++) {
            // Entries are compared as strings with the file name, and a match is clicked to select
            // notes.pdf.
            if ("notes.pdf".equals(entries.getItemAtPosition(i))) {
                entries.performItemClick(null, i, i);
            }
        }
        for (Button button : views(root, Button.class, new ArrayList<>())) {
            // The confirm button is found by its label, the platform's OK string.
            if (button.getText().toString().equals(picker.getString(android.R.string.ok))) {
                button.performClick();
            }
        }
        Intent result = shadowOf(picker).getResultIntent();
        // The picker's result intent is handed back to the vault as the activity result.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, result);
        idle();
        chooseAlbum();

        waitFor(() -> db.getFilesInFolder(album).size() == 1);
        MediaFileObject file = db.getFilesInFolder(album).get(0);
        assertEquals("notes.pdf", file.getDisplayName());
        // The test expects type 4 for a PDF picked as a file.
        assertEquals(4, file.getType());
        assertTrue(file.getFile(context()).exists());
        assertFalse(notes.exists());
    }

    @Test
    public void pickedAudioGoesIntoTheAlbum() {
        File song = makeFile(new File(Environment.getExternalStorageDirectory(), "Music"), "song.mp3");
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, song.getAbsolutePath());
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, "song.mp3");
        // The returned row uri is what the pick result carries back as its data.
        Uri row = context().getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        add(R.id.add_audios);

        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // Audio is chosen through ACTION_PICK and not through the file picker.
        assertEquals(Intent.ACTION_PICK, request.intent.getAction());
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(row));
        idle();
        chooseAlbum();

        MediaFileObject file = db.getFilesInFolder(album).get(0);
        assertEquals("song.mp3", file.getDisplayName());
        assertEquals(2, file.getType());
        assertTrue(file.getFile(context()).exists());
        assertFalse(song.exists());
        // The fake query ignores the row id, so zero rows means the audio table is empty: the
        // song's index row was deleted.
        try (Cursor cursor = context().getContentResolver().query(row, null, null, null, null)) {
            assertEquals(0, cursor.getCount());
        }
    }

    @Test
    public void cameraPhotoGoesIntoTheAlbum() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        add(R.id.take_image);

        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.getAction());
        // The output uri in the camera intent says where the photo must be written.
        Uri output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // the camera writes where the FileProvider uri points: content://<provider>/external/<path>
        assertEquals(context().getPackageName() + ".provider", output.getAuthority());
        // The test acts as the camera and writes 50 bytes to the path that follows /external/,
        // resolved against external storage.
        try (OutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory(),
                output.getPath().substring("/external/".length())))) {
            out.write(new byte[50]);
        }
        // An empty result intent: the photo is read from the output uri and not from the result.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent());
        idle();
        chooseAlbum();

        waitFor(() -> db.getFilesInFolder(album).size() == 1);
        MediaFileObject file = db.getFilesInFolder(album).get(0);
        assertEquals(0, file.getType());
        assertEquals(".jpg", file.getExtension());
        // The hidden file keeps exactly the 50 bytes written, so the whole photo arrived.
        assertEquals(50, file.getFile(context()).length());
        // The old path must name a folder containing AppLock.
        assertTrue(file.getOldPath().contains("AppLock"));
    }

    @Test
    public void cameraThatSavedNothingEndsTheProgressWithAnError() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        add(R.id.take_image);

        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // Nothing was written at the output uri, so the import has no photo to read.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent());
        idle();
        chooseAlbum();

        // The failure must end with the error toast and a closed progress dialog, and no row may
        // be added.
        waitFor(() -> context().getString(R.string.error_while).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(latestDialog().isShowing());
        assertEquals(0, db.getFilesInFolder(album).size());
    }

    @Test
    public void pickedFileThatIsGoneIsSkipped() throws Exception {
        File gone = makeFile(Environment.getExternalStorageDirectory(), "gone.pdf");
        File notes = makeFile(Environment.getExternalStorageDirectory(), "notes.pdf");
        add(R.id.add_file);

        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        ArrayList<String> paths = new ArrayList<>();
        // Each path is passed as a file uri. gone.pdf is deleted after its uri is taken, so the
        // result names a file that no longer exists.
        paths.add(Uri.fromFile(gone).toString());
        paths.add(Uri.fromFile(notes).toString());
        assertTrue(gone.delete());
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(AbstractFilePickerActivity.EXTRA_PATHS, paths));
        idle();
        // the album is picked, and the import runs in the background
        ((AlertDialog) latestDialog()).getListView().performItemClick(null, 0, 0);

        // Polls up to 300 times at 10 ms each, about three seconds, until the background import
        // adds a row.
        for (int i = 0; i < 300 && db.getFilesInFolder(album).isEmpty(); i++) {
            Thread.sleep(10);
        }
        // Only the existing file is imported; the missing one is skipped and does not stop the
        // batch.
        assertEquals(1, db.getFilesInFolder(album).size());
        assertEquals("notes.pdf", db.getFilesInFolder(album).get(0).getDisplayName());
    }

    @Test
    public void selectAllBeforeTheImagesLoadWaitsForThem() {
        galleryImage("a.jpg");
        add(R.id.add_images);
        // the images load only when the test lets it
        TestScheduler io = new TestScheduler();
        // Installed after add, so the folder list loads as usual; only io work scheduled from here
        // on waits for triggerActions.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> io);
        try {
            tap(list(top(activity)), 0, false);
            AlbumImagesFragment images = (AlbumImagesFragment) top(activity);
            // Select-all is pressed while the list is still empty; the item must still appear once
            // loading is released.
            shadowOf(activity).clickMenuItem(R.id.select_unselect);
            io.triggerActions();
            waitFor(() -> list(images).getAdapter() != null && list(images).getAdapter().getItemCount() == 1);
        } finally {
            // Reset in finally, so the io hook does not leak into other tests even when an
            // assertion fails.
            RxJavaPlugins.reset();
        }
    }

    @Test
    public void videoLengthShowsTwoDigitSeconds() {
        File clip = makeFile(new File(Environment.getExternalStorageDirectory(), "DCIM/Camera"), "clip.mp4");
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, clip.getAbsolutePath());
        values.put("bucket_id", 77);
        values.put("bucket_display_name", "Camera");
        values.put(MediaStore.MediaColumns.DATE_ADDED, 1600000000L);
        // 65000 ms is 65 seconds, which must show as 1:05: one minute, with the remaining 5
        // seconds padded to two digits.
        values.put("duration", 65000L);
        context().getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        add(R.id.add_videos);
        tap(list(top(activity)), 0, false);
        AlbumImagesFragment videos = (AlbumImagesFragment) top(activity);
        waitFor(() -> list(videos).getAdapter() != null && list(videos).getAdapter().getItemCount() == 1);

        // A view holder is created and bound by hand, so the label can be read without a layout
        // pass.
        RecyclerView.ViewHolder holder = list(videos).getAdapter().createViewHolder(list(videos), 0);
        list(videos).getAdapter().bindViewHolder(holder, 0);
        assertEquals("1:05", ((TextView) holder.itemView.findViewById(R.id.duration)).getText().toString());
    }

    /** A stamp already used as a hidden file's name is never handed out again. */
    @Test
    public void hiddenNamesAreUnique() throws Exception {
        MediaFileObject used = VaultScreens.file(album, "a.jpg", 0, 10);
        // A name made from the current time in milliseconds, so a stamp made just after could
        // easily equal it.
        used.setName("" + System.currentTimeMillis());
        db.saveFile(used);
        AtomicLong stamp = new AtomicLong();
        // Runs on its own thread; the test waits until that thread has ended before reading the
        // stamp.
        Thread thread = new Thread(() -> stamp.set(MediaStoreHelper.generateUniqueTimestamp(context())));
        thread.start();
        waitFor(() -> !thread.isAlive());
        assertNotEquals(used.getName(), "" + stamp.get());
    }
}
