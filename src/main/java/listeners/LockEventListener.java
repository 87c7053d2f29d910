package listeners;

/**
 * Where the foreground events end up: the lock engine decides whether the app in front is locked.
 */
public interface LockEventListener {
    /** Another activity of a package came to the front. */
    void onWindowChanged(String packageName, String className);

    /** Another package came to the front. */
    void checkLock(String packageName, String className);
}
