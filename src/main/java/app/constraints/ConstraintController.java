/*
 * Holds the ids of tracked work specs that a subclass deems relevant and subscribes to a
 * ConstraintTracker only while that set is non-empty. Each tracker value is reported to one
 * callback. Subclasses decide relevance and whether a value violates the constraint, and this
 * class turns that answer into onConstraintMet or onConstraintNotMet calls that carry the id list.
 * The latest value is cached so that setTrackedSpecs and setCallback can report at once, without
 * waiting for the next change.
 */
package app.constraints;

import androidx.work.impl.model.WorkSpec;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import androidx.work.impl.constraints.ConstraintListener;
import androidx.work.impl.constraints.trackers.ConstraintTracker;

import java.util.ArrayList;
import java.util.List;

/**
 * A controller for constraint changes that allows clients to associate specific work spec ids
 * with each constraint they want to track.
 *
 * @param <T> The type of data the {@link ConstraintTracker} returns.
 */
public abstract class ConstraintController<T> implements ConstraintListener<T> {

    /**
     * Ids of relevant specs from the last setTrackedSpecs call. Duplicate ids in the input stay
     * duplicated, and callbacks receive this list itself rather than a copy.
     */
    private final List<String> matchingWorkSpecIds = new ArrayList<>();

    /**
     * Last tracker value, which stays null until the first onConstraintChanged call.
     */
    private T mCurrentValue;
    private OnConstraintUpdatedCallback callback;

    private ConstraintTracker<T> tracker; 

    ConstraintController(@NonNull ConstraintTracker<T> tracker) {
        this.tracker = tracker;
    }

    /**
     * Does nothing when no spec is tracked or no callback is set. A null value counts as not met,
     * so callers hear onConstraintNotMet until a real value arrives.
     */
    private void notifyCallback(OnConstraintUpdatedCallback callback, T value) {
        if (matchingWorkSpecIds.isEmpty() || callback == null) {
            return;
        }
        if (value == null || isConstrained(value)) {
            callback.onConstraintNotMet(matchingWorkSpecIds);
        } else {
            callback.onConstraintMet(matchingWorkSpecIds);
        }
    }

    @Override
    public void onConstraintChanged(@Nullable T newValue) {
        mCurrentValue = newValue;
        notifyCallback(callback, mCurrentValue);
    }

    
    /**
     * Unlike notifyCallback, a null value means not constrained here. The result is true only when
     * a value is known, it violates the constraint, and the id is tracked.
     */
    public boolean isConstrained(@NonNull String workSpecId) {
        return mCurrentValue != null
                && isConstrained(mCurrentValue)
                && matchingWorkSpecIds.contains(workSpecId);
    }

    /**
     * Replaces the current collection of tracked {@link WorkSpec}.
     *
     * @param workSpecs The new collection of {@link WorkSpec} to track
     */
    public void setTrackedSpecs(@NonNull Iterable<WorkSpec> workSpecs) {
        matchingWorkSpecIds.clear();
        for (WorkSpec workSpec : workSpecs) {
            if (isSpecRelevant(workSpec)) {
                matchingWorkSpecIds.add(workSpec.id);
            }
        }
        // The tracker listener follows the list: it is removed when no spec is relevant and added
        // otherwise. The current value is then reported to the new set at once.
        if (matchingWorkSpecIds.isEmpty()) {
            tracker.removeListener(this);
        } else {
            tracker.addListener(this);
        }
        notifyCallback(callback, mCurrentValue);
    }

    /**
     * Resets the internal state.
     */
    public void reset() {
        // Removes the listener only if something was tracked. The callback and the cached value
        // are kept, so a later setTrackedSpecs call reports the old value.
        if (!matchingWorkSpecIds.isEmpty()) {
            matchingWorkSpecIds.clear();
            tracker.removeListener(this);
        }
    }

    /**
     * Set a callback for tracking constraints.
     *
     * @param callback The callback to call when constraint state changes.
     */
    public void setCallback(@Nullable OnConstraintUpdatedCallback callback) {
        // Setting the same callback again does nothing. A new callback is told the current state
        // at once, provided some specs are tracked.
        if (this.callback != callback) {
            this.callback = callback;
            notifyCallback(this.callback, mCurrentValue);
        }
    }

    /**
     * Checks whether a WorkSpec is actually relevant to this controller.
     *
     * @param spec The WorkSpec to check
     * @return true if the ConstraintController is enabled for this WorkSpec
     */
    abstract boolean isSpecRelevant(@NonNull WorkSpec spec);

    /**
     * Checks whether the current value violates the constraint.
     *
     * @param value The current value
     * @return true if the constraint is violated.
     */
    abstract boolean isConstrained(@NonNull T value);

    public interface OnConstraintUpdatedCallback {
        /**
         * Called when the controller's constraints are met.
         *
         * @param workSpecIds A list of work spec IDs that are affected by the constraint state
         *
         */
        void onConstraintMet(@NonNull List<String> workSpecIds);

        /**
         * Called when the controller's constraints are not met.
         *
         * @param workSpecIds A list of work spec IDs that are affected by the constraint state
         */
        void onConstraintNotMet(@NonNull List<String> workSpecIds);
    }
}
