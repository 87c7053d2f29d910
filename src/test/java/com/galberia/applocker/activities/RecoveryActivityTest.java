/*
 * Tests PIN recovery by e-mail against a local RecoveryMailServer, which writes each mail as a
 * file in a temporary outbox. setUp starts the server, points ApiClient at it through a system
 * property and stores PIN 1111 and the owner's address. sendCode taps the action button and polls
 * until the button reads "proceed" or a toast appears. The tests cover a correct code leading to a
 * new PIN and the main screen, five wrong codes dropping the mailed code, a stopped server, and a
 * missing stored address.
 */
package com.galberia.applocker.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import com.galberia.applocker.R;
import com.galberia.applocker.view.pinView.PinView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import api.ApiClient;
import app.dialog.PinChangeDialog;
import app.locker.store.AppConfig;
import app.locker.store.SettingsStore;
import app.locker.store.TestStore;
import recoveryserver.RecoveryMailServer;

@RunWith(RobolectricTestRunner.class)
public class RecoveryActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private RecoveryMailServer server;
    private File outbox;
    private SettingsStore store;

    @Before
    public void setUp() throws Exception {
        TestStore.reset();
        outbox = folder.newFolder("outbox");
        // Port 0 lets the server pick a free port, which getPort reads after start.
        server = new RecoveryMailServer(0, outbox);
        server.start();
        // Set before any activity is built, so the recovery request goes to the local server.
        System.setProperty(ApiClient.BASE_URL_PROPERTY, "http://localhost:" + server.getPort() + "/");
        store = AppConfig.getInstance(RuntimeEnvironment.getApplication()).getSettingsStore();
        // Primary method 3 is the value the intro stores alongside a PIN.
        store.setPrimary(3);
        store.setPin("1111");
        store.setUserEmail("owner@example.com");
    }

    @After
    public void tearDown() {
        server.stop();
        // Clearing the property keeps the local URL from leaking into later tests.
        System.clearProperty(ApiClient.BASE_URL_PROPERTY);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The deadline is 10 seconds. Each pass drains the main looper so callbacks from the
        // network thread run, then sleeps 20 ms to let the request progress.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private RecoveryActivity sendCode() throws InterruptedException {
        RecoveryActivity activity = Robolectric.buildActivity(RecoveryActivity.class).setup().get();
        Button action = activity.findViewById(R.id.btn_action);
        action.performClick();
        // Either outcome ends the wait: the button changes to "proceed" when the mail is sent, and
        // a toast appears on failure.
        waitFor(() -> action.getText().toString().equals(activity.getString(R.string.proceed))
                || ShadowToast.getLatestToast() != null);
        return activity;
    }

    @Test
    public void mailedCodeLetsTheUserSetANewPin() throws Exception {
        RecoveryActivity activity = sendCode();
        File[] mails = outbox.listFiles();
        assertEquals(1, mails.length);
        String mail = new String(Files.readAllBytes(mails[0].toPath()));
        assertTrue(mail.startsWith("To: owner@example.com"));
        // The code is the last four digits of the mail, with trailing whitespace allowed.
        Matcher code = Pattern.compile("(\\d{4})\\s*$").matcher(mail);
        assertTrue(code.find());

        EditText codeEdit = activity.findViewById(R.id.code_edit);
        // A two-digit entry is rejected with invalid_code set on the field, and no dialog opens.
        codeEdit.setText("12");
        activity.findViewById(R.id.btn_action).performClick();
        assertEquals(activity.getString(R.string.invalid_code), codeEdit.getError().toString());

        codeEdit.setText(code.group(1));
        activity.findViewById(R.id.btn_action).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof PinChangeDialog);
        PinView pinView = dialog.findViewById(R.id.pin_view);
        // The new PIN is entered twice, to create and then confirm it, before OK is pressed.
        for (int round = 0; round < 2; round++)
            for (char digit : "2468".toCharArray()) pinView.findViewWithTag(String.valueOf(digit)).performClick();
        dialog.findViewById(R.id.btn_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // store is the same SettingsStore the dialog writes to, so it reads back the new PIN.
        assertEquals("2468", store.getPin());
        assertEquals(TabbedActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void fiveWrongCodesDropTheMailedCode() throws Exception {
        RecoveryActivity activity = sendCode();
        String mail = new String(Files.readAllBytes(outbox.listFiles()[0].toPath()));
        // Picks a four-digit code that differs from the mailed one: 1001 if the mail ends in 1000,
        // otherwise 1000.
        String wrong = mail.trim().endsWith("1000") ? "1001" : "1000";
        EditText codeEdit = activity.findViewById(R.id.code_edit);
        Button action = activity.findViewById(R.id.btn_action);
        for (int i = 0; i < 5; i++) {
            codeEdit.setText(wrong);
            action.performClick();
        }
        // After the fifth wrong entry the button returns to send_code, meaning a new code has to
        // be requested.
        assertEquals(activity.getString(R.string.send_code), action.getText().toString());
    }

    @Test
    public void serverDownShowsErrorAndOffersToSendAgain() throws Exception {
        // With the server stopped before sending, the request fails and waitFor ends on the toast.
        server.stop();
        RecoveryActivity activity = sendCode();
        assertEquals(activity.getString(R.string.something_went_wrong), ShadowToast.getTextOfLatestToast());
        assertEquals(activity.getString(R.string.send_code), ((Button) activity.findViewById(R.id.btn_action)).getText().toString());
        assertNotNull(outbox.listFiles());
        // The outbox folder exists but holds no mail.
        assertEquals(0, outbox.listFiles().length);
    }

    @Test
    public void noStoredEmailClosesTheScreen() {
        store.setUserEmail(null);
        // Without a stored address the activity finishes during setup.
        assertTrue(Robolectric.buildActivity(RecoveryActivity.class).setup().get().isFinishing());
    }
}
