/*
 * Tests the recycle bin against an album of a.jpg, b.jpg and c.jpg. Files are put into the trash
 * straight through VaultDatabase before the vault opens. The screen tests reach the bin from the
 * vault's menu and act through long presses and confirm, which clicks an action and then the
 * positive button of the dialog it opens. Results are read three ways: the bin's list, the
 * database counts through recycled and liveFiles, and whether the hidden files still exist on
 * disk.
 */
package app.fragments;

import static app.fragments.VaultScreens.assertCount;
import static app.fragments.VaultScreens.context;
import static app.fragments.VaultScreens.idle;
import static app.fragments.VaultScreens.list;
import static app.fragments.VaultScreens.recycled;
import static app.fragments.VaultScreens.tap;
import static app.fragments.VaultScreens.top;
import static app.fragments.VaultScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.database.Cursor;

import androidx.appcompat.app.AlertDialog;

import com.galberia.applocker.R;
import com.galberia.applocker.activities.TabbedActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.vault.VaultDatabase;
import media.MediaFileObject;

/** The recycle bin, opened from the albums screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class TrashFragmentTest {
    private long album;
    private MediaFileObject older;
    private MediaFileObject newer;

    @Before
    public void setUp() {
        VaultScreens.reset();
        album = VaultScreens.album("Holiday");
        older = VaultScreens.file(album, "a.jpg", 0, 100);
        newer = VaultScreens.file(album, "b.jpg", 0, 200);
        VaultScreens.file(album, "c.jpg", 0, 300);
    }

    private static int liveFiles(long album) {
        // The cursor holds only the album's files outside the trash: with two of three recycled it
        // counts 1.
        Cursor cursor = VaultDatabase.getInstance(context()).getFilesCursorInFolder(album);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    private static void confirm(TrashFragment trash, int button) {
        trash.getView().findViewById(button).performClick();
        ((AlertDialog) VaultScreens.latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void listsRestoresAndDeletesForGood() {
        VaultDatabase.getInstance(context()).moveFileToRecycleBin(older);
        VaultDatabase.getInstance(context()).moveFileToRecycleBin(newer);
        TabbedActivity activity = VaultScreens.openVault();
        shadowOf(activity).clickMenuItem(R.id.trash);
        idle();
        TrashFragment trash = (TrashFragment) top(activity);
        assertCount(2, trash);
        // b.jpg was recycled last and lists first.
        assertEquals("b.jpg", trash.getItem(0).getDisplayName());

        tap(list(trash), 0, true);
        confirm(trash, R.id.action_restore);
        waitFor(() -> recycled() == 1 && list(trash).getAdapter().getItemCount() == 1);
        // b.jpg is back next to c.jpg, so the album has two live files again.
        assertEquals(2, liveFiles(album));

        tap(list(trash), 0, true);
        confirm(trash, R.id.action_delete_trash_items);
        waitFor(() -> recycled() == 0 && list(trash).getAdapter().getItemCount() == 0);
        // Deleting for good removes a.jpg's hidden file, while the restored b.jpg keeps its own.
        assertFalse(older.getFile(context()).exists());
        assertTrue(newer.getFile(context()).exists());
    }

    @Test
    public void photoOpensInTheViewerOverTheTrash() {
        VaultDatabase.getInstance(context()).moveFileToRecycleBin(older);
        TabbedActivity activity = VaultScreens.openVault();
        shadowOf(activity).clickMenuItem(R.id.trash);
        idle();
        TrashFragment trash = (TrashFragment) top(activity);
        tap(list(trash), 0, false);
        idle();
        HomeFragment viewer = (HomeFragment) top(activity);
        // The viewer is told through its fromTrash argument that it came from the bin, and it
        // holds only the one trashed file.
        assertTrue(viewer.getArguments().getBoolean("fromTrash"));
        assertEquals(1, viewer.items.size());

        // Back returns to the bin, which still lists its one file.
        activity.getOnBackPressedDispatcher().onBackPressed();
        idle();
        assertCount(1, top(activity));
    }

    /** The counts the albums screen and the trash rest on: per album and in all, and the album list leaves them out. */
    @Test
    public void trashCounts() {
        long other = VaultScreens.album("Work");
        MediaFileObject elsewhere = VaultScreens.file(other, "d.jpg", 0, 10);
        VaultDatabase db = VaultDatabase.getInstance(context());
        db.moveFileToRecycleBin(older);
        db.moveFileToRecycleBin(newer);
        db.moveFileToRecycleBin(elsewhere);
        assertEquals(3, db.getRecycledFileCount());
        // Counts are kept per album: Holiday has two trashed files and Work has one, and the total
        // counts across both.
        assertEquals(2, db.getRecycledFileCountInFolder(album));
        assertEquals(1, db.getRecycledFileCountInFolder(other));
        assertEquals(1, liveFiles(album));
        // Restoring takes the file out of both its album's count and the total.
        db.restoreFile(elsewhere);
        assertEquals(0, db.getRecycledFileCountInFolder(other));
        assertEquals(2, db.getRecycledFileCount());
    }
}
