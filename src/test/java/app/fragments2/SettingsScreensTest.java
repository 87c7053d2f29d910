/*
 * Opens the screens behind four settings rows (theme, app icon, about and troubleshoot) through
 * Screens, and checks what each one stores or starts. The theme tests pick colours in an
 * AlertDialog picker, finding swatches by content description, and read back the LockTheme that
 * AppConfig loads. The icon test reads launcher alias states from PackageManager and the current
 * icon id from AppPrefs. Each test gets a fresh store from Screens.setUp, then calls
 * Screens.openSettings before Screens.open, because rows are found in the settings fragment's
 * view.
 */
package app.fragments2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;

import androidx.appcompat.widget.Toolbar;

import com.galberia.applocker.R;
import com.galberia.applocker.activities.TabbedActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

import app.locker.store.AppConfig;
import model.LockTheme;
import prefs.AppPrefs;

/** The lock-screen theme, the app icon, troubleshoot and about, each opened from its settings row. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
    private Context context;

    @Before
    public void setUp() {
        context = Screens.setUp();
    }

    /** Picks the swatch with the given "#RRGGBB" in the open colour picker and presses OK. */
    private static void pickColour(String rgb) {
        // Assumes the latest dialog is the colour picker that the preceding click opened.
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        ArrayList<View> swatches = new ArrayList<>();
        // findViewsWithText matches descriptions that contain the text, ignoring case, so the
        // first match is taken; get(0) throws if no swatch carries the text.
        picker.getWindow().getDecorView().findViewsWithText(swatches, rgb, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        swatches.get(0).performClick();
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles so that work posted by OK finishes before the caller reads the stored theme.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Checks that hiding the icon and a red text colour are stored, and that both are shown again
     * on reopen.
     */
    @Test
    public void themeChangeIsStoredAndLoadedAgain() {
        TabbedActivity activity = Screens.openSettings();
        ThemeFragment theme = Screens.open(activity, R.id.container_background, ThemeFragment.class);
        // Hide icon stores showIcon as 0, and the text colour row opens the picker.
        theme.requireView().findViewById(R.id.layout_hide_icon).performClick();
        theme.requireView().findViewById(R.id.layout_setTextColor).performClick();
        pickColour("#FF0000");

        LockTheme stored = AppConfig.getInstance(context).loadTheme();
        assertEquals(0, stored.showIcon);
        assertEquals(Color.RED, stored.textColor);

        // Reopening binds from storage: the hide checkbox is ticked and the text swatch's
        // background is red.
        Screens.back(activity);
        theme = Screens.open(activity, R.id.container_background, ThemeFragment.class);
        assertTrue(((CheckBox) theme.requireView().findViewById(R.id.cb_hide_icon)).isChecked());
        assertEquals(Color.RED, ((ColorDrawable) theme.requireView().findViewById(R.id.iv_text_color).getBackground()).getColor());
    }

    /**
     * A black colour background is stored, then reset compares equal to a new LockTheme.
     */
    @Test
    public void backgroundColourThenResetRestoresTheDefaultTheme() {
        TabbedActivity activity = Screens.openSettings();
        ThemeFragment theme = Screens.open(activity, R.id.container_background, ThemeFragment.class);
        theme.requireView().findViewById(R.id.layout_setBackground).performClick();
        // The colour option in the background dialog leads to the picker. Afterwards the stored
        // type is 2 and the data is the colour int written as a decimal string.
        ShadowDialog.getLatestDialog().findViewById(R.id.rb_color).performClick();
        pickColour("#000000");
        LockTheme stored = AppConfig.getInstance(context).loadTheme();
        assertEquals(2, stored.backgroundType);
        assertEquals(String.valueOf(Color.BLACK), stored.backgroundData);

        // Reset is checked with isSameAs against a new LockTheme, not with equals.
        theme.requireView().findViewById(R.id.btn_reset).performClick();
        assertTrue(AppConfig.getInstance(context).loadTheme().isSameAs(new LockTheme()));
    }

    /**
     * Apply starts disabled, becomes enabled by picking grid position 1, and is disabled again
     * after applying. Position 1 maps to the Calculator alias, the only one of the six checked
     * aliases left enabled.
     */
    @Test
    public void applyEnablesTheChosenIconAliasAndDisablesTheOthers() {
        TabbedActivity activity = Screens.openSettings();
        IconChangeFragment icons = Screens.open(activity, R.id.container_change_icon, IconChangeFragment.class);
        View apply = icons.requireView().findViewById(R.id.btn_apply);
        assertFalse(apply.isEnabled());
        ((GridView) icons.requireView().findViewById(R.id.gridView1)).performItemClick(null, 1, 1);
        apply.performClick();

        PackageManager pm = context.getPackageManager();
        for (String alias : new String[]{"Main", "Calculator", "Calendar", "Clock", "Notes", "Weather"}) {
            int expected = alias.equals("Calculator") ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
            // The alias name is the assertion message, so a failure says which alias had the wrong
            // state.
            assertEquals(alias, expected, pm.getComponentEnabledSetting(new ComponentName(context, "com.galberia.applocker.LauncherActivity_" + alias)));
        }
        assertEquals(IconChangeFragment.ICON_CALCULATOR_ID, AppPrefs.getInstance(context).getCurrentIconId());
        assertFalse(apply.isEnabled());
    }

    /**
     * Each about row pushes a PolicyFragment whose toolbar title shows which text is open. Back
     * pops the first one before the second is opened.
     */
    @Test
    public void aboutOpensThePrivacyPolicyAndTheUserAgreement() {
        TabbedActivity activity = Screens.openSettings();
        AboutFragment about = Screens.open(activity, R.id.container_about, AboutFragment.class);

        PolicyFragment policy = Screens.tap(activity, about, R.id.ll_privacy, PolicyFragment.class);
        assertEquals(activity.getString(R.string.privacy_policy_title), ((Toolbar) policy.requireView().findViewById(R.id.toolbar)).getTitle());
        Screens.back(activity);
        policy = Screens.tap(activity, about, R.id.ll_agreement, PolicyFragment.class);
        assertEquals(activity.getString(R.string.user_agreement), ((Toolbar) policy.requireView().findViewById(R.id.toolbar)).getTitle());
    }

    /**
     * The auto-start row is GONE here, the battery row starts the system battery-optimisation
     * settings, and "other issues" pushes a DontKillAppFragment with its content view.
     */
    @Test
    public void troubleshootOpensBatterySettingsAndOtherIssues() {
        TabbedActivity activity = Screens.openSettings();
        TroubleshootFragment troubleshoot = Screens.open(activity, R.id.container_troubleshoot, TroubleshootFragment.class);
        assertEquals(View.GONE, troubleshoot.requireView().findViewById(R.id.container_auto_start).getVisibility());

        troubleshoot.requireView().findViewById(R.id.container_battery_opt).performClick();
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        DontKillAppFragment other = Screens.tap(activity, troubleshoot, R.id.container_other_issues, DontKillAppFragment.class);
        assertNotNull(other.requireView().findViewById(R.id.doki_content));
    }
}
