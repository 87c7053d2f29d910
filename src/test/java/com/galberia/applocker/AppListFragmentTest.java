/*
 * Drives the app-list tab of TabbedActivity under Robolectric. setUp reuses
 * TabbedActivityTest.setUp to get a finished setup with the engine's permissions granted, makes
 * RxJava's io scheduler run work on the calling thread, and registers three launcher activities
 * with the shadow package manager. openList opens the main screen, drains the main looper and lays
 * out the RecyclerView at a fixed size so that rows have view holders to click. The tests then
 * check the row count, search, the locked filter, the per-app settings gear and the lock toggle.
 */
package com.galberia.applocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import com.galberia.applocker.activities.TabbedActivity;
import com.galberia.applocker.activities.TabbedActivityTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import app.fragments2.CustomAppSettingsFragment;
import app.locker.store.AppConfig;
import app.locker.store.AppDao;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import lockstate.LockStateManager;

/** The app list of the main screen. */
@RunWith(RobolectricTestRunner.class)
public class AppListFragmentTest {
    private Context context;
    private TabbedActivity activity;

    @Before
    public void setUp() {
        // Another test class's setUp is called directly. It resets the stores, sets the PIN,
        // inserts the uninstall lock and grants overlay and usage-stats access.
        new TabbedActivityTest().setUp();
        context = RuntimeEnvironment.getApplication();
        // With trampoline, work subscribed on io runs at once on the subscribing thread, so the
        // list finishes loading before the assertions run instead of racing a background thread.
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        addApp("com.example.camera", "Camera");
        addApp("com.example.webcam", "Webcam");
        addApp("com.android.settings", "Settings");
    }

    @After
    public void tearDown() {
        // Restores the default schedulers so the override doesn't leak into other test classes in
        // the same JVM.
        RxJavaPlugins.reset();
    }

    private void addApp(String packageName, String label) {
        // Builds a ResolveInfo answering the launcher MAIN/LAUNCHER query. nonLocalizedLabel
        // supplies the name the list shows and sorts by.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Main";
        info.activityInfo.nonLocalizedLabel = label;
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = packageName;
        Intent launcher = new Intent(Intent.ACTION_MAIN, null).addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(launcher, info);
    }

    private RecyclerView openList() {
        activity = TabbedActivityTest.open();
        // Runs posted work, such as the adapter being filled, before the view is read.
        ShadowLooper.idleMainLooper();
        RecyclerView rv = activity.getAppListFragment().getView().findViewById(R.id.rv);
        assertNotNull(rv.getAdapter());
        // Without an explicit measure and layout, findViewHolderForAdapterPosition has no bound
        // rows and returns null.
        layout(rv);
        return rv;
    }

    private static void layout(RecyclerView rv) {
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1000, 2000);
    }

    private void clickLock(RecyclerView rv, int position) {
        // This throws a NullPointerException if the row at that position has not been laid out.
        rv.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.sw_lock).performClick();
    }

    @Test
    public void listsInstalledAppsAndSearchNarrows() {
        RecyclerView rv = openList();
        // The three registered apps are listed. The uninstall-lock package stored in the database
        // is not a launcher entry, so it adds no row.
        assertEquals(3, rv.getAdapter().getItemCount());

        // Only Webcam's label and package contain "web", so one row remains.
        activity.onQueryTextChange("web");
        assertEquals(1, rv.getAdapter().getItemCount());
    }

    @Test
    public void listLoadsAgainWhenItsViewIsMadeAgain() {
        openList();
        AppListFragment fragment = activity.getAppListFragment();
        // Detaching and attaching destroys and rebuilds the fragment's view while keeping the
        // fragment. The new view must load the list again and be visible with all three rows.
        activity.getSupportFragmentManager().beginTransaction().detach(fragment).commitNow();
        activity.getSupportFragmentManager().beginTransaction().attach(fragment).commitNow();
        ShadowLooper.idleMainLooper();
        RecyclerView rv = fragment.getView().findViewById(R.id.rv);
        assertEquals(View.VISIBLE, rv.getVisibility());
        assertEquals(3, rv.getAdapter().getItemCount());
    }

    @Test
    public void lockedAppsFilterKeepsPackageNameCase() {
        // This app is added before openList so it appears in the list. Its package name keeps its
        // capital letters.
        addApp("com.Example.Bank", "Bank");
        RecyclerView rv = openList();
        // sorted by name: Bank, Camera, Settings, Webcam
        clickLock(rv, 0);
        ((Spinner) activity.findViewById(R.id.spinner_filter)).setSelection(1);
        ShadowLooper.idleMainLooper();
        assertEquals(1, rv.getAdapter().getItemCount());
    }

    @Test
    public void lockedAppsGearOpensItsSettings() {
        RecyclerView rv = openList();
        clickLock(rv, 0);
        ShadowLooper.idleMainLooper();
        // Lays out again after the click, so that the rebound holders show the new lock state.
        layout(rv);
        View gear = rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.iv_custom_settings);
        assertEquals(View.VISIBLE, gear.getVisibility());
        // Camera at position 0 is now locked and shows the gear, while Settings at position 1 is
        // unlocked and its gear is GONE.
        assertEquals(View.GONE, rv.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.iv_custom_settings).getVisibility());

        gear.performClick();
        ShadowLooper.idleMainLooper();
        // Tapping the gear puts CustomAppSettingsFragment into the main container.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof CustomAppSettingsFragment);
    }

    @Test
    public void toggleLocksAndUnlocksApp() {
        RecyclerView rv = openList();
        AppDao dao = AppConfig.getInstance(context).getAppDao();
        // sorted by name: Camera, Settings, Webcam
        clickLock(rv, 0);
        // The click writes the database row right away, without idling the looper.
        assertNotNull(dao.getAppByPackage("com.example.camera"));
        boolean told = false;
        // Scans every broadcast sent so far; told becomes true if any of them carries the
        // locked-apps-changed action.
        for (Intent i : shadowOf((android.app.Application) context).getBroadcastIntents()) {
            told |= LockStateManager.ACTION_LOCKED_APPS_CHANGED.equals(i.getAction());
        }
        assertTrue(told);

        clickLock(rv, 0);
        // A second click on the same row removes the stored package.
        assertNull(dao.getAppByPackage("com.example.camera"));
    }
}
