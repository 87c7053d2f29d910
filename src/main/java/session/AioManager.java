package session;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.galberia.applocker.lockmanager.LockEngine;

import app.resources.PermissionHelper;
import listeners.AppEventListener;
import listeners.LockEventListener;
import listeners.LockListener;
import listeners.RecentsListener;
import lockmanager.ActivityManagerMonitor;
import lockmanager.ForegroundMonitor;
import lockmanager.UsageStatsMonitor;

/**
 * Owns the source of foreground events and hands each (package, class) to the lock engine: a new
 * package in front goes to checkLock, another activity of the package in front to onWindowChanged.
 * Started by the foreground service it polls usage stats (or the running processes without usage
 * access); started by the accessibility service it only filters the events that service sends in
 * through the dispatcher.
 */
public class AioManager implements LockListener, RecentsListener {
    private final LockEventListener lockEventListener;
    private final AppEventListener appEventListener;
    private final HandlerThread monitorThread;
    private final HandlerThread dispatchThread;
    private final Handler monitorHandler;
    private final Handler dispatchHandler;
    private final ForegroundMonitor monitor;
    private final Dispatcher dispatcher;

    public AioManager(LockEventListener lockEventListener, AppEventListener appEventListener, Context context, LockEngine.EngineStartedFrom startedFrom) {
        this.lockEventListener = lockEventListener;
        this.appEventListener = appEventListener;
        monitorThread = new HandlerThread("AioMonitorThread");
        monitorThread.start();
        monitorHandler = new Handler(monitorThread.getLooper());
        dispatchThread = new HandlerThread("AioDispatchThread");
        dispatchThread.start();
        dispatchHandler = new Handler(dispatchThread.getLooper());

        if (startedFrom == LockEngine.EngineStartedFrom.SERVICE) {
            if (PermissionHelper.hasUsageAccess(context)) {
                monitor = new UsageStatsMonitor(monitorHandler, dispatchHandler, this, this, context);
            } else {
                monitor = new ActivityManagerMonitor(monitorHandler, this, this, context, dispatchHandler);
            }
            monitorHandler.post(monitor);
        } else {
            // Events come in through the dispatcher; the monitor only filters them
            monitor = new ForegroundMonitor(monitorHandler, this, this, context, dispatchHandler);
        }
        dispatcher = new Dispatcher();
    }

    public Dispatcher getDispatcher() {
        return dispatcher;
    }

    /** The device was unlocked: the app in front counts as new and is looked at again. */
    public void onUserPresent() {
        monitor.resetCurrent();
        dispatchHandler.post(new Runnable() {
            @Override
            public void run() {
                appEventListener.onStatusChanged();
            }
        });
    }

    public void release() {
        monitorHandler.removeCallbacksAndMessages(null);
        dispatchHandler.removeCallbacksAndMessages(null);
        monitorThread.quit();
        dispatchThread.quit();
    }

    @Override
    public void onForegroundChanged(String packageName, String activityName) {
        lockEventListener.checkLock(packageName, activityName);
    }

    @Override
    public void onActivityChanged(String packageName, String activityName) {
        lockEventListener.onWindowChanged(packageName, activityName);
    }

    public class Dispatcher {
        /** A window change seen by the caller; filtered like the monitor's own events. */
        public void send(String packageName, String className) {
            monitor.scheduleChange(packageName, className);
        }

        /** Passed on as a new package in front, without filtering. */
        public void post(String packageName, String className) {
            monitor.scheduleActivityChange(packageName, className);
        }

        /** Forgets the app in front, so that its next event is reported again. */
        public void clear() {
            monitor.resetCurrent();
        }
    }
}
