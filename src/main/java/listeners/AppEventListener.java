package listeners;

/**
 * Told when the state around the foreground changes (the user unlocked the device), so that the
 * app in front is looked at again.
 */
public interface AppEventListener {
    void onStatusChanged();
}
