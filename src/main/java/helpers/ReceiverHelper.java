package helpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * Registers one broadcast receiver between start() and stop() and hands each intent with an action to
 * onReceive. The engine's Screen-, Device- and SensorHelper differ only in their filter and in what
 * they tell their listener.
 */
abstract class ReceiverHelper {
    private final Context context;
    private boolean registered = false;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null)
                ReceiverHelper.this.onReceive(intent);
        }
    };

    ReceiverHelper(Context context) {
        this.context = context;
    }

    protected abstract IntentFilter createFilter();

    protected abstract void onReceive(Intent intent);

    public void start() {
        if (registered)
            return;
        CompatHelper.registerReceiver(context, receiver, createFilter(), CompatHelper.RECEIVER_EXPORTED);
        registered = true;
    }

    public void stop() {
        if (!registered)
            return;
        try {
            context.unregisterReceiver(receiver);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        registered = false;
    }
}
