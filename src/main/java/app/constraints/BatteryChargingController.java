/*
 * Keeps work specs that require charging constrained whenever the charging tracker reports false.
 * Tracking and callbacks come from the shared ConstraintController logic.
 */
package app.constraints;

import androidx.work.impl.model.WorkSpec;
import androidx.work.impl.utils.taskexecutor.TaskExecutor;

import android.content.Context;

import androidx.annotation.NonNull;

import androidx.work.impl.constraints.trackers.Trackers;

/**
 * A {@link ConstraintController} that listens to updates to whether the battery is charging or not.
 */
public class BatteryChargingController extends ConstraintController<Boolean> {

    public BatteryChargingController(Context context, TaskExecutor taskExecutor) {
        // Takes its tracker from Trackers.getInstance, so it shares whatever tracker instance that
        // call returns.
        super(Trackers.getInstance(context, taskExecutor).getBatteryChargingTracker());
    }

    @Override
    boolean isSpecRelevant(@NonNull WorkSpec spec) {
        return spec.constraints.requiresCharging();
    }

    /**
     * A tracker value of false gives true, which the base class treats as violated.
     */
    @Override
    boolean isConstrained(@NonNull Boolean isBatteryChargingValue) {
        // If the battery is *not* charging, we are constrained.
        return !isBatteryChargingValue;
    }
}
