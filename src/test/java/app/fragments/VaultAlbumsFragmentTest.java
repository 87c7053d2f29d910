/*
 * Tests the albums screen the vault opens on, which starts with two albums, My images and My
 * videos, before a test adds any. Each test opens the vault through VaultScreens, then works
 * through menu items, the long-press options dialog and text input dialogs. It checks results both
 * in the database and in the labels the list draws. Renames, deletes and exports each go through
 * dialogs that the helpers reach with latestDialog, so helper calls must follow the order in which
 * the dialogs appear.
 */
package app.fragments;

import static app.fragments.VaultScreens.context;
import static app.fragments.VaultScreens.idle;
import static app.fragments.VaultScreens.latestDialog;
import static app.fragments.VaultScreens.list;
import static app.fragments.VaultScreens.tap;
import static app.fragments.VaultScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.galberia.applocker.R;
import com.galberia.applocker.activities.TabbedActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import app.dialogs.AlbumSortDialog;
import app.dialogs.ExportDialog;
import app.vault.VaultDatabase;
import media.MediaFileObject;

/** The vault's albums, opened from the app list's vault button. */
@RunWith(RobolectricTestRunner.class)
public class VaultAlbumsFragmentTest {
    private TabbedActivity activity;
    private VaultAlbumsFragment screen;
    private VaultDatabase db;

    @Before
    public void setUp() {
        VaultScreens.reset();
        db = VaultDatabase.getInstance(context());
    }

    private void open() {
        activity = VaultScreens.openVault();
        screen = (VaultAlbumsFragment) VaultScreens.top(activity);
    }

    /** The album names as the list shows them. */
    private String names() {
        RecyclerView albums = list(screen);
        // A 4000-pixel-high layout gives every row a view holder. findViewHolderForAdapterPosition
        // answers null for rows not laid out, and the loop would then throw.
        albums.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        albums.layout(0, 0, 1080, 4000);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < albums.getAdapter().getItemCount(); i++) {
            View row = albums.findViewHolderForAdapterPosition(i).itemView;
            names.append(i == 0 ? "" : ",").append(((TextView) row.findViewById(R.id.label)).getText());
        }
        return names.toString();
    }

    private static EditText findEditText(View view) {
        // Searches the view tree depth-first. The first EditText found wins, and null comes back
        // when there is none.
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void typeName(String name) {
        AlertDialog dialog = (AlertDialog) latestDialog();
        // The name field is found inside the dialog's window rather than by id, and the positive
        // button then submits it.
        findEditText(dialog.getWindow().getDecorView()).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Long press on the row, then the given entry of the options (0 rename, 1 delete, 2 export). */
    private void option(int row, int which) {
        tap(list(screen), row, true);
        ((AlertDialog) latestDialog()).getListView().performItemClick(null, which, which);
        idle();
    }

    private void sortBy(int button) {
        shadowOf(activity).clickMenuItem(R.id.sort);
        idle();
        // The albums screen shows its own sort dialog under this tag, apart from the one the album
        // files screen uses.
        AlbumSortDialog sort = (AlbumSortDialog) activity.getSupportFragmentManager().findFragmentByTag("sortDialogForAlbums");
        AlertDialog dialog = (AlertDialog) sort.getDialog();
        dialog.findViewById(button).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void createRenameAndDeleteAlbums() {
        open();
        assertEquals("My images,My videos", names());

        shadowOf(activity).clickMenuItem(R.id.create_folder);
        idle();
        typeName("Trips");
        assertTrue(db.folderExists("Trips"));
        // Trips lists after the two starting albums.
        assertEquals("My images,My videos,Trips", names());

        // Row 2 is Trips. Option 0 renames it, and afterwards the old name no longer exists.
        option(2, 0);
        typeName("Holiday");
        assertTrue(db.folderExists("Holiday"));
        assertFalse(db.folderExists("Trips"));

        // Option 1 asks for confirmation before the album is removed.
        option(2, 1);
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(db.folderExists("Holiday"));
        assertEquals("My images,My videos", names());
    }

    @Test
    public void albumWithFilesDeletedForGoodLeavesNoRecord() {
        long album = VaultScreens.album("Holiday");
        VaultScreens.file(album, "b.jpg", 0, 100);
        open();

        // Holiday lists first by name, so row 0 is the new album.
        option(0, 1);
        AlertDialog dialog = (AlertDialog) latestDialog();
        // untick "move to the recycle bin"
        dialog.getListView().performItemClick(null, 0, 0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !db.folderExists("Holiday"));
        assertTrue(db.getFilesInFolder(album).isEmpty());
        // With the box unticked, the file is deleted outright: its row is gone and nothing enters
        // the trash.
        assertEquals(0, VaultScreens.recycled());
    }

    @Test
    public void exportMovesTheFilesOutAndRemovesTheirRows() {
        long album = VaultScreens.album("Holiday");
        MediaFileObject photo = VaultScreens.file(album, "b.jpg", 0, 100);
        MediaFileObject video = VaultScreens.file(album, "c.mp4", 1, 300);
        open();

        option(0, 2);
        // The export dialog is not yet shown when option returns, so the test polls for it.
        waitFor(() -> latestDialog() instanceof ExportDialog);
        latestDialog().findViewById(R.id.btn_ok).performClick();

        waitFor(() -> db.getFilesInFolder(album).isEmpty() && new File(video.getOldPath()).exists());
        assertEquals(100, new File(photo.getOldPath()).length());
        assertFalse(photo.getFile(context()).exists());
        assertFalse(video.getFile(context()).exists());
        // Export empties the album but keeps the album itself.
        assertTrue(db.folderExists("Holiday"));
    }

    @Test
    public void duplicateAlbumNameIsRefused() {
        open();
        shadowOf(activity).clickMenuItem(R.id.create_folder);
        idle();
        typeName("My images");
        assertEquals(context().getString(R.string.already_exists), ShadowToast.getTextOfLatestToast());
        // The refused name adds no folder; only the two starting albums exist.
        assertEquals(2, db.getAllFolders().size());
    }

    @Test
    public void albumWithFilesInTheTrashIsNotDeleted() {
        long album = VaultScreens.album("Holiday");
        db.moveFileToRecycleBin(VaultScreens.file(album, "b.jpg", 0, 100));
        open();

        option(0, 1);
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(db.folderExists("Holiday"));
        // deleteFolder itself answers false for an album whose file sits in the bin.
        assertFalse(db.deleteFolder(album));
        assertEquals("Holiday,My images,My videos", names());
    }

    /** Albums Alpha (2 files) and Zulu (1 file) made after the two first ones. */
    @Test
    public void sortOrders() {
        long alpha = VaultScreens.album("Alpha");
        long zulu = VaultScreens.album("Zulu");
        VaultScreens.file(alpha, "a.jpg", 0, 10);
        VaultScreens.file(alpha, "b.jpg", 0, 10);
        VaultScreens.file(zulu, "c.jpg", 0, 10);
        open();
        int[] buttons = {R.id.name_up_btn, R.id.name_down_btn, R.id.create_up_btn, R.id.create_down_btn,
                R.id.size_up_btn, R.id.size_down_btn};
        // Alpha holds two files, Zulu one and the starting albums none, and the albums were made
        // in the order My images, My videos, Alpha, Zulu. So create_up_btn lists the oldest first
        // and create_down_btn the newest first. size_up_btn puts the fullest album first, with the
        // two empty ones in creation order, and size_down_btn is the exact reverse.
        String[] orders = {"Alpha,My images,My videos,Zulu", "Zulu,My videos,My images,Alpha",
                "My images,My videos,Alpha,Zulu", "Zulu,Alpha,My videos,My images",
                "Alpha,Zulu,My images,My videos", "My videos,My images,Zulu,Alpha"};
        for (int i = 0; i < buttons.length; i++) {
            sortBy(buttons[i]);
            assertEquals("sort " + i, orders[i], names());
        }
    }
}
