/*
 * Tracks specs that require a NOT_ROAMING network and treats them as constrained while the device
 * is offline or roaming.
 */
package app.constraints;

import androidx.work.impl.model.WorkSpec;
import androidx.work.impl.utils.taskexecutor.TaskExecutor;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Logger;
import androidx.work.NetworkType;

import androidx.work.impl.constraints.NetworkState;
import androidx.work.impl.constraints.trackers.Trackers;

public class NetworkNotRoamingController extends ConstraintController<NetworkState> {
    private static final String TAG = Logger.tagWithPrefix("NetworkNotRoamingCtrlr");

    public NetworkNotRoamingController(Context context, TaskExecutor taskExecutor) {
        super(Trackers.getInstance(context, taskExecutor).getNetworkStateTracker());
    }

    @Override
    boolean isSpecRelevant(@NonNull WorkSpec workSpec) {
        return workSpec.constraints.getRequiredNetworkType() == NetworkType.NOT_ROAMING;
    }

    @Override
    boolean isConstrained(@NonNull NetworkState state) {
        // A spec may run only when the device is connected and not roaming. Being connected while
        // roaming gives true, meaning constrained.
        return !state.isConnected() || !state.isNotRoaming();
    }
}
