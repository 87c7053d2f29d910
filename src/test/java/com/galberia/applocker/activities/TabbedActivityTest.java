/*
 * Tests the main screen. setUp puts the store into its post-setup state and grants overlay and
 * usage-stats access; AppListFragmentTest reuses it. open() goes through LauncherActivity, asserts
 * it routed to TabbedActivity, builds that activity with the same intent and drains the looper.
 * The tests cover switching tabs, back at the root, the review request and the permission dialog.
 */
package com.galberia.applocker.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Process;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import org.robolectric.RuntimeEnvironment;

import com.galberia.applocker.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import app.dialog.ExitDialog;
import app.dialog.PermissionFragment;
import app.locker.store.AppConfig;
import app.locker.store.TestStore;
import app.packagenames.PackageAliases;

/** The main screen as LauncherActivity opens it after setup. */
@RunWith(RobolectricTestRunner.class)
public class TabbedActivityTest {

    /** Setup done (PIN set, lock on); the engine's permissions are granted unless a test takes one away. */
    @Before
    public void setUp() {
        // Must come first, so that the getInstance calls below bind to this test's application.
        TestStore.reset();
        Context context = RuntimeEnvironment.getApplication();
        AppConfig.getInstance(context).getSettingsStore().setPin("1234");
        AppConfig.getInstance(context).getSettingsStore().setIdOn(true);
        // the uninstall lock, as the intro adds it with an e-mail
        AppConfig.getInstance(context).getAppDao().insertPackage(PackageAliases.lockerPackageInstaller);
        ShadowSettings.setCanDrawOverlays(true);
        // Allows the usage-stats op for this app's uid and package. Together with overlay access,
        // this keeps PermissionFragment from showing.
        shadowOf((AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName(), AppOpsManager.MODE_ALLOWED);
    }

    /** Opens the main screen the way LauncherActivity does. */
    public static TabbedActivity open() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        LauncherActivity launcherActivity = Robolectric.buildActivity(LauncherActivity.class, launcher).setup().get();
        Intent intent = shadowOf(launcherActivity).getNextStartedActivity();
        assertEquals(TabbedActivity.class.getName(), intent.getComponent().getClassName());
        TabbedActivity activity = Robolectric.buildActivity(TabbedActivity.class, intent).setup().get();
        // Drains posted work so fragments and dialogs are attached before callers look for them.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static <T extends DialogFragment> T findDialog(TabbedActivity activity, Class<T> cls) {
        // Scans only the activity's top-level fragments and returns the first instance of the
        // class, or null.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(f)) return cls.cast(f);
        }
        return null;
    }

    @Test
    public void bothTabsShow() {
        TabbedActivity activity = open();
        assertTrue(activity.getAppListFragment().isVisible());
        assertFalse(activity.getSettingsFragment().isVisible());

        activity.selectTab(1);
        // selectTab(1) shows settings and hides the app list; neither tab brings up a permission
        // dialog.
        assertTrue(activity.getSettingsFragment().isVisible());
        assertFalse(activity.getAppListFragment().isVisible());
        assertNull(findDialog(activity, PermissionFragment.class));
    }

    @Test
    public void backAtRootShowsExitDialogAndYesFinishes() {
        TabbedActivity activity = open();
        // Back at the root shows ExitDialog instead of finishing the activity.
        activity.getOnBackPressedDispatcher().onBackPressed();
        ShadowLooper.idleMainLooper();
        ExitDialog dialog = findDialog(activity, ExitDialog.class);
        assertNotNull(dialog);
        assertFalse(activity.isFinishing());

        dialog.getDialog().findViewById(R.id.btn_yes).performClick();
        // Yes in the dialog finishes the activity.
        assertTrue(activity.isFinishing());
    }

    /** What Play's review service logged that it was asked (it then fails: the host has no Play Store). */
    private static boolean reviewRequested() {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Matches any log message containing the review call's name.
            if (item.msg.contains("requestInAppReview")) return true;
        }
        return false;
    }

    @Test
    public void reviewIsRequestedOnceAnAppIsLocked() {
        open();
        // The uninstall-lock row alone doesn't trigger a request.
        assertFalse(reviewRequested());

        AppConfig.getInstance(RuntimeEnvironment.getApplication()).getAppDao().insertPackage("com.example.notes");
        open();
        // One more locked package makes the next opening of the main screen ask for a review.
        assertTrue(reviewRequested());
    }

    @Test
    public void missingPermissionShowsPermissionDialog() {
        // Overlay access is withdrawn before open, so the permission check at start sees it
        // missing.
        ShadowSettings.setCanDrawOverlays(false);
        TabbedActivity activity = open();
        assertNotNull(findDialog(activity, PermissionFragment.class));
    }
}
