/*
 * Polls every 200 ms for up to 60 seconds to see whether the permission picked by the tag (overlay
 * or usage access) has been granted. When it has, the timer cancels itself and runs the callback
 * once. Each tick checks on a new thread, and the shared lock makes those checks run one at a time.
 * onFinish interrupts the most recently started thread.
 */
package com.galberia.applocker;

import android.content.Context;
import android.os.CountDownTimer;

import app.resources.PermissionHelper;

public class PermissionTimer extends CountDownTimer {

    private final Object lock = new Object();
    private final TimerTag tag;
    private final Callback callback;
    private final Context context;
    /**
     * Holds only the latest tick's thread, replaced on each tick.
     */
    private Thread worker;
    /**
     * Set by the first worker that sees the permission, so workers queued behind it on the lock
     * don't run the callback again.
     */
    private boolean granted = false;

    public PermissionTimer(Context context, TimerTag tag, Callback callback) {
        // 60000 ms with a 200 ms interval gives up to about 300 ticks.
        super(60000, 200);
        this.context = context;
        this.tag = tag;
        this.callback = callback;
    }

    @Override
    public void onFinish() {
        if(worker != null){
            worker.interrupt();
            worker = null;
        }
    }

    @Override
    public void onTick(long millisUntilFinished) {
        worker  = new Thread(new Runnable() {
            @Override
            public void run() {
                // The callback runs on this worker thread, not on the thread that started the
                // timer.
                synchronized (lock){
                    boolean isActive = false;

                    switch (tag){
                        case OVERLAY:
                            isActive = PermissionHelper.hasOverlayPermission(context);
                            break;
                        case USAGE_ACCESS:
                            isActive = PermissionHelper.hasUsageAccess(context);
                            break;
                        case NONE:
                            // A timer built with NONE throws on its first tick's worker thread.
                            throw new RuntimeException("Can't Reach");
                    }

                    if(isActive && !granted){
                        granted = true;
                        PermissionTimer.this.cancel();
                        callback.invoke();
                    }
                }
            }
        });
        worker.start();
    }

    public enum TimerTag{
        OVERLAY,USAGE_ACCESS,NONE
    }

    public interface Callback{
        void invoke();
    }


}
