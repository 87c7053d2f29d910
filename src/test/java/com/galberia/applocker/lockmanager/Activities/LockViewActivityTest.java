/*
 * Exercises LockViewActivity end to end. Each test builds an AppInfo, starts the activity with it
 * and then types on the keypad, draws on the pattern view, triggers the fingerprint shadow or
 * presses buttons. Three outcomes are read afterwards. A receiver registered in setUp collects the
 * appinfo extra of every lock-screen-closed broadcast, so results holds one entry per unlock. The
 * next started service shows whether an intruder photo was requested, and isFinishing shows
 * whether the screen closed. The main looper's clock is moved by hand after each input.
 */
package com.galberia.applocker.lockmanager.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import org.robolectric.RuntimeEnvironment;

import com.galberia.applocker.R;
import com.galberia.applocker.lockmanager.LockEngine;
import com.galberia.applocker.lockmanager.Services.CaptureIntruderService;
import com.galberia.applocker.lockmanager.Views.MaterialLockView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.locker.store.AppConfig;
import app.locker.store.TestStore;
import app.resources.AppInfo;
import model.LockTheme;

/** The lock screen started the way the engine starts it: LockViewActivity with the "appinfo" and "theme" extras. */
@RunWith(RobolectricTestRunner.class)
public class LockViewActivityTest {
    private static final String PKG = "com.example.notes";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver registered in setUp; JUnit makes a new test instance for each test,
     * so it starts empty.
     */
    private final List<AppInfo> results = new ArrayList<>();

    @Before
    public void setUp() {
        TestStore.reset();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getParcelableExtra("appinfo"));
            }
        }, new IntentFilter(LockEngine.LOCK_SCREEN_CLOSED_ACTION));
    }

    /**
     * Builds the locked app's record. PIN 1234 and pattern 123 match what the tests enter. The
     * primary method comes from the argument: 3 gives the PIN pad and 2 the pattern in these
     * tests. Capture on with threshold 1 makes the very first wrong try request a photo.
     */
    private static AppInfo appInfo(int primary) {
        AppInfo info = new AppInfo();
        info.packageName = PKG;
        info.className = PKG + ".Main";
        info.pin = "1234";
        info.pattern = "123";
        info.primaryUnlockMethod = primary;
        info.captureIntruder = 1;
        info.intruderThreshold = 1;
        return info;
    }

    private LockViewActivity start(AppInfo info) {
        Intent intent = new Intent(app, LockViewActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("appinfo", info).putExtra("theme", new LockTheme());
        // Robolectric's setup() runs create, start and resume; the 300 ms idle then lets posted
        // and delayed startup work run.
        LockViewActivity activity = Robolectric.buildActivity(LockViewActivity.class, intent).setup().get();
        idle(300);
        return activity;
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    // Presses the keys labelled with the digits, wherever the (maybe shuffled) pad put them.
    private static void type(Activity activity, String digits) {
        // Each digit clicks the first key whose label matches it; a digit with no matching key is
        // skipped without error.
        for (char digit : digits.toCharArray()) {
            for (Button key : keys(activity)) {
                if (key.getText().toString().equals(String.valueOf(digit))) {
                    key.performClick();
                    break;
                }
            }
        }
        // One short idle after the whole entry lets the work posted by the last key press run.
        idle(10);
    }

    private static List<Button> keys(Activity activity) {
        // Ids are listed in digit order, so keys(activity).get(i) is the key labelled i when the
        // pad is not shuffled.
        int[] ids = {R.id.view_lock_btn_0, R.id.view_lock_btn_1, R.id.view_lock_btn_2, R.id.view_lock_btn_3, R.id.view_lock_btn_4,
                R.id.view_lock_btn_5, R.id.view_lock_btn_6, R.id.view_lock_btn_7, R.id.view_lock_btn_8, R.id.view_lock_btn_9};
        List<Button> keys = new ArrayList<>();
        for (int id : ids) keys.add(activity.findViewById(id));
        return keys;
    }

    // Draws a pattern through the 1-based cells of the 3x3 grid.
    private static void draw(Activity activity, int... cells) {
        MaterialLockView view = activity.findViewById(R.id.view_lock_pattern);
        // The view must already be laid out, or every touch would land at 0.
        assertTrue(view.getWidth() > 0);
        // Each touch goes to the centre of its cell. For cell 4 on a 300 by 300 view, both cell
        // sizes are 100; the column is (4 - 1) % 3 = 0, giving x 50, and the row is (4 - 1) / 3 =
        // 1, giving y 150.
        float cellWidth = view.getWidth() / 3f, cellHeight = view.getHeight() / 3f;
        long time = SystemClock.uptimeMillis();
        float x = 0, y = 0;
        for (int i = 0; i < cells.length; i++) {
            x = cellWidth * ((cells[i] - 1) % 3 + 0.5f);
            y = cellHeight * ((cells[i] - 1) / 3 + 0.5f);
            // The first cell sends ACTION_DOWN and each later cell ACTION_MOVE, all with the same
            // timestamp; the final ACTION_UP is sent at the last point.
            view.dispatchTouchEvent(MotionEvent.obtain(time, time, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, x, y, 0));
        idle(10);
    }

    private static String title(Activity activity) {
        return ((TextView) activity.findViewById(R.id.tv_title)).getText().toString();
    }

    // A counted wrong try that reaches the threshold asks CaptureIntruderService for a photo of this lock kind.
    private static void assertIntruderTry(Activity activity, int lock) {
        // Only the next started service is read, so a test that expects no photo request can check
        // for null instead.
        Intent service = shadowOf(activity).getNextStartedService();
        assertNotNull(service);
        assertEquals(CaptureIntruderService.class.getName(), service.getComponent().getClassName());
        assertEquals(lock, service.getIntExtra("lock", 0));
    }

    @Test
    public void rightPinUnlocksAndReportsResult() {
        // appInfo(3) shows the PIN pad; the right PIN sends one closed broadcast carrying this
        // package and finishes the screen.
        LockViewActivity activity = start(appInfo(3));
        type(activity, "1234");
        assertEquals(1, results.size());
        assertEquals(PKG, results.get(0).packageName);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void wrongPinShowsErrorAndCountsTry() {
        LockViewActivity activity = start(appInfo(3));
        // A wrong PIN of full length shows the error title, requests a photo with lock 3, sends no
        // broadcast and keeps the screen open.
        type(activity, "9999");
        assertEquals(app.getString(R.string.error), title(activity));
        assertIntruderTry(activity, 3);
        assertTrue(results.isEmpty());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void wrongPatternRefusedRightPatternUnlocks() {
        LockViewActivity activity = start(appInfo(2));
        // Method 2 shows the pattern view; cells 1, 4, 7 form the left column, not the stored 123,
        // so the pattern is refused.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.view_lock_pattern).getVisibility());
        draw(activity, 1, 4, 7);
        assertEquals(app.getString(R.string.error), title(activity));
        assertIntruderTry(activity, 2);
        assertTrue(results.isEmpty());
        // Moves the clock 600 ms past the error before the second draw, so the delayed work queued
        // after the wrong pattern has run.
        idle(600);
        // Cells 1, 2, 3 are the top row, matching the stored pattern 123.
        draw(activity, 1, 2, 3);
        assertEquals(1, results.size());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fingerprintUnlocksThroughHostSensor() {
        // A detected sensor with one enrolled print lets the screen show its fingerprint icon next
        // to the PIN pad and listen for a match.
        FingerprintManager manager = app.getSystemService(FingerprintManager.class);
        ((ShadowFingerprintManager) Shadow.extract(manager)).setIsHardwareDetected(true);
        ((ShadowFingerprintManager) Shadow.extract(manager)).setDefaultFingerprints(1);
        AppInfo info = appInfo(3);
        info.useFingerprint = 1;
        LockViewActivity activity = start(info);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_fp).getVisibility());
        ((ShadowFingerprintManager) Shadow.extract(manager)).authenticationSucceeds();
        // The shadow's success callback is followed by a short idle so the unlock broadcast is
        // delivered.
        idle(10);
        assertEquals(1, results.size());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fakeCrashHidesPadUntilLongPress() {
        AppInfo info = appInfo(3);
        // With fakeCrash set to 1, the screen opens behind the crash view, with its OK button
        // shown and the keypad hidden.
        info.fakeCrash = 1;
        LockViewActivity activity = start(info);
        View ok = activity.findViewById(R.id.view_crash_btn_ok);
        assertTrue(ok.isShown());
        assertFalse(activity.findViewById(R.id.view_lock_btn_1).isShown());
        // A long press on OK, not a plain click, hides the crash view and brings the pad back,
        // after which the PIN works as usual.
        ok.performLongClick();
        idle(10);
        assertFalse(ok.isShown());
        assertTrue(activity.findViewById(R.id.view_lock_btn_1).isShown());
        type(activity, "1234");
        assertEquals(1, results.size());
    }

    @Test
    public void backOpensReLockActivity() {
        LockViewActivity activity = start(appInfo(3));
        // Back goes through the OnBackPressedDispatcher; the screen starts ReLockActivity,
        // finishes and sends no closed broadcast.
        activity.getOnBackPressedDispatcher().onBackPressed();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReLockActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertTrue(results.isEmpty());
        // A ReLockActivity built from that same intent stays open.
        ReLockActivity relock = Robolectric.buildActivity(ReLockActivity.class, next).setup().get();
        assertFalse(relock.isFinishing());
    }

    @Test
    public void pinPrefixIsNoError() {
        AppInfo info = appInfo(3);
        // With a six-digit PIN, the first four digits are only a prefix: the title stays
        // enterPinCode and no photo is requested. The last two digits complete the PIN and unlock.
        info.pin = "123456";
        LockViewActivity activity = start(info);
        type(activity, "1234");
        assertEquals(app.getString(R.string.enterPinCode), title(activity));
        assertNull(shadowOf(activity).getNextStartedService());
        type(activity, "56");
        assertEquals(1, results.size());
    }

    @Test
    public void stealthPatternAndShuffledPad() {
        AppInfo info = appInfo(3);
        info.stealthMode = 1;
        info.shuffleKeypad = 1;
        LockViewActivity activity = start(info);
        // Stealth mode is checked through the pattern view's private inStealthMode field.
        assertTrue((Boolean) ReflectionHelpers.getField(activity.findViewById(R.id.view_lock_pattern), "inStealthMode"));
        Set<String> labels = new HashSet<>();
        boolean moved = false;
        List<Button> keys = keys(activity);
        // Ten distinct labels mean the shuffle kept every digit exactly once; any key whose label
        // differs from its index means the order changed. type() finds keys by label, so 1234
        // still unlocks.
        for (int i = 0; i < 10; i++) {
            labels.add(keys.get(i).getText().toString());
            moved |= !keys.get(i).getText().toString().equals(String.valueOf(i));
        }
        assertEquals(10, labels.size());
        assertTrue(moved);
        type(activity, "1234");
        assertEquals(1, results.size());
    }

    @Test
    public void customAppUsesItsOwnPinOthersTheGlobalOne() {
        AppConfig config = AppConfig.getInstance(app);
        // The global PIN is 1111 with PIN as the primary method. Both packages are added, and only
        // PKG is made custom, with its own PIN 2222, through updateAppSettings.
        config.getSettingsStore().setPin("1111");
        config.getSettingsStore().setPrimary(3);
        config.getAppDao().insertPackage(PKG);
        config.getAppDao().insertPackage("com.example.mail");
        AppInfo custom = config.getAppDao().getAppStates().get(PKG);
        custom.custom = 1;
        custom.pin = "2222";
        custom.primaryUnlockMethod = 3;
        config.updateAppSettings(custom);

        // Each start reads the record back from the DAO, so it carries what the store holds after
        // the update.
        LockViewActivity activity = start(config.getAppDao().getAppStates().get(PKG));
        // The global PIN is refused for the custom app; after a long press on the PIN back key,
        // its own 2222 unlocks.
        type(activity, "1111");
        assertEquals(app.getString(R.string.error), title(activity));
        activity.findViewById(R.id.view_lock_btn_pin_back).performLongClick();
        type(activity, "2222");
        assertEquals(1, results.size());

        // The mail app, which is not custom, accepts the global 1111, and the second result
        // belongs to a package other than PKG.
        activity = start(config.getAppDao().getAppStates().get("com.example.mail"));
        type(activity, "1111");
        assertEquals(2, results.size());
        assertNotEquals(PKG, results.get(1).packageName);
    }
}
