package listeners;

/**
 * Told by the foreground monitors when another activity of the app already in front comes up
 * (for example the recents screen of the launcher).
 */
public interface RecentsListener {
    void onActivityChanged(String packageName, String activityName);
}
