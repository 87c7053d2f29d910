/*
 * Tests the screen that lists one album's files, opened straight through VaultScreens.openAlbum.
 * The album holds b.jpg (type 0, 100 bytes), c.mp4 (type 1, 300 bytes) and a.mp3 (type 2, 200
 * bytes), saved in that order. The tests act through the screen's views and menu, then wait for
 * background work with waitFor. After that they read the list through names, the database and the
 * files on disk. sortBy and names work as a pair: one picks an order in the sort dialog, the other
 * reads the order the screen's files list now holds.
 */
package app.fragments;

import static app.fragments.VaultScreens.assertCount;
import static app.fragments.VaultScreens.idle;
import static app.fragments.VaultScreens.list;
import static app.fragments.VaultScreens.recycled;
import static app.fragments.VaultScreens.tap;
import static app.fragments.VaultScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.galberia.applocker.R;
import com.galberia.applocker.activities.TabbedActivity;
import com.nononsenseapps.filepicker.AbstractFilePickerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import app.dialogs.SecureImageSortDialog;
import app.vault.AddFilesDialog;
import media.MediaFileObject;

/** The files of one album, as the albums screen opens them. */
@RunWith(RobolectricTestRunner.class)
public class SecuredFilesFragmentTest {
    private TabbedActivity activity;
    private long album;
    private MediaFileObject photo;
    private MediaFileObject video;
    private MediaFileObject song;

    @Before
    public void setUp() {
        VaultScreens.reset();
        album = VaultScreens.album("Holiday");
        photo = VaultScreens.file(album, "b.jpg", 0, 100);
        video = VaultScreens.file(album, "c.mp4", 1, 300);
        song = VaultScreens.file(album, "a.mp3", 2, 200);
        activity = VaultScreens.openVault();
    }

    private static String names(SecuredFilesFragment screen) {
        StringBuilder names = new StringBuilder();
        // Reads the screen's own files list rather than the drawn rows, so rows not yet laid out
        // still count. The result is the comma-joined display names, empty for an empty album.
        for (int i = 0; i < screen.files.size(); i++) {
            names.append(i == 0 ? "" : ",").append(screen.getVaultFile(i).getDisplayName());
        }
        return names.toString();
    }

    private void sortBy(SecuredFilesFragment screen, int button) {
        shadowOf(activity).clickMenuItem(R.id.sort);
        idle();
        // The chosen button id decides the order, the positive button applies it, and the idle
        // lets the list redraw before names reads it.
        SecureImageSortDialog sort = (SecureImageSortDialog) activity.getSupportFragmentManager().findFragmentByTag("sort_dialog");
        AlertDialog dialog = (AlertDialog) sort.getDialog();
        dialog.findViewById(button).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void listsTheAlbum() {
        SecuredFilesFragment screen = VaultScreens.openAlbum(activity, "Holiday", album);
        assertCount(3, screen);
        // This is the same order the name_up_btn choice gives in sortOrders.
        assertEquals("c.mp4,b.jpg,a.mp3", names(screen));
    }

    @Test
    public void selectedFileMovesToTheTrash() {
        SecuredFilesFragment screen = VaultScreens.openAlbum(activity, "Holiday", album);
        // A long press on row 1, b.jpg in the listed order, selects it instead of opening the
        // viewer.
        tap(list(screen), 1, true);
        screen.getView().findViewById(R.id.action_delete).performClick();
        ((AlertDialog) VaultScreens.latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitFor(() -> recycled() == 1 && list(screen).getAdapter().getItemCount() == 2);
        assertEquals("c.mp4,a.mp3", names(screen));
        // The trashed file keeps its hidden copy on disk; only its row leaves the album.
        assertTrue(photo.getFile(VaultScreens.context()).exists());
    }

    @Test
    public void exportedFileGoesBackToItsPlace() {
        SecuredFilesFragment screen = VaultScreens.openAlbum(activity, "Holiday", album);
        tap(list(screen), 0, true);
        screen.getView().findViewById(R.id.action_export).performClick();
        VaultScreens.latestDialog().findViewById(R.id.btn_ok).performClick();

        // Row 0 is c.mp4. Export writes it back to its DCIM old path with its 300 bytes and
        // removes the vault copy.
        waitFor(() -> new File(video.getOldPath()).exists() && list(screen).getAdapter().getItemCount() == 2);
        assertFalse(video.getFile(VaultScreens.context()).exists());
        assertEquals(300, new File(video.getOldPath()).length());
    }

    @Test
    public void filesPickedWithTheAddButtonLandInTheAlbum() throws Exception {
        SecuredFilesFragment screen = VaultScreens.openAlbum(activity, "Holiday", album);
        screen.getView().findViewById(R.id.fab).performClick();
        idle();
        AddFilesDialog add = (AddFilesDialog) activity.getSupportFragmentManager().findFragmentByTag("fragment_edit_name");
        File picked = new File(Environment.getExternalStorageDirectory(), "Download/d.png");
        picked.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(picked)) {
            out.write(new byte[50]);
        }
        ArrayList<String> paths = new ArrayList<>();
        paths.add(Uri.fromFile(picked).toString());
        // The picker's result is handed straight to the dialog, as a list holding the picked
        // file's URI under EXTRA_PATHS.
        add.onActivityResult(7, Activity.RESULT_OK, new Intent().putStringArrayListExtra(AbstractFilePickerActivity.EXTRA_PATHS, paths));

        waitFor(() -> list(screen).getAdapter().getItemCount() == 4);
        assertEquals("d.png,c.mp4,b.jpg,a.mp3", names(screen));
        // Importing moves the file: the picked original is gone, and the album's first row, d.png
        // by name, has its vault copy.
        assertFalse(picked.exists());
        assertTrue(screen.getVaultFile(0).getFile(VaultScreens.context()).exists());
    }

    @Test
    public void gridCellOfAPhotoReusedForAFileShowsTheFileName() {
        VaultScreens.file(album, "notes.pdf", 4, 10);
        app.vault.VaultPreferences.getInstance(VaultScreens.context()).setGridViewEnabledSecureImage(true);
        SecuredFilesFragment screen = VaultScreens.openAlbum(activity, "Holiday", album);
        assertEquals("notes.pdf,c.mp4,b.jpg,a.mp3", names(screen));
        RecyclerView.Adapter adapter = list(screen).getAdapter();
        // A single holder of view type 1 is bound first to b.jpg at position 2, then to notes.pdf
        // at position 0. The checks then show the file name is visible in the duration view after
        // the rebind.
        RecyclerView.ViewHolder cell = adapter.createViewHolder(list(screen), 1);
        adapter.bindViewHolder(cell, 2);
        adapter.bindViewHolder(cell, 0);

        TextView name = cell.itemView.findViewById(R.id.duration);
        assertEquals(View.VISIBLE, name.getVisibility());
        assertEquals("notes.pdf", name.getText().toString());
    }

    /** Saving a stored file again, as a failed export does, keeps its row and answers its id. */
    @Test
    public void savingAStoredFileAgainAnswersItsId() {
        // saveFile on an object that already has an id returns that id, and the album still has
        // three rows, so no second row is inserted.
        assertEquals(photo.getId(), app.vault.VaultDatabase.getInstance(VaultScreens.context()).saveFile(photo));
        assertEquals(3, app.vault.VaultDatabase.getInstance(VaultScreens.context()).getFilesInFolder(album).size());
    }

    /** Each choice of the sort dialog, with created dates b 2000, c 1000, a 3000 and added in the order b, c, a. */
    @Test
    public void sortOrders() {
        photo.setFileCreatedDate(2000);
        video.setFileCreatedDate(1000);
        song.setFileCreatedDate(3000);
        // Saving again writes the new created dates into the stored rows.
        for (MediaFileObject file : new MediaFileObject[]{photo, video, song}) {
            app.vault.VaultDatabase.getInstance(VaultScreens.context()).saveFile(file);
        }
        SecuredFilesFragment screen = VaultScreens.openAlbum(activity, "Holiday", album);
        int[] buttons = {R.id.added_up_btn, R.id.added_down_btn, R.id.name_up_btn, R.id.name_down_btn, R.id.create_up_btn,
                R.id.create_down_btn, R.id.size_up_btn, R.id.size_down_btn, R.id.type_up_btn, R.id.type_down_btn};
        // Every up button puts the highest value first: added order b, c, a gives a, c, b; created
        // 3000, 2000, 1000 gives a, b, c; sizes 300, 200, 100 give c, a, b; types 2, 1, 0 give a,
        // c, b; names give c, b, a. Each down button gives the reverse.
        String[] orders = {"a.mp3,c.mp4,b.jpg", "b.jpg,c.mp4,a.mp3", "c.mp4,b.jpg,a.mp3", "a.mp3,b.jpg,c.mp4",
                "a.mp3,b.jpg,c.mp4", "c.mp4,b.jpg,a.mp3", "c.mp4,a.mp3,b.jpg", "b.jpg,a.mp3,c.mp4",
                "a.mp3,c.mp4,b.jpg", "b.jpg,c.mp4,a.mp3"};
        for (int i = 0; i < buttons.length; i++) {
            sortBy(screen, buttons[i]);
            assertEquals("sort " + i, orders[i], names(screen));
            // The stored sort index equals the button's position in buttons, from 0 for
            // added_up_btn to 9 for type_down_btn.
            assertEquals(i, app.vault.VaultPreferences.getInstance(VaultScreens.context()).getSortForImages());
        }
    }
}
