/*
 * Watches posted notifications and, when notification locking applies to the posting app, cancels
 * the original. It then posts a replacement from this app that shows only the app's name and icon,
 * a locked message and the original tap intent. The decision combines the global notification-lock
 * preference with the app's record in the lock store, where a custom setting overrides the global
 * flag. Creation and destruction of the service are logged as analytics events.
 */
package com.galberia.applocker.lockmanager.Services;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;

import com.galberia.applocker.R;
import com.galberia.applocker.database.models.ModelAppBase;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.locker.store.AppConfig;

import model.LockPreferences;

import g3.AnalyticsLogger;

import notifications.NotificationChannelFactory;

import app.resources.IconHelper;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class NotificationService extends NotificationListenerService {


    /**
     * Throws NameNotFoundException when the package is not installed; showLockedNotification then
     * falls back to "(unknown)".
     */
    String getAppLabel(String packageName) throws PackageManager.NameNotFoundException {
        final PackageManager pm = this.getPackageManager();
        ApplicationInfo ai;
        ai = pm.getApplicationInfo(packageName, 0);
        return (String) (ai != null ? pm.getApplicationLabel(ai) : "(" + getResources().getString(R.string.unknown) + ")");

    }

    /**
     * Creates the channel on O and later each time, which is harmless because re-creating an
     * existing channel id is allowed. The replacement is posted under sb.getId(), so it replaces
     * any earlier notification of this app with the same id.
     */
    public void showLockedNotification(StatusBarNotification sb) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            String channel = "com.galberia.applocker.LockedNotificationChannel";
            String description = "Locked Notifications";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;

            NotificationChannel mChannel = NotificationChannelFactory.createChannel(channel, description, importance);
            mChannel.setShowBadge(false);

            notificationManager.createNotificationChannel(mChannel);
        }

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "com.galberia.applocker.LockedNotificationChannel");
        mBuilder.setSmallIcon(R.drawable.white_lock);

        Bitmap bm = null;
        try {
            // The icon is optional; any failure just leaves the large icon unset.
            bm = IconHelper.getAppIconBitmap(sb.getPackageName(), getResources().getDisplayMetrics(), getPackageManager());
        } catch (Exception ignored) {
        }
        if (null != bm) {
            mBuilder.setLargeIcon(bm);
        }
        // Reusing the original content intent makes a tap on the replacement open what the
        // original would have opened.
        if (sb.getNotification().contentIntent != null) {
            mBuilder.setContentIntent(sb.getNotification().contentIntent);
        }
        String appname;
        try {
            appname = getAppLabel(sb.getPackageName());
        } catch (Exception e) {
            appname = "(" + getResources().getString(R.string.unknown) + ")";
        }
        mBuilder.setContentTitle(appname);
        mBuilder.setContentText(getResources().getString(R.string.notification_locked));
        mBuilder.setAutoCancel(true);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(sb.getId(), mBuilder.build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AnalyticsLogger.logEvent(this, "event_notification_service_create", null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AnalyticsLogger.logEvent(this, "event_notification_service_destroy", null);
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sb) {
        try {
            // Skips this app's own notifications, including its replacements, so it never reacts
            // to itself; non-clearable notifications are left alone.
            if (sb.getPackageName().equals(getPackageName()) || !sb.isClearable()) {
                return;
            }
            LockPreferences preferences = AppConfig.getInstance(this).getSettingsStore().loadSettings();
            if (null == preferences || !preferences.isLockNotification()) return;
            ModelAppBase app = AppConfig.getInstance(this).getAppDao().getAppByPackage(sb.getPackageName());
            // An app with a custom setting uses its own flag; otherwise the global one applies.
            // Apps missing from the lock store are never hidden. For example, a custom app with
            // lockNotification false keeps its notifications even when the global flag is true.
            if (app != null && (app.isCustomSetting() && app.isLockNotification() || !app.isCustomSetting() && preferences.isLockNotification())) {
                cancelNotification(sb.getKey());
                showLockedNotification(sb);
            }
        } catch (Exception e) {
            // Any failure leaves the original notification in place and is only recorded.
            FirebaseCrashlytics.getInstance().recordException(e);
        }

    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sb) {
    }

}
