/*
 * Drives one main banner ad, plus an optional fallback banner, inside a FrameLayout hosted by a
 * lock screen. The constructor builds a hidden overlay and a BannerAdHelper, then pulls timing,
 * placement and size settings from RemoteConfigManager; the host then calls onResume, onPause,
 * onScreenOn, scheduleRefresh and cancelRefresh as the lock screen comes and goes. refreshAd
 * passes through a chain of gates (hidden ads, recent click, screen off, window hidden, expiry,
 * helper veto, pending request, reusable ad) before requestAd builds or reuses the AdView and
 * loads it. The AdListener callbacks write status, timestamps and the in-flight flag back for the
 * next refreshAd to read, and a no-fill can bring up the fallback view. The destroy, hide, pause
 * and refresh paths change the two AdView references while holding adLock.
 */
package com.galberia.applocker.helper;

import android.content.Context;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.galberia.applocker.R;
import com.galberia.applocker.lockmanager.Activities.LockViewActivity;
import com.galberia.applocker.lockmanager.Views.LockScreenView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;

import g3.BannerAdHelper;
import g3.AnalyticsLogger;
import g3.RemoteConfigManager;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import app.resources.AppInfo;

import app.util2.ImageSize;

public class AdsManager {
    /**
     * Monitor shared by the paths that create, hide, pause, refresh or destroy the AdView fields;
     * Java monitors are reentrant, so refreshAd can call hideMainAd or destroyMainAd while already
     * holding it.
     */
    final Object adLock = new Object();
    /**
     * Started for each request outside load logic 3, then stopped with a "loaded" or "failed"
     * attribute by the main listener, or stopped and cleared by destroyMainAd.
     */
    Trace trace;
    LinearLayout mainView, titleView;
    /**
     * When true, refreshAd keeps the main banner hidden for adHideDurationMillis after a click on
     * it.
     */
    boolean hideAfterClick = false;
    /**
     * Overlay handed to BannerAdHelper; it starts GONE, and createAdView calls bringToFront on it
     * so it draws above each new AdView.
     */
    LinearLayout bannerContainer;
    private Context context;
    BannerAdHelper helper;
    int pixelSize;
    private AdSize adSize;
    private int adSizeType = 1; // 0-banner,1-adaptive,2-medium
    private FrameLayout container;
    // Ad loading
    long refreshIntervalMillis = 15L;
    /**
     * These starting values are replaced in the constructor, where readConfig either turns remote
     * seconds into milliseconds or applies its own defaults.
     */
    long loadedInvisibleKeepMillis = 15L;
    /**
     * Total visible time, summed in accumulatedVisibleMillis, that load logic 2 waits for before
     * requesting a new ad.
     */
    long adShowDurationMillis = 15L;
    /**
     * Length of the post-click hiding window, measured from lastClickTime in refreshAd.
     */
    long adHideDurationMillis = 5L;

    /**
     * Delay, in seconds, before the destroy task posted by scheduleRetry runs.
     */
    long destroyScreenOffDelaySeconds = 600L;
    /**
     * With this set, refreshAd hides a banner whose last successful load is older than
     * expiryMinutes instead of showing it.
     */
    boolean hideExpiredBanner = false;
    float dpSize = 5;
    private AdView adView;
    private AdView fallbackAdView;
    /**
     * Set by a click on the main ad and cleared by the next response, by resetState, or by
     * refreshAd once the hiding window has passed.
     */
    boolean pendingClick = false;
    LockScreenView lockScreen;
    private AppInfo appInfo;
    private Handler handler;
    /**
     * Limits load logic 3 to one load per AdView; resetState clears it, so a rebuilt view can load
     * again.
     */
    private boolean adRequested = false;
    /**
     * Starting as FailedToLoad, with lastResponseTime at zero, makes the first refresh pass the
     * failure-interval test at once.
     */
    private BannerAdStatus status = BannerAdStatus.FailedToLoad;
    // Timestamps
    long lastClickTime = 0;
    long lastResponseTime = 0;
    long lastRequestTime = 0;
    long lastLoadTime = 0;
    /**
     * True from a load call until the listener answers, or until refreshAd stops waiting after 90
     * seconds.
     */
    private final AtomicBoolean adRequestInFlight = new AtomicBoolean(false);
    long lastVisibleTime = 0;
    /**
     * Large sentinel, so the show-duration test in refreshAd passes until onAdLoaded sets it to
     * zero.
     */
    long accumulatedVisibleMillis = 999999999;
    long adCreatedTime = 0;
    // Ad logic
    long failRefreshIntervalMillis = 15L;
    /**
     * Chooses the request policy in refreshAd: 3 loads once per AdView, 2 uses visible time and a
     * 60-minute cap, and any other value uses the plain refresh and failure intervals.
     */
    int adLoadLogic = 1;
    /**
     * Lets getBannerLabel pick the fingerprint ad unit when appInfo.useFingerprint is nonzero.
     */
    boolean useSeparateAdUnit = false;
    boolean createAdRequestScreenOff = false;
    boolean createAdRequestWindowInvisible = false;
    boolean loadFallback = false;
    /**
     * After a no-fill, the fallback is loaded only when there has been no successful main load, or
     * when the last one is older than this many seconds.
     */
    long fallbackAdDelaySeconds = 3600;
    // Ad destroy
    long destroyMaxAgeSeconds = 21600;
    // 0-not destroy, 1-after pause, 2-after screen on
    int destroyLogic = 0;
    // Ad Placement
    int location = 0;
    /**
     * Age in minutes after which refreshAd treats the main banner as expired, when
     * hideExpiredBanner is set.
     */
    int expiryMinutes = 60;
    /**
     * Posted by scheduleRefresh, so refreshAd runs on the Handler built on the main looper.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            refreshAd();
        }
    };

    public AdsManager(Context context, FrameLayout layout, AdSize size, LockScreenView lockScreen, AppInfo appInfo) {
        this.context = context;
        this.container = layout;
        this.adSize = size;
        this.lockScreen = lockScreen;
        this.appInfo = appInfo;
        // Both layouts must be found before placeBannerView runs, because it moves the ad
        // container between them.
        mainView = (LinearLayout) lockScreen.findViewById(R.id.main_view);
        titleView = (LinearLayout) mainView.findViewById(R.id.view_title);
        resetState();
        // Created before readConfig, because updateAdSize in readConfig can reach destroyMainAd;
        // while no AdView exists, that call only resets state again.
        handler = new Handler(context.getMainLooper());

        // Converts 5 dp to pixels using the display density; at density 2.0 this gives 10.
        pixelSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpSize, context.getResources().getDisplayMetrics());
        createContainer();
        readConfig();
    }

    /**
     * Each interval setting is multiplied by 1000, so a remote value of 30 seconds becomes 30000
     * ms. Any exception resets every field to its default, including fields already assigned
     * before the failure, and records the exception with Crashlytics. pauseMainAd calls this too,
     * so settings refresh on each pause, and a changed size type destroys the current ads through
     * updateAdSize.
     */
    private void readConfig() {
        try {
            refreshIntervalMillis = 1000L * RemoteConfigManager.getInstance().getAdRefreshInterval();
            failRefreshIntervalMillis = 1000L * RemoteConfigManager.getInstance().getAdRefreshIntervalAfterFail();
            loadedInvisibleKeepMillis = 1000L * RemoteConfigManager.getInstance().getLoadedInvisibleAdKeepDuration();
            adLoadLogic = RemoteConfigManager.getInstance().getAdLoadLogic();
            adShowDurationMillis = 1000L * RemoteConfigManager.getInstance().getAdShowDuration();
            adHideDurationMillis = 1000L * RemoteConfigManager.getInstance().getAdHideDuration();
            hideAfterClick = RemoteConfigManager.getInstance().isHideAfterClick();
            useSeparateAdUnit = RemoteConfigManager.getInstance().isUseSeparateAdUnit();
            createAdRequestScreenOff = RemoteConfigManager.getInstance().isCreateAdRequestWhenScreenOff();
            createAdRequestWindowInvisible = RemoteConfigManager.getInstance().isCreateAdRequestWhenWindowInvisible();
            destroyMaxAgeSeconds = RemoteConfigManager.getInstance().getDestroyMaxAgeSeconds();
            destroyScreenOffDelaySeconds = RemoteConfigManager.getInstance().getDestroyScreenOffDelaySeconds();
            destroyLogic = RemoteConfigManager.getInstance().getDestroyLogic();
            location = RemoteConfigManager.getInstance().getLocation();
            expiryMinutes = RemoteConfigManager.getInstance().getExpiryMinutes();
            hideExpiredBanner = RemoteConfigManager.getInstance().isHideExpiredBanner();
            updateAdSize(RemoteConfigManager.getInstance().getAdSize());
            loadFallback = RemoteConfigManager.getInstance().isLoadFallbackBannerAd();
            fallbackAdDelaySeconds = RemoteConfigManager.getInstance().getFallbackAdDelaySeconds();
        } catch (Exception e) {
            refreshIntervalMillis = 15000;
            failRefreshIntervalMillis = 15000;
            loadedInvisibleKeepMillis = 15000;
            adLoadLogic = 1;
            adShowDurationMillis = 15000;
            adHideDurationMillis = 5000;
            hideAfterClick = false;
            useSeparateAdUnit = false;
            createAdRequestScreenOff = false;
            createAdRequestWindowInvisible = false;
            destroyMaxAgeSeconds = 21600;
            destroyScreenOffDelaySeconds = 600;
            destroyLogic = 0;
            location = 0;
            expiryMinutes = 60;
            hideExpiredBanner = false;
            updateAdSize(1);
            loadFallback = false;
            FirebaseCrashlytics.getInstance().recordException(e);
            fallbackAdDelaySeconds = 3600;
        }
    }

    private void requestAd() {
        // Builds a fresh AdView when none exists or when its unit ID differs from this label,
        // ignoring letter case; destroyMainAd runs first and also calls resetState.
        String adUnitId = getBannerLabel();
        // Check if AdView exists and if the Ad Unit ID is the same
        if (adView == null || !adView.getAdUnitId().equalsIgnoreCase(adUnitId)) {
            // Destroy the old AdView if it exists to free up resources
            destroyMainAd();
            destroyFallbackAd();
            // Create a new AdView with the correct Ad Unit ID
            createAdView(adUnitId);
        }
        // These two events only record requests that go out while the screen is off or the window
        // hidden; they do not stop the request.
        if (!ImageSize.isScreenInteractive(context))
            AnalyticsLogger.logEvent(context, "event_ad_request_screen_still_off", null);
        if (lockScreen.getWindowVisibility() != View.VISIBLE)
            AnalyticsLogger.logEvent(context, "event_ad_request_window_still_invisible", null);
        // Load logic 3 loads once per AdView and sets no request time, in-flight flag or trace;
        // every other logic loads on each call.
        if (adLoadLogic == 3) {
            if (!adRequested) {
                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);
                adRequested = true;
            }
        } else {
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
            lastRequestTime = System.currentTimeMillis();
            adRequestInFlight.set(true);
            trace = FirebasePerformance.getInstance().newTrace("trace_ad_response_time");
            trace.start();
        }
    }

    private void scheduleRetry(boolean screenCheck) {
        // Acts only on an ad older than destroyMaxAgeSeconds; an adCreatedTime of 0 means no
        // AdView has been created since the last reset. With the defaults, an ad over 21600 s old
        // is destroyed 600 s after this call, unless onResume or cancelRefresh clears the handler
        // first.
        if (adCreatedTime > 0 && (System.currentTimeMillis() - adCreatedTime) > TimeUnit.SECONDS.toMillis(destroyMaxAgeSeconds)) {
            if (handler != null) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (screenCheck && !ImageSize.isScreenInteractive(context)) {
                            destroyMainAd();
                            destroyFallbackAd();
                        } else {
                            destroyMainAd();
                            destroyFallbackAd();
                        }

                    }
                }, TimeUnit.SECONDS.toMillis(destroyScreenOffDelaySeconds));
            }
        }
    }

    private String getBannerLabel() {
        // An activity context always gets the activity unit, whatever the other settings are.
        if (context instanceof LockViewActivity) {
            return context.getString(R.string.banner_app_lock_screen_activity);
        }
        if (useSeparateAdUnit && appInfo.useFingerprint != 0)
            return context.getString(R.string.banner_app_lock_screen_fingerprint);

        // Stays 0 if remote config throws, which selects the default unit.
        int label = 0;
        try {
            label = RemoteConfigManager.getInstance().getAdUnitId();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        // Default set before the chain, so any index outside 0 to 7, such as 9, keeps the plain
        // lock screen unit.
        String unitId = context.getString(R.string.banner_app_lock_screen);
        if (label == 0) {
            unitId = context.getString(R.string.banner_app_lock_screen);
        } else if (label == 1) {
            unitId = context.getString(R.string.banner_app_lock_screen_all_prices);
        } else if (label == 2) {
            unitId = context.getString(R.string.banner_app_lock_screen_medium_floor);
        } else if (label == 3) {
            unitId = context.getString(R.string.banner_app_lock_screen_high_floor);
        } else if (label == 4) {
            unitId = context.getString(R.string.banner_app_lock_screen_disabled_floor);
        } else if (label == 5) {
            unitId = context.getString(R.string.banner_app_lock_screen_small);

        } else if (label == 6) {
            unitId = context.getString(R.string.banner_app_lock_screen_medium_rectangle);
        } else if (label == 7) {
            unitId = context.getString(R.string.banner_app_lock_screen_auto_refresh);
        }
        return unitId;
    }

    void createContainer() {
        bannerContainer = new LinearLayout(context);
        bannerContainer.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        bannerContainer.setOrientation(LinearLayout.VERTICAL);
        // Being clickable, the overlay takes touches for itself once visible rather than passing
        // them to the views below.
        bannerContainer.setClickable(true);
        bannerContainer.setVisibility(View.GONE);
        container.addView(bannerContainer);
        helper = new BannerAdHelper(context, bannerContainer);
    }

    void setMainListener(final AdView adView) {
        // The listener acts on the AdView passed in, which shadows the field, so callbacks touch
        // the view they were attached to.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdClicked() {
                super.onAdClicked();
                if (helper != null)
                    helper.recordClick();
                pendingClick = true;
                lastClickTime = System.currentTimeMillis();
                AnalyticsLogger.logEvent(context, "event_ad_clicked", null);
            }

            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                super.onAdFailedToLoad(adError);
                int errorCode = adError.getCode();
                lastResponseTime = System.currentTimeMillis();
                // Clearing the in-flight flag and setting FailedToLoad lets the next refreshAd
                // retry once failRefreshIntervalMillis has passed since lastResponseTime.
                status = BannerAdStatus.FailedToLoad;
                adRequestInFlight.set(false);
                pendingClick = false;
                if (trace != null) {
                    trace.putAttribute("adResponse", "failed");
                    trace.stop();
                }
                if (loadFallback && errorCode == AdRequest.ERROR_CODE_NO_FILL) {
                    // A recent success blocks the fallback: with the default 3600 s, a main load
                    // at 10:00 keeps the fallback off until 11:00. This return comes after the
                    // failure state above has already been recorded.
                    if (lastLoadTime != 0 && (System.currentTimeMillis() - lastLoadTime) <= TimeUnit.SECONDS.toMillis(fallbackAdDelaySeconds))
                        return;
                    createFallbackAdView();
                    loadFallbackAd();
                } else {
                    // Any error other than no-fill, or a disabled fallback, removes an existing
                    // fallback view.
                    destroyFallbackAd();
                }
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                lastResponseTime = System.currentTimeMillis();
                // lastLoadTime moves only on success, so expiry in refreshAd and the fallback
                // delay count from the last filled ad.
                lastLoadTime = lastResponseTime;
                // Restarts the visible-time count used by load logic 2.
                accumulatedVisibleMillis = 0;
                if (lockScreen.getWindowVisibility() == View.VISIBLE) {
                    status = BannerAdStatus.LoadedVisible;
                    lastVisibleTime = System.currentTimeMillis();
                    adView.setVisibility(View.VISIBLE);
                    adView.resume();
                    if (helper != null)
                        helper.shouldShowAd(true, false);
                } else {
                    // An ad that arrives while the lock window is hidden stays paused as
                    // LoadedInvisible; refreshAd may show it within loadedInvisibleKeepMillis.
                    adView.setVisibility(View.GONE);
                    adView.pause();
                    status = BannerAdStatus.LoadedInvisible;
                    AnalyticsLogger.logEvent(context, "event_ad_loaded_invisible", null);
                }
                adRequestInFlight.set(false);
                pendingClick = false;
                if (trace != null) {
                    trace.putAttribute("adResponse", "loaded");
                    trace.stop();
                }
                // A successful main load removes the fallback.
                destroyFallbackAd();
            }
        });
    }

    void setFallbackListener() {
        if (fallbackAdView != null) {
            fallbackAdView.setAdListener(new AdListener() {
                @Override
                public void onAdClicked() {
                    super.onAdClicked();
                    if (helper != null)
                        helper.recordClick();
                }

                @Override
                public void onAdFailedToLoad(LoadAdError adError) {
                    // A failed fallback load changes no state; the view stays until a later
                    // main-ad callback or a destroy path removes it.
                    super.onAdFailedToLoad(adError);
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    synchronized (adLock) {
                        // Rechecked because createAdView and destroyFallbackAd can set the field
                        // to null.
                        if (fallbackAdView != null) {
                            if (lockScreen.getWindowVisibility() == View.VISIBLE) {
                                fallbackAdView.resume();
                                // A visible fallback takes the main banner's place; the main view
                                // is hidden and paused, not destroyed.
                                hideMainAd();
                                if (helper != null)
                                    helper.shouldShowAd(true, false);
                            } else {
                                fallbackAdView.pause();
                                AnalyticsLogger.logEvent(context, "event_fallback_ad_loaded_invisible", null);
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * A FrameLayout already at the target position of mainView is taken to mean the container is
     * in place, so nothing is re-added. Otherwise the container is first detached from its current
     * parent, because an Android view can have only one parent. Hidden ads go to the bottom. Small
     * and adaptive banners go to the top for location 1, and for location 2 with useFingerprint 1,
     * and to the bottom in every other case. Medium rectangles go first in titleView, and the icon
     * moves to the action bar. Any other size type leaves the layout unchanged.
     */
    void placeBannerView() {
        if (appInfo.hideAds == 1) {
            lockScreen.moveIconToTitle();
            if (!(mainView.getChildAt(mainView.getChildCount() - 1) instanceof FrameLayout)) {
                if (container.getParent() instanceof ViewGroup)
                    ((ViewGroup) container.getParent()).removeView(container);
                mainView.addView(container);
            }
        } else if (adSizeType == 0 || adSizeType == 1) { // small banner
            lockScreen.moveIconToTitle();
            if (location == 1) {
                if (!(mainView.getChildAt(0) instanceof FrameLayout)) {
                    if (container.getParent() instanceof ViewGroup)
                        ((ViewGroup) container.getParent()).removeView(container);
                    mainView.addView(container, 0);
                }
            } else if (location == 2) {
                if (appInfo.useFingerprint == 1) {
                    if (!(mainView.getChildAt(0) instanceof FrameLayout)) {
                        if (container.getParent() instanceof ViewGroup)
                            ((ViewGroup) container.getParent()).removeView(container);
                        mainView.addView(container, 0);
                    }
                } else if (!(mainView.getChildAt(mainView.getChildCount() - 1) instanceof FrameLayout)) {
                    if (container.getParent() instanceof ViewGroup)
                        ((ViewGroup) container.getParent()).removeView(container);
                    mainView.addView(container);
                }
            } else {
                if (!(mainView.getChildAt(mainView.getChildCount() - 1) instanceof FrameLayout)) {
                    if (container.getParent() instanceof ViewGroup)
                        ((ViewGroup) container.getParent()).removeView(container);
                    mainView.addView(container);
                }
            }
        } else if (adSizeType == 2) { // medium banner
            lockScreen.moveIconToActionBar();
            if (container.getParent() != titleView) {
                if (container.getParent() instanceof ViewGroup)
                    ((ViewGroup) container.getParent()).removeView(container);
                titleView.addView(container, 0);
            }
        }
    }

    void createAdView(String unitId) {
        // Removes every AdView child, the fallback included. A failed destroy is recorded, but the
        // view is still removed.
        for (int i = container.getChildCount() - 1; i >= 0; i--) {
            View child = container.getChildAt(i);
            if (child instanceof AdView) {
                try {
                    ((AdView) child).destroy();
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
                container.removeViewAt(i);
            }
        }
        adView = null;
        fallbackAdView = null;
        adView = new AdView(context);
        adView.setTag("ad_main");
        adView.setAdUnitId(unitId);
        container.addView(adView);
        // Runs after the add, so the overlay moves to the last position and draws above the new
        // ad.
        bannerContainer.bringToFront();
        // Type 0 is a standard banner and type 2 a medium rectangle; any other value, including
        // adaptive type 1, uses the AdSize given to the constructor.
        if (adSizeType == 0) {
            adView.setAdSize(AdSize.BANNER);
        } else if (adSizeType == 2) {
            adView.setAdSize(AdSize.MEDIUM_RECTANGLE);
        } else {
            adView.setAdSize(adSize);
        }
        setMainListener(adView);
        // Set after requestAd's destroy step has run resetState, so scheduleRetry measures age
        // from this creation.
        adCreatedTime = System.currentTimeMillis();
    }

    void createFallbackAdView() {
        synchronized (adLock) {
            // Does nothing while a fallback exists; loadFallbackAd issues the actual request.
            if (fallbackAdView == null) {
                fallbackAdView = new AdView(context);
                fallbackAdView.setTag("ad_fb");
                fallbackAdView.setAdUnitId(context.getString(R.string.banner_app_lock_screen_FB));
                if (adSizeType == 0) {
                    fallbackAdView.setAdSize(AdSize.BANNER);
                } else if (adSizeType == 2) {
                    fallbackAdView.setAdSize(AdSize.MEDIUM_RECTANGLE);
                } else {
                    fallbackAdView.setAdSize(adSize);
                }
                // Inserted at index 1, behind the first child; when the container holds the main
                // AdView followed by the overlay, the fallback lands between them.
                container.addView(fallbackAdView, 1);
                setFallbackListener();
            }
        }

    }

    public void destroyMainAd() {
        synchronized (adLock) {
            if (adView != null) {
                // Removing the listener first means callbacks from this view no longer reach the
                // shared fields.
                adView.setAdListener(null);
                adView.pause();
                adView.setVisibility(View.GONE);
                container.removeView(adView);
                adView.destroy();
                adView = null;
                AnalyticsLogger.logEvent(context, "event_ad_unit_destroyed", null);
            }
            // Runs even when no AdView exists, so every call also restarts the timers and request
            // state.
            resetState();
        }
        if (trace != null) {
            trace.stop();
            trace = null;
        }
    }

    public void destroyFallbackAd() {
        synchronized (adLock) {
            // Unlike destroyMainAd, this leaves resetState alone, so main-ad timing survives
            // removal of the fallback; failures are recorded, not thrown.
            try {
                if (fallbackAdView != null) {
                    fallbackAdView.setAdListener(null);
                    fallbackAdView.destroy();
                    container.removeView(fallbackAdView);
                    fallbackAdView = null;
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

    }

    public int getAdSizeType() {
        return adSizeType;
    }

    /**
     * Hides the view only if it is visible, but always pauses it; unlike pauseMainAd, it adds
     * nothing to accumulatedVisibleMillis.
     */
    public void hideMainAd() {
        synchronized (adLock) {
            if (adView != null) {
                if (adView.getVisibility() == View.VISIBLE) {
                    adView.setVisibility(View.GONE);
                }
                adView.pause();
            }
        }
    }

    public void refreshAd() {
        synchronized (adLock) {
            // Hidden ads destroy both views and hide the whole container rather than only pausing.
            if (appInfo.hideAds == 1) {
                destroyMainAd();
                destroyFallbackAd();
                container.setVisibility(View.GONE);
                return;
            }
            // Shown on every pass that gets this far, even when a later gate hides the ad inside
            // it.
            container.setVisibility(View.VISIBLE);
            if (hideAfterClick && pendingClick) {
                // Example: with adHideDurationMillis 5000 and a click at 10:00:00, passes before
                // 10:00:05 keep the ad hidden; the first pass after that clears pendingClick and
                // continues.
                if ((System.currentTimeMillis() - lastClickTime) < adHideDurationMillis) {
                    hideMainAd();
                    return; // Skip refresh while banner hidden after click
                }
                pendingClick = false;
            }
            // If the screen check throws, the error is recorded and the refresh continues as if
            // the screen were on.
            if (!createAdRequestScreenOff) {
                try {
                    if (!ImageSize.isScreenInteractive(context)) {
                        AnalyticsLogger.logEvent(context, "event_ignore_ad_request_screen_off", null);
                        hideMainAd();
                        return;
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
            if (!createAdRequestWindowInvisible) {
                if (lockScreen.getWindowVisibility() != View.VISIBLE) {
                    AnalyticsLogger.logEvent(context, "event_ignore_ad_request_window_invisible", null);
                    hideMainAd();
                    return;
                }
            }
            // lastLoadTime is 0 before any success, so with hideExpiredBanner set the ad stays
            // hidden until one loads. Example: expiryMinutes 60 and a load at 09:00 mean a refresh
            // at 10:05 hides it.
            if ((System.currentTimeMillis() - lastLoadTime) > TimeUnit.MINUTES.toMillis(expiryMinutes) && hideExpiredBanner) {
                hideMainAd();
            } else {
                if (adView != null) {
                    adView.setVisibility(View.VISIBLE);
                    adView.resume();
                    lastVisibleTime = System.currentTimeMillis();
                }
            }
            synchronized (adLock) {
                if (fallbackAdView != null) {
                    fallbackAdView.resume();
                }
            }
            // Ask helper before issuing new ad request
            if (helper != null) {
                // A paused LoadedInvisible ad is checked with a false second flag, any other state
                // with true; a false answer hides the ad and ends the refresh.
                if (status == BannerAdStatus.LoadedInvisible) {
                    if (!helper.shouldShowAd(true, false)) {
                        hideMainAd();
                        return;
                    }
                } else {
                    if (!helper.shouldShowAd(true, true)) {
                        hideMainAd();
                        return;
                    }
                }
            }
            if (adLoadLogic != 3) {
                if (adRequestInFlight.get()) {
                    // Waits 90 seconds for a response. Example: a request at 10:00:00 is waited on
                    // at 10:01:00; at 10:01:31 the flag is cleared and a new request may follow.
                    if ((System.currentTimeMillis() - lastRequestTime) < TimeUnit.SECONDS.toMillis(90)) {
                        AnalyticsLogger.logEvent(context, "event_waiting_for_ad_response", null);
                        return; // wait instead of new request
                    } else {
                        AnalyticsLogger.logEvent(context, "event_ad_response_timeout", null);
                        adRequestInFlight.set(false); // reset after timeout
                    }
                }

                if (status == BannerAdStatus.LoadedInvisible) {
                    // Example: an ad loaded invisibly at 10:00:00 with a 15000 ms keep. A refresh
                    // at 10:00:10 marks it visible and restarts lastResponseTime; one at 10:00:20
                    // discards it and falls through to the request policy below.
                    if (lastResponseTime + loadedInvisibleKeepMillis >= System.currentTimeMillis()) {
                        status = BannerAdStatus.LoadedVisible;
                        lastResponseTime = System.currentTimeMillis(); // Reset timer
                        AnalyticsLogger.logEvent(context, "event_show_old_ad", null);
                        return;
                    } else {
                        AnalyticsLogger.logEvent(context, "event_discard_old_ad", null);
                    }
                }
            }
            // Logic 3 skips the in-flight and reuse checks above; requestAd loads only when this
            // AdView has not yet been requested.
            if (adLoadLogic == 3) {
                requestAd();
            } else if (adLoadLogic == 2) {
                if (status == BannerAdStatus.FailedToLoad) {
                    if (System.currentTimeMillis() > lastResponseTime + failRefreshIntervalMillis) {
                        requestAd();
                    }
                } else {
                    // Otherwise a request follows once the last response is an hour old, or once
                    // the ad has been seen for adShowDurationMillis in total. Example: with 15000
                    // required and 12000 accumulated, the refresh waits; after a pause adds 4000,
                    // it requests.
                    if ((System.currentTimeMillis() - lastResponseTime) >= TimeUnit.MINUTES.toMillis(60)) {
                        requestAd();
                    } else {
                        if (accumulatedVisibleMillis >= adShowDurationMillis) {
                            requestAd();
                        }
                    }
                }
            } else if (status == BannerAdStatus.FailedToLoad) {
                // Example: with failRefreshIntervalMillis 15000 and a failure at 10:00:00, a
                // request goes out on the first refresh after 10:00:15.
                if (System.currentTimeMillis() > lastResponseTime + failRefreshIntervalMillis) {
                    requestAd();
                }
            } else {
                // Example: with refreshIntervalMillis 30000 and a load at 10:00:00, the ad is
                // replaced on the first refresh after 10:00:30.
                if (System.currentTimeMillis() > lastResponseTime + refreshIntervalMillis) {
                    requestAd();
                }
            }
        }
    }

    public void scheduleRefresh() {
        // refreshAd posts nothing itself, so each call here gives exactly one refresh.
        handler.post(refreshRunnable);
    }

    void loadFallbackAd() {
        synchronized (adLock) {
            // Same screen and window gates as refreshAd, but a blocked request only pauses the
            // fallback view.
            if (!createAdRequestScreenOff) {
                try {
                    if (!ImageSize.isScreenInteractive(context)) {
                        AnalyticsLogger.logEvent(context, "event_ignore_ad_request_screen_off", null);
                        pauseFallbackAd();
                        return;
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
            if (!createAdRequestWindowInvisible) {
                if (lockScreen.getWindowVisibility() != View.VISIBLE) {
                    AnalyticsLogger.logEvent(context, "event_ignore_ad_request_window_invisible", null);
                    pauseFallbackAd();
                    return;
                }
            }
            if (fallbackAdView != null) {
                AdRequest adRequest = new AdRequest.Builder().build();
                fallbackAdView.loadAd(adRequest);
            }
        }
    }

    public void onPause() {
        try {
            pauseMainAd();
            pauseFallbackAd();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        // Under destroy logic 1 the age check runs on pause; its delayed destroy is dropped if
        // onResume clears the handler before it fires.
        if (destroyLogic == 1) {
            scheduleRetry(false);
        }
    }


    public void onResume() {
        // Placement is redone first, because settings reloaded on pause or a new appInfo may
        // change the location or size type.
        placeBannerView();
        // Clears every pending message, including queued refreshes and any destroy task from
        // scheduleRetry.
        if (handler != null)
            handler.removeCallbacksAndMessages(null);
        try {
            // With adRefreshDisabled set to 1, no refresh or request happens on resume.
            if (appInfo.adRefreshDisabled == 1) {
                // disable ad refresh
            } else {
                refreshAd();
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    public void pauseMainAd() {
        synchronized (adLock) {
            if (adView != null) {
                if (adView.getVisibility() == View.VISIBLE) {
                    adView.setVisibility(View.GONE);

                    // Example: with lastVisibleTime 12:00:00, a pause at 12:00:20 adds 20000.
                    accumulatedVisibleMillis += (System.currentTimeMillis() - lastVisibleTime); // accumulate visible time
                }
                adView.pause();
            }
        }
        if (helper != null)
            helper.loadSettings();
        // Runs outside the lock; a changed size type destroys both views through updateAdSize.
        readConfig();
    }

    void pauseFallbackAd() {
        synchronized (adLock) {
            if (fallbackAdView != null) {
                fallbackAdView.pause();
            }
        }
    }

    /**
     * Leaves lastLoadTime alone, so expiry and the fallback delay still count from the last filled
     * ad after a destroy.
     */
    void resetState() {
        pendingClick = false;
        adRequested = false;
        lastClickTime = 0;
        lastResponseTime = 0;
        lastRequestTime = 0;

        adRequestInFlight.set(false);
        lastVisibleTime = 0;
        accumulatedVisibleMillis = 999999999;
        adCreatedTime = 0;
        // Together with lastResponseTime 0, this makes the next refresh that passes the gates
        // request at once.
        status = BannerAdStatus.FailedToLoad;
    }

    public void onScreenOn() {
        // Under destroy logic 2, the age check runs each time the screen turns on.
        if (destroyLogic == 2) {
            scheduleRetry(true);
        }
    }

    public void cancelRefresh() {
        // Removes every pending message, including refreshRunnable posts and destroy tasks from
        // scheduleRetry.
        if (handler != null)
            handler.removeCallbacksAndMessages(null);
    }

    void updateAdSize(int value) {
        // A changed type tears down both views, so requestAd builds a new AdView in the new size;
        // the same value leaves them in place.
        if (adSizeType != value) {
            destroyMainAd();
            destroyFallbackAd();
        }
        adSizeType = value;
    }

    public void setAppInfo(AppInfo appInfo) {
        // Later calls read hideAds, useFingerprint and adRefreshDisabled from the new object.
        this.appInfo = appInfo;
    }

    /**
     * FailedToLoad also covers the state before any ad has loaded; LoadedInvisible marks an ad
     * that arrived while the window was hidden and that refreshAd may reuse.
     */
    public enum BannerAdStatus {
        FailedToLoad,
        LoadedVisible,
        LoadedInvisible
    }
}
