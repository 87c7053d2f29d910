/*
 * Tracks specs that require an unmetered network and keeps them constrained while the device is
 * offline or on a metered network.
 */
package app.constraints;

import androidx.work.impl.model.WorkSpec;
import androidx.work.impl.utils.taskexecutor.TaskExecutor;

import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.work.NetworkType;

import androidx.work.impl.constraints.NetworkState;
import androidx.work.impl.constraints.trackers.Trackers;

public class NetworkUnmeteredController extends ConstraintController<NetworkState> {

    public NetworkUnmeteredController(Context context, TaskExecutor taskExecutor) {
        super(Trackers.getInstance(context, taskExecutor).getNetworkStateTracker());
    }

    @Override
    boolean isSpecRelevant(@NonNull WorkSpec workSpec) {
        // TEMPORARILY_UNMETERED specs count as relevant only on API 30 and up. On older levels
        // this controller never tracks them.
        return workSpec.constraints.getRequiredNetworkType() == NetworkType.UNMETERED
                || (Build.VERSION.SDK_INT >= 30
                && workSpec.constraints.getRequiredNetworkType() == NetworkType.TEMPORARILY_UNMETERED);
    }

    @Override
    boolean isConstrained(@NonNull NetworkState state) {
        // Being connected to a metered network gives true, meaning constrained, just as being
        // disconnected does.
        return !state.isConnected() || state.isMetered();
    }
}
