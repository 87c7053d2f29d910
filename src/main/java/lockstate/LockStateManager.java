package lockstate;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.galberia.applocker.lockmanager.Activities.ServiceLauncherActivity;
import com.galberia.applocker.lockmanager.Services.LockEngineService;

import app.resources.PermissionHelper;
import app.util2.ImageSize;

/**
 * Tells a running lock engine that the locked apps or the lock settings changed, so that it reloads them.
 * When the lock is on and the engine can watch the foreground app, it starts the engine that is not
 * running yet, as MainReceiver does after a boot, and schedules the watchdog.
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
        if (LockEngineService.isInstanceActive() || !PermissionHelper.hasRequiredPermissions(context)
                || PermissionHelper.isServiceStartDisabled(context)) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            ServiceLauncherActivity.start(context, "LockStateManager");
        } else {
            LockEngineService.startForegroundEngine(context, "LockStateManager");
        }
        if (!ImageSize.isJobPending(context, 101)) ImageSize.scheduleWatchdogJob(context, 30);
    }
}
