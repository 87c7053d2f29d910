/*
 * Drives the intruder photo list through the real TabbedActivity under Robolectric. Each test
 * writes fake photo files into the intruder directory and opens the list by selecting tab 1 and
 * clicking the watch-intruder row. It then checks the rows, sharing, the detail screen, selection
 * and deletion. Setup turns the lock on with a PIN, grants permissions through shadows and swaps
 * RxJava's io scheduler for the trampoline so background loads finish inside the call; tearDown
 * undoes that swap. The main looper's clock is moved on by hand after each step that posts work.
 */
package com.galberia.applocker.intruders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.galberia.applocker.R;
import com.galberia.applocker.activities.TabbedActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import app.intruder.IntruderStore;
import app.locker.store.AppConfig;
import app.locker.store.TestStore;
import app.util2.IntruderStorage;
import intruder.IntruderDetailFragment;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

/** The intruders screen, opened from the settings row "watch intruders", lists, opens, shares and deletes the photos. */
@RunWith(RobolectricTestRunner.class)
public class IntrudersListFragmentTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Intruder photo directory from IntruderStorage; photo() writes here, and setUp creates it and
     * any missing parents before each test.
     */
    private File dir;
    /**
     * Kept from open() so a test can drive the activity's lifecycle afterwards, as the selection
     * test does.
     */
    private ActivityController<TabbedActivity> controller;

    @Before
    public void setUp() throws Exception {
        TestStore.reset();
        // Runs every io-scheduled task synchronously on the calling thread, so the list is loaded
        // by the time open() returns; it must be set before the activity is built.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        AppConfig.getInstance(app).getSettingsStore().setPin("1234");
        AppConfig.getInstance(app).getSettingsStore().setIdOn(true);
        // Overlay, usage-access and camera permission are all reported as held by the shadows
        // before any screen is built.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        dir = new File(IntruderStorage.getIntruderDirectory(app));
        dir.mkdirs();
    }

    @After
    public void tearDown() {
        // Restores the default schedulers so the trampoline handler does not carry over into other
        // test classes.
        RxJavaPlugins.reset();
    }

    private File photo(String name) throws Exception {
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Three bytes give each file some content; these tests look only at names, counts and
            // existence.
            out.write(new byte[]{1, 2, 3});
        }
        return file;
    }

    private static void idle() {
        // Advances the main looper's clock by 100 ms, running posted tasks and any delayed ones
        // that fall due within that window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private IntrudersListFragment open() {
        // setup() takes the activity through create, start and resume before the first idle.
        controller = Robolectric.buildActivity(TabbedActivity.class, new Intent(app, TabbedActivity.class)).setup();
        TabbedActivity activity = controller.get();
        idle();
        // The watch-intruder row is clicked only after switching to tab 1, and the following idle
        // lets the fragment transaction commit.
        activity.selectTab(1);
        activity.findViewById(R.id.container_watch_intruder).performClick();
        idle();
        // The fragment is expected under its class name as tag; the assertion fails early if the
        // click added nothing.
        IntrudersListFragment fragment = (IntrudersListFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(IntrudersListFragment.class.getName());
        assertNotNull(fragment);
        return fragment;
    }

    private static RecyclerView list(IntrudersListFragment fragment) {
        return fragment.getView().findViewById(R.id.recyclerview);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsPhotosNewestFirstWithAppAndLockType() throws Exception {
        // Five files are written but four rows are expected, since notes.txt lacks the name form.
        // The three well-formed names lead with 1000, 3000 and 2000 and come out as Notes, Chat,
        // Mail, so from high to low. Their last field picks the lock type: 3 PIN, 1 Fingerprint, 2
        // Pattern. The Bad file, whose last field is x and whose modification time is set to 500,
        // shows as Error with Fingerprint and sorts last.
        photo("1000:>:>:>Mail:>:>:>2.jpg");
        photo("3000:>:>:>Notes:>:>:>3.jpg");
        photo("2000:>:>:>Chat:>:>:>1.jpg");
        photo("notes.txt");
        photo("4000:>:>:>Bad:>:>:>x.jpg").setLastModified(500);

        RecyclerView list = list(open());
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(4, list.getAdapter().getItemCount());
        String[][] rows = {{"Notes", "PIN"}, {"Chat", "Fingerprint"}, {"Mail", "Pattern"}, {"Error", "Fingerprint"}};
        RecyclerView.Adapter adapter = list.getAdapter();
        for (int i = 0; i < rows.length; i++) {
            // Binds each row apart, so that rows below the host's small screen are checked too.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
            adapter.bindViewHolder(holder, i);
            View row = holder.itemView;
            assertEquals(rows[i][0], text(row, R.id.app_name_txt));
            assertEquals(rows[i][1], text(row, R.id.lock_type));
        }
    }

    @Test
    public void photoOpensAndShares() throws Exception {
        photo("3000:>:>:>Notes:>:>:>3.jpg");
        // A fresh photo counts as new until the list is opened; opening the list is expected to
        // clear that flag.
        assertTrue(IntruderStore.getInstance(app).hasNewIntruders(app));
        IntrudersListFragment fragment = open();
        assertFalse(IntruderStore.getInstance(app).hasNewIntruders(app));
        View row = list(fragment).findViewHolderForAdapterPosition(0).itemView;
        TabbedActivity activity = (TabbedActivity) fragment.requireActivity();

        // Share must start a chooser whose wrapped intent carries the photo as a stream Uri under
        // the app's own provider authority.
        row.findViewById(R.id.share_img).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri uri = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.galberia.applocker.provider", uri.getAuthority());

        // A plain click on the row opens the detail fragment, again found by its class-name tag,
        // with the photo view on screen.
        row.performClick();
        idle();
        IntruderDetailFragment detail = (IntruderDetailFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(IntruderDetailFragment.class.getName());
        assertNotNull(detail);
        assertTrue(detail.getView().findViewById(R.id.iv_intruder_photo).isShown());
    }

    @Test
    public void selectionEndsWhenTheUserLeavesAndComesBack() throws Exception {
        photo("3000:>:>:>Notes:>:>:>3.jpg");
        photo("1000:>:>:>Mail:>:>:>2.jpg");
        IntrudersListFragment fragment = open();
        // The long press starts selection; the activity then goes through pause, stop, restart,
        // start and resume, as when the user leaves and returns.
        list(fragment).findViewHolderForAdapterPosition(0).itemView.performLongClick();
        controller.pause().stop().restart().start().resume();
        idle();

        // Had selection survived the return, this click would toggle the row instead of opening
        // the detail fragment.
        list(fragment).findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
        assertNotNull(fragment.requireActivity().getSupportFragmentManager()
                .findFragmentByTag(IntruderDetailFragment.class.getName()));
    }

    @Test
    public void selectAllAndDeleteRemoveTheFiles() throws Exception {
        File first = photo("1000:>:>:>Mail:>:>:>2.jpg");
        File second = photo("2000:>:>:>Chat:>:>:>1.jpg");
        IntrudersListFragment fragment = open();
        Toolbar toolbar = fragment.getView().findViewById(R.id.toolbar);
        // performIdentifierAction returns true only when the item is handled; after select-all,
        // the same item's title switches to the de-select-all string.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.select_all, 0));
        assertEquals(app.getString(R.string.de_select_all), toolbar.getMenu().findItem(R.id.select_all).getTitle().toString());

        // Delete asks for confirmation in a dialog; clicking its OK button and then idling lets
        // the deletion and the list refresh complete.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.delete, 0));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        idle();

        assertFalse(first.exists());
        assertFalse(second.exists());
        // With every file gone, the empty-state container is shown.
        assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.not_intruder_found_container).getVisibility());
    }
}
