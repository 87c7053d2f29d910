package app.ads;

/**
 * Told by the host when the remove-ads purchase state is known.
 */
public interface AdsListener {
    void onAdsRemoved();

    void onAdsActive();
}
