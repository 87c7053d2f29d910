/*
 * Finds the foreground app by polling the running app processes and feeds its package into the
 * shared change logic in ForegroundMonitor. Each run reads a hidden processState field through
 * reflection. It takes the first process that has foreground importance, an unknown reason code
 * and a state of 2, or any process with that importance and reason code if the field can't be
 * read. It reports that process's first package, then reposts itself on handler.
 */
package lockmanager;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Handler;

import java.lang.reflect.Field;
import java.util.List;

import listeners.LockListener;
import listeners.RecentsListener;

public class ActivityManagerMonitor extends ForegroundMonitor {
    private String lastPackage = "";
    private String lastActivity = "";
    private ActivityManager activityManager;
    public ActivityManagerMonitor(Handler handler, LockListener lockListener,RecentsListener recentsListener,Context context, Handler postHandler) {
        super(handler,lockListener,recentsListener,context,postHandler);
        activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    }

    @Override
    public void onAppChanged(String packageName, String activityName) {
        super.onAppChanged(packageName, activityName);
    }

    @Override
    public void run() {
        Field field = null;
        try{
            field = ActivityManager.RunningAppProcessInfo.class.getDeclaredField("processState");
        }catch (Exception e){}
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        ActivityManager.RunningAppProcessInfo foreground=null;
        if (processes != null) {

            for (ActivityManager.RunningAppProcessInfo process : processes) {

                if ((process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) && (process.importanceReasonCode == ActivityManager.RunningAppProcessInfo.REASON_UNKNOWN)) {
                    Integer state = null;
                    // When the field lookup failed, field is null and getInt throws, which is
                    // caught here, so state stays null.
                    try {
                        state = field.getInt(process);
                    } catch (Exception e) {}
                    // Where the hidden field can't be read, the foreground importance decides alone.
                    if (field == null || state != null && state == 2) {
                        foreground = process;
                        break;
                    }
                }
            }

        }
        if(foreground!=null){
            // Only the first of the process's packages is reported.
            lastPackage  = foreground.pkgList[0];
        }else{
            // No match reports an empty package, which counts as a package change whenever the
            // current package is non-empty.
            lastPackage = "";
        }
        // This monitor knows no activity, so it always passes "1". After the first report for a
        // package, the same-package branch of onAppChanged sees "1" equal to "1" and returns, so
        // only package switches reach a listener.
        onAppChanged(lastPackage,"1");
        // Reposts every checkIntervalMs (30 ms) with no check of running.
        handler.postDelayed(this,checkIntervalMs);
    }
}
