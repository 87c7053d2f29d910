/*
 * Drives the vault's photo viewer through Robolectric. Each test starts from an album of two
 * images, b.jpg and a.jpg, opened on the first row. It then pages, deletes or asks for info
 * through the viewer's own action views. setUp leaves the viewer, its pager and its toolbar in
 * fields, and the tests read the toolbar title, shaped position/count, to follow which file shows
 * and how many remain. Deletes finish in the background, so the tests poll with waitFor on the
 * trash count and the title instead of asserting right after the confirm click.
 */
package app.fragments;

import static app.fragments.VaultScreens.idle;
import static app.fragments.VaultScreens.list;
import static app.fragments.VaultScreens.recycled;
import static app.fragments.VaultScreens.tap;
import static app.fragments.VaultScreens.top;
import static app.fragments.VaultScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.galberia.applocker.R;
import com.galberia.applocker.activities.TabbedActivity;
import com.galberia.applocker.vault.views.ViewPagerFixed;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.dialogs.InfoDialog;

/** The viewer, opened by a tap on a photo of an album. */
@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {
    private TabbedActivity activity;
    private HomeFragment viewer;
    private ViewPagerFixed pager;
    private Toolbar toolbar;

    @Before
    public void setUp() {
        VaultScreens.reset();
        long album = VaultScreens.album("Holiday");
        VaultScreens.file(album, "b.jpg", 0, 100);
        VaultScreens.file(album, "a.jpg", 0, 200);
        activity = VaultScreens.openVault();
        // The album lists b.jpg before a.jpg, so the short tap on row 0 opens the viewer on b.jpg
        // and the second page holds a.jpg.
        SecuredFilesFragment screen = VaultScreens.openAlbum(activity, "Holiday", album);
        tap(list(screen), 0, false);
        idle();
        viewer = (HomeFragment) top(activity);
        pager = viewer.getView().findViewById(R.id.viewpager);
        toolbar = viewer.getView().findViewById(R.id.toolbar);
    }

    @Test
    public void swipesBetweenFilesAndDeletesOne() {
        // The pager's adapter reports one page more than there are files: 3 for the two files
        // here, and 2 for the single file left after the delete.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("1/2", toolbar.getTitle().toString());
        pager.setCurrentItem(1, false);
        idle();
        assertEquals("2/2", toolbar.getTitle().toString());

        viewer.getView().findViewById(R.id.action_dlt).performClick();
        ((AlertDialog) VaultScreens.latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> recycled() == 1 && "1/1".equals(toolbar.getTitle().toString()));
        assertEquals(2, pager.getAdapter().getCount());
    }

    @Test
    public void uncheckedBoxOfACancelledDialogIsNotKept() {
        View delete = viewer.getView().findViewById(R.id.action_dlt);
        delete.performClick();
        idle();
        AlertDialog dialog = (AlertDialog) VaultScreens.latestDialog();
        // The tap on item 0 toggles the dialog's first checkbox. The second delete still lands in
        // the trash, so a choice made in a cancelled dialog does not carry over.
        dialog.getListView().performItemClick(null, 0, 0);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        delete.performClick();
        ((AlertDialog) VaultScreens.latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> recycled() == 1);
    }

    @Test
    public void infoShowsTheCurrentFile() {
        pager.setCurrentItem(1, false);
        idle();
        viewer.getView().findViewById(R.id.action_info).performClick();
        Dialog dialog = VaultScreens.latestDialog();
        assertTrue(dialog instanceof InfoDialog);
        assertEquals("a.jpg", ((TextView) dialog.findViewById(R.id.orig_name)).getText().toString());
        assertEquals(VaultScreens.context().getString(R.string.Internal),
                ((TextView) dialog.findViewById(R.id.current_loc)).getText().toString());
    }

    @Test
    public void deletingTheLastFileLeavesTheViewer() {
        pager.setCurrentItem(1, false);
        idle();
        viewer.getView().findViewById(R.id.action_dlt).performClick();
        ((AlertDialog) VaultScreens.latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "1/1".equals(toolbar.getTitle().toString()));
        viewer.getView().findViewById(R.id.action_dlt).performClick();
        ((AlertDialog) VaultScreens.latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // With no file left, the viewer is popped. The album screen underneath shows an empty list
        // while both files sit in the trash.
        waitFor(() -> recycled() == 2 && top(activity) instanceof SecuredFilesFragment);
        VaultScreens.assertCount(0, top(activity));
    }
}
