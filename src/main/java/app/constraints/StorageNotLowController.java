/*
 * Keeps specs that require storage not low constrained whenever the storage tracker reports false.
 */
package app.constraints;

import androidx.work.impl.model.WorkSpec;
import androidx.work.impl.utils.taskexecutor.TaskExecutor;

import android.content.Context;

import androidx.annotation.NonNull;

import androidx.work.impl.constraints.trackers.Trackers;

public class StorageNotLowController extends ConstraintController<Boolean> {

    public StorageNotLowController(Context context, TaskExecutor taskExecutor) {
        super(Trackers.getInstance(context, taskExecutor).getStorageNotLowTracker());
    }

    @Override
    boolean isSpecRelevant(@NonNull WorkSpec spec) {
        return spec.constraints.requiresStorageNotLow();
    }

    /**
     * A tracker value of false gives true, meaning violated, while true lets the specs run.
     */
    @Override
     boolean isConstrained(@NonNull Boolean value) {
        return !value;
    }
}
