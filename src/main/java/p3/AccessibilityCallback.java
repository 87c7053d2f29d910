package p3;

import listeners.LockListener;

/**
 * The accessibility service as the lock engine's listener: an engine event makes it read its
 * active window again.
 */
public interface AccessibilityCallback extends LockListener {
    void checkActiveWindow();

    @Override
    default void onLockEngineEvent() {
        checkActiveWindow();
    }
}
