/*
 * Posts a notification from the locked package straight to
 * NotificationService.onNotificationPosted with notification locking on, then reads what the
 * notification manager holds under the same id. The check is that the shown text is the app's
 * notification_locked string rather than the original content.
 */
package com.galberia.applocker.lockmanager.Services;

import static com.galberia.applocker.lockmanager.EngineTestSupport.LOCKED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import com.galberia.applocker.R;
import com.galberia.applocker.lockmanager.EngineTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.locker.store.AppConfig;

/** A notification of a locked app is replaced by a neutral one. */
@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {

    @Test
    public void notificationOfLockedAppIsReplacedByNeutralOne() {
        Application app = EngineTestSupport.setUpStore(false);
        // Notification locking is turned on explicitly before the service is built.
        AppConfig.getInstance(app).getSettingsStore().setLockNotifications(true);
        NotificationService service = Robolectric.buildService(NotificationService.class).create().get();
        Notification original = new Notification.Builder(app, "chat")
                .setSmallIcon(android.R.drawable.ic_dialog_email)
                .setContentTitle("Anna")
                .setContentText("the secret message")
                .build();

        // The posted notification carries id 7 and LOCKED as its package, and the replacement is
        // looked up under that same id.
        service.onNotificationPosted(new StatusBarNotification(LOCKED, LOCKED, 7, null, Process.myUid(), 0,
                original, Process.myUserHandle(), null, System.currentTimeMillis()));

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A notification under id 7 means the replacement reused the posted notification's id.
        Notification shown = shadowOf(manager).getNotification(7);
        assertNotNull(shown);
        assertEquals(app.getString(R.string.notification_locked),
                shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
