/*
 * Serves an Ad Manager banner as a mediated banner ad. loadAd reads the ad unit id from the server
 * parameters, builds an AdManagerAdView sized from the configuration, and registers this object as
 * its listener. A successful load reports success and keeps the callback it returns; later click,
 * impression, open and close events go to that callback. A failed load reports failure and drops
 * the view.
 */
package ads.banner;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationBannerAd;
import com.google.android.gms.ads.mediation.MediationBannerAdCallback;
import com.google.android.gms.ads.mediation.MediationBannerAdConfiguration;

import java.util.Objects;

public class AdManagerBannerAdapter extends AdListener implements MediationBannerAd {
    private MediationAdLoadCallback<MediationBannerAd, MediationBannerAdCallback> adLoadCallback;
    private MediationBannerAdConfiguration adConfiguration;
    /**
     * Null until onAdLoaded. The event forwarders check it, so events arriving before a successful
     * load are dropped.
     */
    private MediationBannerAdCallback adCallback;
    private AdManagerAdView adView;
    private final String logTag = "GN#: BannerAdLoader";

    public AdManagerBannerAdapter(MediationBannerAdConfiguration mediationBannerAdConfiguration,
                                  MediationAdLoadCallback mediationAdLoadCallback){
        this.adConfiguration = mediationBannerAdConfiguration;
        this.adLoadCallback = mediationAdLoadCallback;
    }

    /**
     * Converts the requested size from pixels back to dp using the system display density.
     * Example: a 320x50 size at density 2.0 gives 640x100 pixels, and 640/2 and 100/2 round back
     * to 320x50.
     */
    private AdSize createAdSize(Context context) {
        AdSize adSize = this.adConfiguration.getAdSize();

        int width = adSize.getWidthInPixels(context);
        int height = adSize.getHeightInPixels(context);
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        float widthDp = (float)width / displayMetrics.density;
        float heightDp = (float)height / displayMetrics.density;

        return new AdSize(Math.round(widthDp), Math.round(heightDp));
    }

    private String getAdUnitId() {
        return this.adConfiguration.getServerParameters().getString("parameter");
    }

    public void loadAd() {
        // Without a configuration or a load callback nothing can be reported, so loading is
        // skipped silently.
        if (this.adConfiguration == null || this.adLoadCallback == null) {
            return;
        }

        String adUnitId = getAdUnitId();
        // An empty or null id fails at once with error code 100, and no view is created.
        if (TextUtils.isEmpty(adUnitId)) {
            this.adLoadCallback.onFailure(new AdError(100, "Ad unit id is empty", "jp.co.geniee.gnadmobadmanageradapter.GNAdModAdManagerAdapter"));
            return;
        }
        Context context = this.adConfiguration.getContext();

        AdManagerAdRequest adRequest = new AdManagerAdRequest.Builder().build();
        this.adView = new AdManagerAdView(context);
        this.adView.setAdSize(createAdSize(context));
        this.adView.setAdUnitId(adUnitId);
        this.adView.setAdListener(this);
        this.adView.loadAd(adRequest);
    }

    @Override
    public View getView() {
        return this.adView;
    }

    @Override
    public void onAdClicked() {
        super.onAdClicked();
        if (this.adCallback != null) {
            this.adCallback.reportAdClicked();
        }
    }

    @Override
    public void onAdClosed() {
        super.onAdClosed();
        if (this.adCallback != null) {
            this.adCallback.onAdClosed();
        }
    }

    @Override
    public void onAdFailedToLoad(LoadAdError loadAdError) {
        super.onAdFailedToLoad(loadAdError);
        loadAdError.getMessage();

        ResponseInfo responseInfo = loadAdError.getResponseInfo();
        if (responseInfo != null) {
            Objects.toString(responseInfo.getAdapterResponses());
        }
        // adLoadCallback is non-null here, because loadAd only attaches this listener after
        // checking it.
        this.adLoadCallback.onFailure(loadAdError);
        this.adView = null;
    }

    @Override
    public void onAdImpression() {
        super.onAdImpression();
        if (this.adCallback != null) {
            this.adCallback.reportAdImpression();
        }
    }

    @Override
    public void onAdLoaded() {
        super.onAdLoaded();

        // onSuccess returns the callback that later ad events are reported through.
        this.adCallback = this.adLoadCallback.onSuccess(this);
    }

    @Override
    public void onAdOpened() {
        super.onAdOpened();
        if (this.adCallback != null) {
            this.adCallback.onAdOpened();
        }
    }
}
