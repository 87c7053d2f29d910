/*
 * Runs only while MyService.sInstance is set and shares that service's foreground notification. It
 * posts the same custom-layout notification with id 1929 from both services, then leaves the
 * foreground with removal and stops itself. It cannot be bound, since onBind returns null.
 */
package com.galberia.applocker;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.ai;
import android.widget.RemoteViews;

public class ForegroundService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void startForegroundNotification(final Service context) {
        // Create notification builder.
        final ai.d builder = new ai.d(context);

        RemoteViews customView = new RemoteViews(getPackageName(), R.layout.notification);
        // Build the notification.
        final Notification notification = builder.a(customView).a(R.drawable.ic_notification).a("AppLocker").b("Working!").a();

        // Start foreground service.
        context.startForeground(1929, notification);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Starting this service without a live MyService instance throws instead of posting
        // anything.
        if (MyService.sInstance == null) {
            throw new RuntimeException(ForegroundService.class.getSimpleName() + " not running");
        }

        // Both services post the same notification id, then this one leaves the foreground and stops.
        startForegroundNotification(MyService.sInstance);

        startForegroundNotification(this);

        stopForeground(true);
        stopSelf();

        // START_NOT_STICKY means the system does not recreate this service after it stops or is
        // killed.
        return START_NOT_STICKY;
    }
}
