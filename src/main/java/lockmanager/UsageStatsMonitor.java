/*
 * Reads UsageStatsManager events on handler and dispatches each new move-to-foreground event to
 * onAppChanged on dispatchHandler. Each run queries a window that reaches back 5 s plus the time
 * since the previous run, and 2.5 s ahead. Consecutive windows overlap, so lastEventTime skips
 * events already dispatched. Exceptions in the query loop are recorded with Crashlytics, and
 * polling continues.
 */
package lockmanager;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.Handler;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import listeners.LockListener;
import listeners.RecentsListener;

public class UsageStatsMonitor extends ForegroundMonitor {
     /**
      * Set at construction, so the first elapsedTime is the delay before the first run.
      */
     private long lastCheck = System.currentTimeMillis();
    UsageStatsManager usageStatsManager;
    private long currentTime = 0;
    long elapsedTime = 0;
    private long lastEventTime = 0;
    UsageEvents usageEvents;
    /**
     * One reusable buffer: getNextEvent refills it, so each event's names are handed to a new
     * UsageEventTask before the next read.
     */
    private UsageEvents.Event event;
    Handler dispatchHandler;


    public UsageStatsMonitor(Handler handler,Handler dispatchHandler,LockListener lockListener, RecentsListener recentsListener, Context context) {
        // dispatchHandler also serves as the base class's postHandler, so scheduled changes and
        // usage events share one thread.
        super(handler,lockListener,recentsListener,context, dispatchHandler);
        this.usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        this.event = new UsageEvents.Event();
        this.dispatchHandler = dispatchHandler;
    }

    @Override
    public void onAppChanged(String packageName, String activityName) {
        super.onAppChanged(packageName, activityName);
    }

    @Override
    public void run() {
            if (running) {

                currentTime = System.currentTimeMillis();

                elapsedTime = currentTime - lastCheck;
                lastCheck = currentTime;

                try {
                    // Example: a run at 10,000 ms whose previous run was at 9,970 ms gives
                    // elapsedTime 30 and queries 4,970 to 12,500 ms.
                    usageEvents = usageStatsManager.queryEvents(currentTime - (5000+elapsedTime), currentTime+2500);

                    while (usageEvents.hasNextEvent()) {
                        usageEvents.getNextEvent(event);
                        // The comparison is strict and lastEventTime only grows, so a later event
                        // with the same timestamp as the last dispatched one is dropped.
                        if (event.getTimeStamp()> lastEventTime && event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                           lastEventTime = event.getTimeStamp();
                            dispatchHandler.post(new UsageEventTask(event.getPackageName(),event.getClassName()));
                        }
                    }
                    } catch(Exception e){
                        // The rest of this window's events are lost, but the next run's window
                        // reaches back over them.
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
                else{
                    // Keeping lastCheck current while paused stops the first window after resuming
                    // from spanning the whole pause.
                    lastCheck = System.currentTimeMillis();
                }

            // Reposts every checkIntervalMs whether or not running is set.
            handler.postDelayed(this, checkIntervalMs);
        }


    /**
     * Holds one event's names so onAppChanged can run later on dispatchHandler.
     */
    protected class UsageEventTask implements Runnable {
        private final String packageName;
        private final String className;

        public UsageEventTask(String packageName, String className) {
            this.packageName = packageName;
            this.className = className;

        }

        @Override
        public void run() {
            onAppChanged(packageName,className);
        }
    }
}
