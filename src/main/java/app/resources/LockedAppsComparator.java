package app.resources;

import com.galberia.applocker.database.models.ModelAppBase;

import java.util.Comparator;
import java.util.Map;

/**
 * Orders the app list: locked apps first, then by name, ignoring case.
 */
public class LockedAppsComparator implements Comparator<ModelAppBase> {
    private final Map<String, ModelAppBase> lockedApps;

    /** lockedApps is AppDao.getAllApps(), null when nothing is locked. */
    public LockedAppsComparator(Map<String, ModelAppBase> lockedApps) {
        this.lockedApps = lockedApps;
    }

    private boolean isLocked(ModelAppBase app) {
        return lockedApps != null && lockedApps.containsKey(app.getAppPackage());
    }

    @Override
    public int compare(ModelAppBase a, ModelAppBase b) {
        boolean lockedA = isLocked(a);
        boolean lockedB = isLocked(b);
        if (lockedA != lockedB) {
            return lockedA ? -1 : 1;
        }
        String nameA = a.getAppName() == null ? "" : a.getAppName();
        String nameB = b.getAppName() == null ? "" : b.getAppName();
        return nameA.compareToIgnoreCase(nameB);
    }
}
