/*
 * Maps the system screen-on and screen-off broadcasts to two listener calls, registered and
 * unregistered through ReceiverHelper's start() and stop().
 */
package helpers;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Tells its listener when the screen goes on or off.
 */
public class ScreenHelper extends ReceiverHelper {
    private Listener listener;

    public ScreenHelper(Context context) {
        super(context);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected IntentFilter createFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        // These two actions reach only receivers registered at run time, which is how
        // ReceiverHelper registers this filter.
        return filter;
    }

    @Override
    protected void onReceive(Intent intent) {
        // Events that arrive before setListener are dropped, not queued; getAction is non-null
        // here because ReceiverHelper filters out intents without an action.
        if (listener == null)
            return;
        if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
            listener.onScreenOff();
        } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
            listener.onScreenOn();
        }
    }

    public interface Listener {
        void onScreenOn();

        void onScreenOff();
    }
}
