package listeners;

/**
 * Two callers take this listener: the lock engine tells its host that the foreground may need a
 * fresh look (onLockEngineEvent; the accessibility service re-reads its active window), and the
 * foreground monitors report a new app in front (onForegroundChanged). Each implementer overrides
 * the call it takes.
 */
public interface LockListener {
    default void onLockEngineEvent() {
    }

    default void onForegroundChanged(String packageName, String activityName) {
    }
}
