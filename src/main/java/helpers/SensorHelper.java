package helpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * Senses the recents key: the system closes its dialogs with the reason "recentapps" when the
 * recents screen is opened, and the listener then locks the recents screen if it is locked.
 */
public class SensorHelper {
    private final Context context;
    private Listener listener;
    private boolean registered = false;

    private final BroadcastReceiver systemDialogsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (listener == null || intent == null || !Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(intent.getAction()))
                return;
            if ("recentapps".equals(intent.getStringExtra("reason")))
                listener.lockSpecialPackage();
        }
    };

    public SensorHelper(Context context) {
        this.context = context;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void start() {
        if (registered)
            return;
        CompatHelper.registerReceiver(context, systemDialogsReceiver,
                new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS), CompatHelper.RECEIVER_EXPORTED);
        registered = true;
    }

    public void stop() {
        if (!registered)
            return;
        try {
            context.unregisterReceiver(systemDialogsReceiver);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        registered = false;
    }

    public interface Listener {
        void lockSpecialPackage();
    }
}
