/*
 * Walks the first-run intro: page 0 holds the privacy text and Start, page 1 creates the lock
 * (pattern by default, PIN after a switch), and page 2 asks for an e-mail before TabbedActivity
 * opens. setUp resets the stores and opens IntroActivityNew with the very intent LauncherActivity
 * started on a fresh install. The helpers click views or dispatch touch events, then drain the
 * main looper so posted page changes, label updates and writes finish. settings() then reads the
 * stored LockPreferences back.
 */
package com.galberia.applocker.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.galberia.applocker.CustomViewPager;
import com.galberia.applocker.R;
import com.galberia.applocker.lockmanager.Views.MaterialLockView;
import com.galberia.applocker.view.pinView.PinView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.locker.store.AppConfig;
import app.locker.store.TestStore;
import app.packagenames.PackageAliases;
import model.LockPreferences;

@RunWith(RobolectricTestRunner.class)
public class IntroActivityNewTest {
    private IntroActivityNew activity;
    private CustomViewPager pager;

    @Before
    public void setUp() {
        TestStore.reset();
        // as the launcher opens it on a fresh install
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // The test reuses the intent the launcher actually started rather than building one, so
        // the intro receives the same extras.
        Intent intro = shadowOf(launcher).getNextStartedActivity();
        activity = Robolectric.buildActivity(IntroActivityNew.class, intro).setup().get();
        pager = activity.findViewById(R.id.view_pager);
    }

    private void idle() {
        // Drains the main looper so callbacks posted by the views run before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private String label() {
        return ((TextView) activity.findViewById(R.id.tv_lock_type)).getText().toString();
    }

    private void typePin(String pin) {
        PinView pinView = activity.findViewById(R.id.pin_view);
        // Keys are found by a tag equal to the digit, so "1234" clicks the views tagged "1", "2",
        // "3" and "4" in turn.
        for (char digit : pin.toCharArray()) pinView.findViewWithTag(String.valueOf(digit)).performClick();
        idle();
    }

    // cells are numbered 1..9 row by row
    private void drawPattern(int... cells) {
        MaterialLockView view = activity.findViewById(R.id.pattern_view);
        long time = SystemClock.uptimeMillis();
        for (int i = 0; i < cells.length; i++) {
            // Aims at the centre of a cell inside the padding. For cell 6, the column is (6-1)%3 =
            // 2, giving 2.5 thirds of the inner width, and the row is (6-1)/3 = 1, giving 1.5
            // thirds of the inner height.
            float x = view.getPaddingLeft() + (view.getWidth() - view.getPaddingLeft() - view.getPaddingRight()) / 3f * ((cells[i] - 1) % 3 + 0.5f);
            float y = view.getPaddingTop() + (view.getHeight() - view.getPaddingTop() - view.getPaddingBottom()) / 3f * ((cells[i] - 1) / 3 + 0.5f);
            // The first point is a DOWN and later points are MOVEs, each 1 ms apart. An UP at the
            // last point ends the gesture.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + i, action, x, y, 0));
            if (i == cells.length - 1)
                view.dispatchTouchEvent(MotionEvent.obtain(time, time + i + 1, MotionEvent.ACTION_UP, x, y, 0));
        }
        idle();
    }

    private LockPreferences settings() {
        // Returns null until a global settings row has been written.
        return AppConfig.getInstance(RuntimeEnvironment.getApplication()).getSettingsStore().loadSettings();
    }

    @Test
    public void privacyPageStartGoesToLockPage() {
        assertEquals(0, pager.getCurrentItem());
        TextView policy = activity.findViewById(R.id.tv_privacy_policy);
        // The privacy-policy text is set on the first page.
        assertTrue(policy.getText().length() > 0);
        click(R.id.btn_start);
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void pinEnteredTwiceIsStored() {
        click(R.id.btn_start);
        // The lock page opens on the pattern view, so one switch click brings up the PIN pad.
        click(R.id.img_switch_to_other_method);
        typePin("1234");
        // After the first entry the label asks for confirmation.
        assertEquals(activity.getString(R.string.confirm_pin), label());
        typePin("1234");
        assertEquals("1234", settings().getPin());
        // A confirmed PIN is stored with primary method 3, and the pager moves on to the e-mail
        // page 2.
        assertEquals(3, settings().getPrimaryUnlockMethod());
        assertEquals(2, pager.getCurrentItem());
    }

    @Test
    public void patternDrawnTwiceIsStored() {
        click(R.id.btn_start);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pattern_view).getVisibility());
        drawPattern(1, 2, 3, 6);
        assertEquals(activity.getString(R.string.confirm_pattern), label());
        drawPattern(1, 2, 3, 6);
        // The pattern is stored as its cell numbers in drawing order: 1, 2, 3, 6 gives "1236",
        // with primary method 2.
        assertEquals("1236", settings().getPattern());
        assertEquals(2, settings().getPrimaryUnlockMethod());
        assertEquals(2, pager.getCurrentItem());
    }

    @Test
    public void mismatchShowsErrorAndStartsOver() {
        click(R.id.btn_start);
        drawPattern(1, 2, 3);
        drawPattern(7, 8, 9);
        assertEquals(activity.getString(R.string.pattern_does_not_match), label());
        // A mismatch saves nothing, so no settings row exists yet.
        assertNull(settings());

        click(R.id.img_switch_to_other_method);
        typePin("1234");
        typePin("4321");
        assertEquals(activity.getString(R.string.pin_not_match), label());
        assertNull(settings());
        // after the mismatch the PIN is asked for anew
        typePin("5555");
        typePin("5555");
        assertEquals("5555", settings().getPin());
    }

    @Test
    public void switchingLockTypeTogglesPadAndPattern() {
        click(R.id.btn_start);
        click(R.id.img_switch_to_other_method);
        assertEquals(View.GONE, activity.findViewById(R.id.pattern_view).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pin_view).getVisibility());
        // The label follows the lock type, and a second click toggles back to the pattern view.
        assertEquals(activity.getString(R.string.create_pin), label());
        click(R.id.img_switch_to_other_method);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pattern_view).getVisibility());
        assertEquals(activity.getString(R.string.create_pattern), label());
    }

    /**
     * Gets past the lock page with a confirmed PIN, then submits the given e-mail.
     */
    private void setPinThenEmail(String email) {
        click(R.id.btn_start);
        click(R.id.img_switch_to_other_method);
        typePin("1234");
        typePin("1234");
        ((EditText) activity.findViewById(R.id.email_edit)).setText(email);
        click(R.id.btn_finish);
    }

    @Test
    public void validEmailIsStoredAndMainScreenOpens() {
        setPinThenEmail("owner@example.com");
        assertEquals("owner@example.com", settings().getUserEmail());
        // Finishing with a valid e-mail also adds the uninstall lock to the locked packages.
        assertNotNull(AppConfig.getInstance(activity).getAppDao().getAppByPackage(PackageAliases.lockerPackageInstaller));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(TabbedActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void invalidEmailShowsErrorAndEmptySkips() {
        setPinThenEmail("not-an-address");
        // An invalid address sets an error on the field, keeps the intro open and stores no
        // e-mail, although the PIN row already exists.
        assertNotNull(((EditText) activity.findViewById(R.id.email_edit)).getError());
        assertFalse(activity.isFinishing());
        assertNull(settings().getUserEmail());

        ((EditText) activity.findViewById(R.id.email_edit)).setText("  ");
        click(R.id.btn_finish);
        // Whitespace-only input counts as empty: nothing is stored and the main screen opens.
        assertNull(settings().getUserEmail());
        assertEquals(TabbedActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
