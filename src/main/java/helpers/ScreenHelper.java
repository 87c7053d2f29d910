package helpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * Tells its listener when the screen goes on or off.
 */
public class ScreenHelper {
    private final Context context;
    private Listener listener;
    private boolean registered = false;

    private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (listener == null || intent == null || intent.getAction() == null)
                return;
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                listener.onScreenOff();
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                listener.onScreenOn();
            }
        }
    };

    public ScreenHelper(Context context) {
        this.context = context;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void start() {
        if (registered)
            return;
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        CompatHelper.registerReceiver(context, screenReceiver, filter, CompatHelper.RECEIVER_EXPORTED);
        registered = true;
    }

    public void stop() {
        if (!registered)
            return;
        try {
            context.unregisterReceiver(screenReceiver);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        registered = false;
    }

    public interface Listener {
        void onScreenOn();

        void onScreenOff();
    }
}
