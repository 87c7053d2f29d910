package helpers;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Senses the recents key: the system closes its dialogs with the reason "recentapps" when the
 * recents screen is opened, and the listener then locks the recents screen if it is locked.
 */
public class SensorHelper extends ReceiverHelper {
    private Listener listener;

    public SensorHelper(Context context) {
        super(context);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected IntentFilter createFilter() {
        return new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
    }

    @Override
    protected void onReceive(Intent intent) {
        if (listener == null || !Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(intent.getAction()))
            return;
        if ("recentapps".equals(intent.getStringExtra("reason")))
            listener.lockSpecialPackage();
    }

    public interface Listener {
        void lockSpecialPackage();
    }
}
