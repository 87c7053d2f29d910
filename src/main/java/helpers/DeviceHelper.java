package helpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * Tells its listener when an app is installed (onPackageAdded) or an installed one is updated or
 * changed (onPackageChanged).
 */
public class DeviceHelper {
    private final Context context;
    private Listener listener;
    private boolean registered = false;

    private final BroadcastReceiver packageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (listener == null || intent == null || intent.getAction() == null || intent.getData() == null)
                return;
            String packageName = intent.getData().getSchemeSpecificPart();
            if (packageName == null)
                return;
            // An update also sends PACKAGE_ADDED, marked as replacing
            if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED) && !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                listener.onPackageAdded(packageName);
            } else if (intent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED) || intent.getAction().equals(Intent.ACTION_PACKAGE_CHANGED)) {
                listener.onPackageChanged(packageName);
            }
        }
    };

    public DeviceHelper(Context context) {
        this.context = context;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void start() {
        if (registered)
            return;
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        filter.addDataScheme("package");
        CompatHelper.registerReceiver(context, packageReceiver, filter, CompatHelper.RECEIVER_EXPORTED);
        registered = true;
    }

    public void stop() {
        if (!registered)
            return;
        try {
            context.unregisterReceiver(packageReceiver);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        registered = false;
    }

    public interface Listener {
        void onPackageAdded(String packageName);

        void onPackageChanged(String packageName);
    }
}
