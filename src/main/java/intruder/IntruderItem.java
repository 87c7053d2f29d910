package intruder;

/**
 * One intruder photo of the intruder folder: the app and lock type (1 fingerprint, 2 pattern,
 * 3 PIN) and the time read from its file name, its path, and whether it is selected in the list.
 */
public class IntruderItem {
    private final String appName;
    private final int lockType;
    private final String path;
    private final long time;
    private boolean selected;

    public IntruderItem(String appName, int lockType, String path, long time) {
        this.appName = appName;
        this.lockType = lockType;
        this.path = path;
        this.time = time;
    }

    public String getAppName() {
        return appName;
    }

    public int getLockType() {
        return lockType;
    }

    public String getPath() {
        return path;
    }

    public long getTime() {
        return time;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
