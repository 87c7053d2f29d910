package app.helper;

/**
 * Callback the main screen hands to its tabs: a lock setting or the set of locked apps changed.
 */
public interface ImageViewerFragment {
    void onSettingChanged();
}
