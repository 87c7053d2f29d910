/*
 * Base for foreground-app monitors: subclasses feed package and activity names into onAppChanged,
 * which aliases them and picks the listener to tell. A switch to another package goes to
 * lockListener.onForegroundChanged. A new activity within the same package goes to
 * recentsListener.onActivityChanged, except in a DefaultForegroundMonitor. currentPackage and
 * currentActivity hold the last app seen and are compared on each call. scheduleChange and
 * resetCurrent post their work to postHandler, so those reads and writes run on its thread in
 * posting order.
 */
package lockmanager;

import android.content.Context;
import android.os.Build;
import android.os.Handler;

import com.galberia.applocker.lockmanager.Activities.AIOActivity;
import com.galberia.applocker.lockmanager.Activities.LockViewActivity;

import app.packagenames.ActivityAliases;
import app.packagenames.PackageAliases;
import listeners.LockListener;
import listeners.RecentsListener;

public class ForegroundMonitor implements Runnable {

    /**
     * Delay in milliseconds between polls; subclass run loops repost themselves with it.
     */
    protected final int checkIntervalMs = 30;
    /**
     * Both start empty, so the first non-empty package reported counts as a package change.
     */
    protected String currentPackage = "";
    protected String currentActivity = "";
    protected Handler handler;
    /**
     * Volatile so a write from another thread is seen here; while false, scheduleChange drops
     * changes and UsageStatsMonitor skips its queries.
     */
    protected volatile boolean running = true;
    protected LockListener lockListener;
    protected RecentsListener recentsListener;

    /**
     * Compared case-insensitively in onAppChanged to route this app's own screens down a separate
     * branch.
     */
    protected String ownPackage = "com.galberia.applocker";
    protected String tag = "LockManager";
    boolean isDefault = false;
    Handler postHandler;
    private Context context;
    /**
     * Computed once; below Android 14, onAppChanged skips two activities entirely.
     */
    private final boolean isAndroid14Plus = Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE;

    private final PrimaryNotifier primaryNotifier;
    private final SecondaryNotifier secondaryNotifier;

    public ForegroundMonitor(Handler handler, LockListener lockListener, RecentsListener recentsListener, Context context, Handler postHandler) {
        this.context = context;
        this.handler = handler;
        this.lockListener = lockListener;
        this.recentsListener = recentsListener;
        this.postHandler = postHandler;
        primaryNotifier = new PrimaryNotifier();
        secondaryNotifier = new SecondaryNotifier();
        // True only for DefaultForegroundMonitor instances; read in the same-package branch of
        // onAppChanged.
        isDefault = this instanceof DefaultForegroundMonitor;
    }

    /**
     * Leaves handler null, so the subclass run loops, which repost through handler, need the other
     * constructor.
     */
    public ForegroundMonitor( LockListener lockListener, RecentsListener recentsListener, Context context, Handler postHandler) {
        this.context = context;
        this.lockListener = lockListener;
        this.recentsListener = recentsListener;
        this.postHandler = postHandler;
        primaryNotifier = new PrimaryNotifier();
        secondaryNotifier = new SecondaryNotifier();
        isDefault = this instanceof DefaultForegroundMonitor;
    }

    /**
     * The base class does no polling; subclasses override this with their own loop.
     */
    @Override
    public void run() {

    }

    public void onAppChanged(String packageName, String activityName) {

        // This activity is reported under the other package named here, so it is handled as that
        // app.
        if (activityName.equalsIgnoreCase("com.google.android.gms.pay.main.PayActivity")) {
            packageName = "com.google.android.apps.walletnfcrel";
        }

        // Ignore the device credential confirmation screen
        if (activityName.equalsIgnoreCase("com.android.settings.password.ConfirmDeviceCredentialActivity"))
            return;

        // If self
        if (packageName.equalsIgnoreCase(ownPackage)) {

           // Dont lock Aio settings
           if(activityName.contains(AIOActivity.className)  )return;

            // Track the lock view; facebook and relock screens are also reported
            if (activityName.contains(LockViewActivity.className))
            {
                // The lock view becomes current without a listener call. When the locked app
                // returns, its package differs from this one and reaches lockListener again.
                // Example: current is app X, lock view shows (current becomes own package), then X
                // reappears and onForegroundChanged(X) fires.
                currentPackage = packageName;
                currentActivity = activityName;
            }
            // Own activities whose names contain these strings are recorded and passed to
            // lockListener. Other own activities fall through and leave the current state
            // unchanged.
            if (activityName.contains("facebook") ||
                    activityName.contains("ReLockActivity")) {
                currentPackage = packageName;
                currentActivity = activityName;
                lockListener.onForegroundChanged(packageName, activityName);
                return;
            }

        }
        // If not our self
        else {
            if (!currentPackage.equalsIgnoreCase(packageName)) {
                // Below Android 14 these activities are dropped without touching state, so the app
                // underneath stays current.
                if (!isAndroid14Plus && (activityName.equalsIgnoreCase("com.google.android.apps.gsa.staticplugins.opa.OpaActivity") || activityName.startsWith("com.google.android.apps.search.omnient.host")))
                {
                    return;
                }
                // From here on, currentPackage and currentActivity hold the values sent to the
                // listener, with aliases applied.
                currentPackage = packageName;
                currentActivity = activityName;
                // Both installer packages are reported under the single alias
                // lockerPackageInstaller.
                if (packageName.equalsIgnoreCase(PackageAliases.googlePackageInstaller) || packageName.equalsIgnoreCase(PackageAliases.androidPackageInstaller)) {
                    currentPackage = PackageAliases.lockerPackageInstaller;
                }
                // All three recents activity names are reported as recentsActivityPackage.
                if (activityName.equalsIgnoreCase("com.android.systemui.recents.RecentsActivity") || activityName.equalsIgnoreCase("com.android.systemui.recent.RecentsActivity") || activityName.equalsIgnoreCase("com.android.quickstep.RecentsActivity")) {
                    currentActivity = ActivityAliases.recentsActivityPackage;
                }
                lockListener.onForegroundChanged(currentPackage,currentActivity);
            } else{
                // A DefaultForegroundMonitor never reports activity changes within one package.
                if(isDefault)return;

                // A repeated report of the same activity changes nothing.
                if(currentActivity.equalsIgnoreCase(activityName))
                    return;

                currentPackage = packageName;
                currentActivity = activityName;

                if (packageName.equalsIgnoreCase(PackageAliases.googlePackageInstaller) || packageName.equalsIgnoreCase(PackageAliases.androidPackageInstaller)) {
                    currentPackage = PackageAliases.lockerPackageInstaller;
                }

                if (activityName.equalsIgnoreCase("com.android.systemui.recents.RecentsActivity") || activityName.equalsIgnoreCase("com.android.systemui.recent.RecentsActivity") || activityName.equalsIgnoreCase("com.android.quickstep.RecentsActivity")) {
                    currentActivity = ActivityAliases.recentsActivityPackage;
                }

                recentsListener.onActivityChanged(currentPackage,currentActivity);
            }
            // Overwrites the aliased values with the raw names, so the next comparison uses the
            // real package. A second report from the same installer therefore takes the
            // same-package branch, not the package-change branch.
            currentPackage = packageName;
            currentActivity = activityName;
        }
    }
    /**
     * Runs onAppChanged later on postHandler's thread, in posting order with the other posted
     * work.
     */
    public void scheduleChange(String packageName, String activityName) {
        if (!running) {
            return;
        }
        // A task of its own for each change, so a change not yet run is not overwritten.
        ChangeTask task = new ChangeTask();
        task.changedPackage = packageName;
        task.changedActivity =  activityName;
        postHandler.post(task);
    }

    /**
     * Skips onAppChanged: it ignores running, leaves the current state untouched and posts a
     * direct lockListener notification.
     */
    public void scheduleActivityChange(String packageName, String activityName) {
        ForegroundTask task = new ForegroundTask();
        task.foregroundPackage = packageName;
        task.foregroundActivity = activityName;
        postHandler.post(task);
    }

    /**
     * Cleared through postHandler so it is ordered after ChangeTasks already queued. Afterwards,
     * the next report of a non-own package reaches lockListener even if it is the same app.
     */
    public void resetCurrent() {
        postHandler.post(new Runnable() {
            @Override
            public void run() {
                currentPackage = "";
                currentActivity = "";
            }
        });
    }

    protected class PrimaryNotifier implements Runnable {
        private String pendingPackage = "";
        private String pendingActivity = "";

        @Override
        public void run() {
            // Listeners may be null, as DefaultForegroundMonitor passes null for both.
            if (lockListener != null) {
                lockListener.onForegroundChanged(pendingPackage, pendingActivity);
            }
        }
    }

    protected class SecondaryNotifier implements Runnable {
        private String pendingPackage = "";
        private String pendingActivity = "";

        @Override
        public void run() {
            if (recentsListener != null) {
                recentsListener.onActivityChanged(pendingPackage, pendingActivity);
            }
        }
    }
    /**
     * Fields are set by scheduleActivityChange before the task is posted.
     */
    class ForegroundTask implements Runnable {
        String foregroundPackage;
        String foregroundActivity;


        @Override
        public void run() {
            if (lockListener != null) {
                lockListener.onForegroundChanged(foregroundPackage, foregroundActivity);
            }
        }
    }
    /**
     * Carries one change from scheduleChange into onAppChanged on postHandler's thread.
     */
    class ChangeTask implements Runnable {
        String changedPackage;
        String changedActivity;


        @Override
        public void run() {
            onAppChanged(changedPackage, changedActivity);
        }
    }



}
