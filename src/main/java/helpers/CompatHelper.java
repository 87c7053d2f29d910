/*
 * Picks whichever registerReceiver and startForeground overloads the running Android version has.
 * Callers can then pass export flags and a foreground service type on every version.
 */
package helpers;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

/**
 * ContextCompat.registerReceiver and ServiceCompat.startForeground with a service type as later
 * androidx core versions have them (the served androidx core 1.6.0 lacks both).
 */
public class CompatHelper {
    public static final int RECEIVER_EXPORTED = Context.RECEIVER_EXPORTED;
    public static final int RECEIVER_NOT_EXPORTED = Context.RECEIVER_NOT_EXPORTED;

    public static void registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter, int flags) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, flags);
        } else if ((flags & RECEIVER_NOT_EXPORTED) != 0) {
            context.registerReceiver(receiver, filter, context.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    public static void startForeground(Service service, int id, Notification notification, int foregroundServiceType) {
        // The typed startForeground overload arrived in API 29; older versions get the plain call
        // and the service type is dropped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            service.startForeground(id, notification, foregroundServiceType);
        } else {
            service.startForeground(id, notification);
        }
    }
}
