package app.listeners;

/**
 * Called by the host's periodic timer.
 */
public interface RefreshListener {
    void onRefresh();
}
