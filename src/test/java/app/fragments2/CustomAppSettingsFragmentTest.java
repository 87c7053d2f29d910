/*
 * Drives the per-app settings screen of the recent-apps lock through the real settings tab under
 * Robolectric, then checks what lands in the app row from AppDao, in the global SettingsStore and
 * in the AppInfo map from getAppStates. Each test starts from Screens.setUp, which resets the
 * store and sets a global PIN of 1234, and setUp here then inserts the recents package so the
 * screen has a row to edit. Screens.openSettings must run before openRecents, because the gear is
 * looked up in the settings fragment's view. Row assertions come after Screens.back, so they read
 * the row only once the screen has been popped.
 */
package app.fragments2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;

import com.galberia.applocker.R;
import com.galberia.applocker.activities.TabbedActivity;
import com.galberia.applocker.database.models.ModelAppBase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.dialog.AppListDialog;
import app.dialog.PinChangeDialog;
import app.locker.store.AppConfig;
import app.locker.store.AppDao;
import app.packagenames.ActivityAliases;
import app.resources.AppInfo;

/** The per-app settings of the recent-apps lock, opened from its gear in the settings tab. */
@RunWith(RobolectricTestRunner.class)
public class CustomAppSettingsFragmentTest {
    /**
     * Package name the recents lock is stored under; every test here edits this one row.
     */
    private static final String RECENTS = ActivityAliases.recentsActivityPackage;
    private Context context;
    private AppDao apps;

    @Before
    public void setUp() {
        context = Screens.setUp();
        apps = AppConfig.getInstance(context).getAppDao();
        // The recents row has to exist before saveCustom or the screen touch it, since both read
        // it through getAppByPackage.
        apps.insertPackage(RECENTS);
    }

    /**
     * Clicks the gear next to the recents row in the settings tab and returns the fragment found
     * by its class-name tag; the activity must come from Screens.openSettings.
     */
    private static CustomAppSettingsFragment openRecents(TabbedActivity activity) {
        return Screens.open(activity, R.id.custom_container_lock_recents, CustomAppSettingsFragment.class);
    }

    /**
     * Unlike Screens.tap, this neither idles the main looper nor looks up a pushed fragment; it
     * only clicks a view of the screen already open.
     */
    private static void tap(CustomAppSettingsFragment screen, int id) {
        screen.requireView().findViewById(id).performClick();
    }

    /**
     * Casts straight to CheckBox, so the id must name a checkbox such as cb_container_fake_crash,
     * or the test fails with a ClassCastException.
     */
    private static boolean isChecked(CustomAppSettingsFragment screen, int id) {
        return ((CheckBox) screen.requireView().findViewById(id)).isChecked();
    }

    /**
     * Seeds a custom configuration directly in the row, bypassing the screen, to set a starting
     * state; primary method 3 matches what Screens.setUp sets globally for the PIN. The row is
     * used without a null check, so the package must be inserted first.
     */
    private void saveCustom(String packageName, String pin, boolean fakeCrash, int timeOut) {
        ModelAppBase row = apps.getAppByPackage(packageName);
        row.setCustomSetting(true);
        row.setPin(pin);
        row.setPrimaryUnlockMethod(3);
        row.setFakeCrash(fakeCrash);
        row.setTimeOut(timeOut);
        apps.updateApp(row);
    }

    /**
     * Turning custom on and then fake crash must reach the row and the state map, while the global
     * fake-crash setting stays false.
     */
    @Test
    public void customSettingIsSavedToTheRowAndUsedInsteadOfTheGlobalOne() {
        TabbedActivity activity = Screens.openSettings();
        CustomAppSettingsFragment screen = openRecents(activity);
        // Here container_on_off is the custom switch. Fake crash is toggled only after custom is
        // on, because with custom off the screen shows disable_overlay_view, as the fallback test
        // checks.
        tap(screen, R.id.container_on_off);
        tap(screen, R.id.container_fake_crash);
        Screens.back(activity);

        ModelAppBase row = apps.getAppByPackage(RECENTS);
        assertTrue(row.isCustomSetting());
        assertTrue(row.isFakeCrash());
        assertFalse(AppConfig.getInstance(context).getSettingsStore().loadSettings().isFakeCrash());
        // The state map reports flags as ints, 1 for on and 0 for off.
        assertEquals(1, apps.getAppStates().get(RECENTS).fakeCrash);
    }

    /**
     * The mail app gets PIN 5555, fake crash on and timeout 5, making it the only custom app the
     * copy list can offer.
     */
    @Test
    public void copiesTheSettingsOfAnotherCustomApp() {
        apps.insertPackage("com.example.mail");
        saveCustom("com.example.mail", "5555", true, 5);
        TabbedActivity activity = Screens.openSettings();
        CustomAppSettingsFragment screen = openRecents(activity);

        tap(screen, R.id.container_copy_settings);
        AppListDialog dialog = (AppListDialog) ShadowDialog.getLatestDialog();
        RecyclerView list = dialog.findViewById(R.id.rv);
        // The RecyclerView is measured and laid out by hand at 480 by 800 so that its adapter
        // binds a holder for position 0; without a layout pass, findViewHolderForAdapterPosition
        // would return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 480, 800);
        // One item: the mail app is listed, but recents, the target, is not custom yet.
        assertEquals(1, list.getAdapter().getItemCount());
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Choosing the entry closes the dialog and updates the open screen's checkboxes before it
        // is left.
        assertFalse(dialog.isShowing());
        assertTrue(isChecked(screen, R.id.cb_container_fake_crash));
        Screens.back(activity);

        ModelAppBase row = apps.getAppByPackage(RECENTS);
        assertTrue(row.isCustomSetting());
        assertEquals("5555", row.getPin());
        assertEquals(5, row.getTimeOut());
        assertTrue(row.isFakeCrash());
        // The source row keeps its PIN, since copying reads the mail row and changes only recents.
        assertEquals("5555", apps.getAppByPackage("com.example.mail").getPin());
    }

    /**
     * With no other custom app, tapping copy shows no dialog, so the latest dialog stays null.
     */
    @Test
    public void withoutOtherCustomAppsNoListIsShown() {
        TabbedActivity activity = Screens.openSettings();
        CustomAppSettingsFragment screen = openRecents(activity);
        tap(screen, R.id.container_copy_settings);
        assertNull(ShadowDialog.getLatestDialog());
    }

    /**
     * Once custom is off, the state map falls back to the global values: PIN 1234 from
     * Screens.setUp and fake crash 0, even though the row was seeded with 5555 and fake crash on.
     */
    @Test
    public void customOffFallsBackToTheGlobalSettings() {
        saveCustom(RECENTS, "5555", true, 5);
        TabbedActivity activity = Screens.openSettings();
        CustomAppSettingsFragment screen = openRecents(activity);
        assertTrue(isChecked(screen, R.id.cb_container_fake_crash));
        tap(screen, R.id.container_on_off);
        Screens.back(activity);

        AppInfo state = apps.getAppStates().get(RECENTS);
        assertEquals(0, state.custom);
        assertEquals("1234", state.pin);
        assertEquals(0, state.fakeCrash);
        // Reopening rebinds from storage: the checkbox now shows the global fake crash (off) and
        // the overlay is visible over the options.
        screen = openRecents(activity);
        assertFalse(isChecked(screen, R.id.cb_container_fake_crash));
        assertEquals(View.VISIBLE, screen.requireView().findViewById(R.id.disable_overlay_view).getVisibility());
    }

    /**
     * The PIN dialog's btn_action is the reset; with a global PIN present it is visible, and
     * pressing it sets the row back to the global 1234.
     */
    @Test
    public void pinResetIsOfferedWhereTheGlobalPinIsSetAndRestoresIt() {
        saveCustom(RECENTS, "5555", false, 0);
        TabbedActivity activity = Screens.openSettings();
        CustomAppSettingsFragment screen = openRecents(activity);
        tap(screen, R.id.container_change_pin);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof PinChangeDialog);
        View reset = dialog.findViewById(R.id.btn_action);
        assertEquals(View.VISIBLE, reset.getVisibility());
        reset.performClick();
        Screens.back(activity);

        assertEquals("1234", apps.getAppByPackage(RECENTS).getPin());
    }

    @Test
    public void pinResetIsNotOfferedWithoutAGlobalPin() {
        // The global PIN is set to -1 and a pattern is stored instead; with that, the test expects
        // the reset button to be GONE.
        AppConfig.getInstance(context).getSettingsStore().setPin("-1");
        AppConfig.getInstance(context).getSettingsStore().setPattern("1235");
        saveCustom(RECENTS, "5555", false, 0);
        TabbedActivity activity = Screens.openSettings();
        CustomAppSettingsFragment screen = openRecents(activity);
        tap(screen, R.id.container_change_pin);
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.btn_action).getVisibility());
    }
}
