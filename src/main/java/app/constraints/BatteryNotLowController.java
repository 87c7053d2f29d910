/*
 * Keeps work specs that require battery not low constrained while the battery tracker reports
 * false. Tracker values flow through the shared ConstraintController logic for tracking and
 * callbacks.
 */
package app.constraints;

import androidx.work.impl.model.WorkSpec;
import androidx.work.impl.utils.taskexecutor.TaskExecutor;

import android.content.Context;

import androidx.annotation.NonNull;

import androidx.work.impl.constraints.trackers.Trackers;

/**
 * A {@link ConstraintController} that listens to updates to whether the battery is low.
 */
public class BatteryNotLowController extends ConstraintController<Boolean> {

    public BatteryNotLowController(Context context, TaskExecutor taskExecutor) {
        // Takes its tracker from Trackers.getInstance, so it shares whatever tracker instance that
        // call returns.
        super(Trackers.getInstance(context, taskExecutor).getBatteryNotLowTracker());
    }

    @Override
    boolean isSpecRelevant(@NonNull WorkSpec spec) {
        return spec.constraints.requiresBatteryNotLow();
    }

    /**
     * A tracker value of false gives true, which the base class treats as violated.
     */
    @Override
    boolean isConstrained(@NonNull Boolean isBatteryNotLowValue) {
        // If the battery level is low, we are constrained.
        return !isBatteryNotLowValue;
    }
}
