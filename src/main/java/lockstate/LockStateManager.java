package lockstate;

import android.content.Context;
import android.content.Intent;

/**
 * Tells a running lock engine that the locked apps or the lock settings changed, so that it reloads them.
 */
public class LockStateManager {
    public static final String ACTION_LOCKED_APPS_CHANGED = "com.galberia.applocker_ACTION_LOCKED_APPS_CHANGED";

    private static LockStateManager instance;
    private final Context context;

    private LockStateManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized LockStateManager getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) instance = new LockStateManager(context);
        return instance;
    }

    public void refresh() {
        context.sendBroadcast(new Intent(ACTION_LOCKED_APPS_CHANGED).setPackage(context.getPackageName()));
    }
}
