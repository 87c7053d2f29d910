/*
 * Exercises SettingsFragment inside TabbedActivity under Robolectric: each test clicks a settings
 * row, works the dialog it opens, and then checks both what SettingsStore saved and what the row
 * now shows. setUp resets TestStore, stores PIN 1234 as primary method 3 with the lock on, grants
 * overlay and usage-stats access, then opens the activity on tab 1 and keeps its SettingsFragment.
 * The click and dialog helpers idle the main looper after acting, so posted work such as showing
 * dialogs and refreshing rows finishes before the asserts. Stored values are read through a fresh
 * loadSettings each time.
 */
package app.fragments2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.galberia.applocker.R;
import com.galberia.applocker.activities.TabbedActivity;
import com.galberia.applocker.lockmanager.Views.MaterialLockView;
import com.galberia.applocker.view.pinView.PinView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import app.dialog.ChangeEmailDialog;
import app.dialog.PatternChangeDialog;
import app.dialog.PinChangeDialog;
import app.dialog.RelockTimeDialog;
import app.dialog.WrongTriesDialog;
import app.locker.store.AppConfig;
import app.locker.store.SettingsStore;
import app.locker.store.TestStore;
import app.packagenames.ActivityAliases;
import app.packagenames.PackageAliases;
import model.LockPreferences;

/** The settings tab as TabbedActivity hosts it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {
    /**
     * Package inserted into the app table as a second locked app in the PIN and relock tests.
     */
    private static final String MAIL_APP = "com.example.mail";

    private Context context;
    private TabbedActivity activity;
    /**
     * Reassigned by openSettings and by the recreate test; view() always reads from the current
     * fragment.
     */
    private SettingsFragment fragment;

    /** Setup done with the PIN 1234 (pattern unset), lock on, the engine's permissions granted. */
    @Before
    public void setUp() {
        // The reset comes first, so each test starts from an empty store before the setup values
        // are written.
        TestStore.reset();
        context = RuntimeEnvironment.getApplication();
        store().setPin("1234");
        store().setPrimary(3);
        store().setIdOn(true);
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf((AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName(), AppOpsManager.MODE_ALLOWED);
        openSettings();
    }

    private SettingsStore store() {
        return AppConfig.getInstance(context).getSettingsStore();
    }

    /**
     * Loads a new LockPreferences on every call, so each assert sees what was persisted at that
     * moment.
     */
    private LockPreferences settings() {
        return store().loadSettings();
    }

    /**
     * selectTab(1) switches to the settings tab, and idling lets the fragment transaction run so
     * that getSettingsFragment returns a fragment with a view.
     */
    private void openSettings() {
        activity = Robolectric.buildActivity(TabbedActivity.class, new Intent(context, TabbedActivity.class)).setup().get();
        activity.selectTab(1);
        idle();
        fragment = activity.getSettingsFragment();
    }

    private static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /**
     * The generic return lets callers assign the result to any View subtype; a mismatched type
     * fails with a ClassCastException at the assignment.
     */
    private <T extends View> T view(int id) {
        return fragment.requireView().findViewById(id);
    }

    private void click(int id) {
        view(id).performClick();
        idle();
    }

    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        idle();
    }

    /**
     * Idles first so that a dialog the last click posted is shown and recorded before it is
     * fetched.
     */
    private static Dialog latestDialog() {
        idle();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Each PinView key is tagged with its digit, so "5678" taps the keys tagged 5, 6, 7 and 8 in
     * that order.
     */
    private static void typePin(Dialog dialog, String pin) {
        PinView pinView = dialog.findViewById(R.id.pin_view);
        for (char digit : pin.toCharArray()) pinView.findViewWithTag(String.valueOf(digit)).performClick();
        idle();
    }

    // cells are numbered 1..9 row by row
    private static void drawPattern(Dialog dialog, int... cells) {
        MaterialLockView view = dialog.findViewById(R.id.pattern_view);
        long time = SystemClock.uptimeMillis();
        // x and y live outside the loop so the final ACTION_UP reuses the last cell's point.
        float x = 0, y = 0;
        for (int i = 0; i < cells.length; i++) {
            // The centre of the cell's column inside the padding is a third of the inner width
            // times ((cell-1)%3 + 0.5). For cell 6 on a 300-wide view with no padding: (5%3 + 0.5)
            // * 100 = 250. y uses (cell-1)/3 instead, giving row 1 and 1.5 * 100 = 150 on a
            // 300-high view.
            x = view.getPaddingLeft() + (view.getWidth() - view.getPaddingLeft() - view.getPaddingRight()) / 3f * ((cells[i] - 1) % 3 + 0.5f);
            y = view.getPaddingTop() + (view.getHeight() - view.getPaddingTop() - view.getPaddingBottom()) / 3f * ((cells[i] - 1) / 3 + 0.5f);
            // The first cell sends ACTION_DOWN and the rest ACTION_MOVE, with event times one
            // millisecond apart after a shared down time.
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + i, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
        }
        // ACTION_UP ends the gesture so that the view hands over the finished pattern.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + cells.length, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    private boolean checked(int id) {
        return ((CheckBox) view(id)).isChecked();
    }

    /**
     * Clicks each toggle once from its default state, then rebuilds the activity to check that the
     * switch, the title and the checkboxes read the stored values back.
     */
    @Test
    public void togglesAreStoredAndReadBackOnReopen() {
        click(R.id.container_on_off);
        click(R.id.container_hide_pattern);
        click(R.id.container_shuffle_pinpad);
        click(R.id.container_fake_crash);
        click(R.id.container_auto_lock_new_apps);
        click(R.id.container_lock_recents);
        click(R.id.container_lock_uninstall);

        LockPreferences prefs = settings();
        assertFalse(prefs.isEnabled());
        assertTrue(prefs.isHidePattern());
        assertTrue(prefs.isShufflePinPad());
        assertTrue(prefs.isFakeCrash());
        assertTrue(prefs.isAutoLockNewApps());
        // The recents and uninstall locks are kept as rows in the app table rather than as
        // preferences, so they are checked through AppDao.
        assertNotNull(AppConfig.getInstance(context).getAppDao().getAppByPackage(ActivityAliases.recentsActivityPackage));
        assertNotNull(AppConfig.getInstance(context).getAppDao().getAppByPackage(PackageAliases.lockerPackageInstaller));

        activity.finish();
        openSettings();
        assertFalse(((SwitchCompat) view(R.id.sw_container_on_off)).isChecked());
        // With the lock off, the title reads enable_applock.
        assertEquals(activity.getString(R.string.enable_applock), ((TextView) view(R.id.title_container_on_off)).getText().toString());
        assertTrue(checked(R.id.cb_container_hide_pattern));
        assertTrue(checked(R.id.cb_container_shuffle_pinpad));
        assertTrue(checked(R.id.cb_container_fake_crash));
        assertTrue(checked(R.id.cb_container_auto_lock_new_apps));
        assertTrue(checked(R.id.cb_container_lock_recents));
        assertTrue(checked(R.id.cb_container_lock_uninstall));

        // A second click on lock recents removes its row again.
        click(R.id.container_lock_recents);
        assertNull(AppConfig.getInstance(context).getAppDao().getAppByPackage(ActivityAliases.recentsActivityPackage));
    }

    /**
     * EXTRA_OPEN_SETTINGS opens the settings tab from the intent instead of through selectTab. The
     * controller is kept so the activity can be recreated.
     */
    @Test
    public void lockTurnedOffStaysOffWhenTheScreenIsRecreated() {
        ActivityController<TabbedActivity> controller = Robolectric.buildActivity(TabbedActivity.class,
                new Intent(context, TabbedActivity.class).putExtra(TabbedActivity.EXTRA_OPEN_SETTINGS, true)).setup();
        idle();
        fragment = controller.get().getSettingsFragment();
        assertTrue(settings().isEnabled());
        click(R.id.container_on_off);
        assertFalse(settings().isEnabled());

        // Recreation rebuilds the fragment and rebinds its switch; the stored lock state must
        // still be off afterwards.
        controller.recreate();
        idle();
        assertFalse(settings().isEnabled());
    }

    /**
     * Without CAMERA granted, the intruder click leaves capture off. After grantPermissions, the
     * same click turns capture on and enables the wrong-tries row.
     */
    @Test
    public void captureIntruderNeedsTheCamera() {
        click(R.id.container_intruder);
        assertFalse(settings().isCaptureIntruder());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        click(R.id.container_intruder);
        assertTrue(settings().isCaptureIntruder());
        assertTrue(view(R.id.container_wrong_tries).isEnabled());

        click(R.id.container_wrong_tries);
        Dialog dialog = latestDialog();
        assertTrue(dialog instanceof WrongTriesDialog);
        // One DPAD_RIGHT key press moves the seek bar one step. The test then expects the stored
        // count and the row text both to be 4.
        dialog.findViewById(R.id.seek_bar).onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        click(dialog, R.id.btn_ok);
        assertEquals(4, settings().getWrongTries());
        assertEquals("4", ((TextView) view(R.id.txt_tries_container_wrong_tries)).getText().toString());
    }

    /**
     * The mail row is inserted and passed through updatePin with 1234 and -1 before the change.
     * After the global PIN changes to 5678, the mail row is expected to read 5678 too.
     */
    @Test
    public void changePinNeedsAMatchAndAppsSharingTheOldPinFollow() {
        AppConfig.getInstance(context).getAppDao().insertPackage(MAIL_APP);
        AppConfig.getInstance(context).getAppDao().updatePin("1234", "-1");

        click(R.id.container_change_pin);
        Dialog dialog = latestDialog();
        assertTrue(dialog instanceof PinChangeDialog);
        // The new PIN is entered twice. A mismatch, 1111 then 2222, shows pin_not_match and keeps
        // 1234 stored, and the same dialog then takes a new pair.
        typePin(dialog, "1111");
        typePin(dialog, "2222");
        assertEquals(activity.getString(R.string.pin_not_match), ((TextView) dialog.findViewById(R.id.tv_error)).getText().toString());
        assertEquals("1234", settings().getPin());

        typePin(dialog, "5678");
        typePin(dialog, "5678");
        // The PIN is saved as soon as the second entry matches, before OK is pressed; pressing OK
        // then closes the dialog.
        assertEquals("5678", settings().getPin());
        assertEquals("5678", AppConfig.getInstance(context).getAppDao().getAppByPackage(MAIL_APP).getPin());
        click(dialog, R.id.btn_ok);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void choosingPatternFirstSetsItUpThenSecondaryCanBeNone() {
        // With no pattern stored, choosing pattern as primary opens PatternChangeDialog first and
        // keeps the primary method at 3 until two draws match; after that it becomes 2.
        click(R.id.rb_primary_pattern);
        Dialog dialog = latestDialog();
        assertTrue(dialog instanceof PatternChangeDialog);
        assertEquals(3, settings().getPrimaryUnlockMethod());

        // The cells 1, 2, 3 and 6 are stored as the string "1236".
        drawPattern(dialog, 1, 2, 3, 6);
        drawPattern(dialog, 1, 2, 3, 6);
        assertEquals("1236", settings().getPattern());
        assertEquals(2, settings().getPrimaryUnlockMethod());
        click(dialog, R.id.btn_ok);
        assertFalse(dialog.isShowing());

        click(R.id.container_change_pattern);
        Dialog change = latestDialog();
        drawPattern(change, 7, 8, 9, 6);
        drawPattern(change, 7, 8, 9, 6);
        assertEquals("7896", settings().getPattern());

        // Choosing no secondary method stores 0.
        click(R.id.rb_secondary_none);
        assertEquals(0, settings().getSecondaryUnlockMethod());
    }

    /**
     * Choosing "after screen off" stores timeout -1 and resets the mail row's unlock time from
     * 1000 to 0. The row text then shows after_screen_off.
     */
    @Test
    public void relockTimeIsStoredAndClearsUnlockTimes() {
        AppConfig.getInstance(context).getAppDao().insertPackage(MAIL_APP);
        ContentValues unlocked = new ContentValues();
        unlocked.put("_unlocked_at", 1000);
        // A raw update on the apps table, matched on _package, seeds a non-zero _unlocked_at value
        // for the mail row.
        AppConfig.getInstance(context).database.update("apps", unlocked, "_package = ?", new String[]{MAIL_APP});

        click(R.id.container_relock_app);
        Dialog dialog = latestDialog();
        assertTrue(dialog instanceof RelockTimeDialog);
        click(dialog, R.id.radio_btn_after_scrn_off);
        click(dialog, R.id.btn_ok);

        assertEquals(-1, settings().getTimeOut());
        assertEquals(0, AppConfig.getInstance(context).getAppDao().getAppByPackage(MAIL_APP).getUnlockedAt());
        assertEquals(activity.getString(R.string.after_screen_off), ((TextView) view(R.id.tv_disc_container_relock_app)).getText().toString());
    }

    /**
     * An invalid address sets an error on the field and saves nothing, while a valid one is saved
     * and shown in the row. Reopening the dialog shows btn_remove_email, which clears the address
     * and restores the prompt text.
     */
    @Test
    public void recoveryEmailIsCheckedSavedAndRemoved() {
        click(R.id.container_email);
        Dialog dialog = latestDialog();
        assertTrue(dialog instanceof ChangeEmailDialog);
        EditText input = dialog.findViewById(R.id.edit_txt_email);
        input.setText("not an e-mail");
        click(dialog, R.id.btn_ok);
        // The dialog stays open after the error, so the same input field is reused for the valid
        // address.
        assertNotNull(input.getError());
        assertNull(settings().getUserEmail());

        input.setText("owner@example.com");
        click(dialog, R.id.btn_ok);
        assertEquals("owner@example.com", settings().getUserEmail());
        assertEquals("owner@example.com", ((TextView) view(R.id.txt_email_container_email)).getText().toString());

        click(R.id.container_email);
        Dialog again = latestDialog();
        assertEquals(View.VISIBLE, again.findViewById(R.id.btn_remove_email).getVisibility());
        click(again, R.id.btn_remove_email);
        assertNull(settings().getUserEmail());
        assertEquals(activity.getString(R.string.enter_email_to_recover_password), ((TextView) view(R.id.txt_email_container_email)).getText().toString());
    }

    /**
     * Contact us starts a chooser that wraps an ACTION_SENDTO mailto intent addressed to
     * feedback_email. getNextStartedActivity reads it from the shadow, so nothing is actually
     * launched.
     */
    @Test
    public void contactUsSendsTheMail() {
        click(R.id.container_contact_us);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals(activity.getString(R.string.feedback_email), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }
}
