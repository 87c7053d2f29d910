/*
 * Turns package broadcasts into two listener calls keyed by package name; ReceiverHelper registers
 * this filter on start() and passes each intent here.
 */
package helpers;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Tells its listener when an app is installed (onPackageAdded) or an installed one is updated or
 * changed (onPackageChanged).
 */
public class DeviceHelper extends ReceiverHelper {
    private Listener listener;

    public DeviceHelper(Context context) {
        super(context);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected IntentFilter createFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        // Package broadcasts carry a package: URI, so without this scheme the filter would match
        // none of them.
        filter.addDataScheme("package");
        return filter;
    }

    @Override
    protected void onReceive(Intent intent) {
        if (listener == null || intent.getData() == null)
            return;
        // The scheme-specific part of a package:name URI is the bare package name.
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

    public interface Listener {
        void onPackageAdded(String packageName);

        void onPackageChanged(String packageName);
    }
}
