/*
 * Controls when a banner view is visible and bans it after too many clicks in a short window, with
 * its limits read from RemoteConfigManager. recordClick counts clicks and switches to a ban state.
 * shouldShowAd, called with the screen and resume state, lifts an expired ban or else shows the
 * view briefly before a delayed hide. The view's tag, "block" or "ban", records which state last
 * set the view, so onClick can log the matching event.
 */
package g3;

import android.content.Context;
import android.os.Handler;
import android.view.View;

import java.util.concurrent.TimeUnit;

public class BannerAdHelper implements View.OnClickListener {
    private final String tag = "AdsLoadHelper";
    private boolean enabled = true;

    /**
     * These starting values mirror the remote defaults, but the constructor's loadSettings call
     * replaces every one of them.
     */
    private long timeIntervalMillis = TimeUnit.MINUTES.toMillis(2);
    private long banIntervalMillis = TimeUnit.MINUTES.toMillis(10);
    private int totalClicks = 3;
    private int blockIntervalMillis = 1500;
    private int blockIntervalOnResumeMillis = 1250;
    private boolean unblockAfterFirstClick = false;

    private long firstClickTime = 0;
    private long banStartTime = 0;
    private int clickCount = 0;

    private final Context context;
    private final View view;
    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            if (view != null)
                view.setVisibility(View.GONE);
        }
    };
    Handler handler;

    public BannerAdHelper(Context context, View view) {
        this.context = context;
        loadSettings();
        this.view = view;
        // The view starts hidden and stays that way until shouldShowAd or a ban makes it visible.
        view.setVisibility(View.GONE);
        view.setOnClickListener(this);

        handler = new Handler(context.getMainLooper());
    }


    private void showBanner() {
        view.setTag("ban");

        view.setVisibility(View.VISIBLE);
    }

    private void applyBlockState(boolean screenState, boolean onResumed) {
        view.setTag("block");

        // Any pending hide is removed first, so only the latest interval decides when the view
        // disappears. If screenState is false, or the chosen interval is zero or negative, the
        // view is hidden at once.
        if (handler != null && screenState) {
            handler.removeCallbacksAndMessages(null);
            if (onResumed) {
                if (blockIntervalOnResumeMillis > 0) {
                    view.setVisibility(View.VISIBLE);
                    handler.postDelayed(hideRunnable, blockIntervalOnResumeMillis);
                } else view.setVisibility(View.GONE);
            } else {
                if (blockIntervalMillis > 0) {
                    view.setVisibility(View.VISIBLE);
                    handler.postDelayed(hideRunnable, blockIntervalMillis);
                } else view.setVisibility(View.GONE);
            }

        } else view.setVisibility(View.GONE);
    }




    public boolean shouldShowAd(boolean screenState, boolean onResumed) {
        if(!enabled) {
            // The ban is lifted once banIntervalMillis has passed. With the default of 10 minutes,
            // a ban started at t ms ends at the first call at or after t + 600000 ms, and the
            // click count starts over from zero.
            if (System.currentTimeMillis() - banStartTime >= banIntervalMillis) {
                enabled = true;
                clickCount = 0;
                banStartTime = 0;
            }
        }

        if(!enabled) {
            showBanner();
        } else {


            applyBlockState(screenState, onResumed);

        }

        // True means the block path ran. False means the banner is still banned and was shown with
        // the "ban" tag.
        return enabled;
    }

    // Bans the banner when too many clicks happen within the configured time interval
    public void recordClick() {
        long currentTime = System.currentTimeMillis();



        if (clickCount == 0)
            firstClickTime = System.currentTimeMillis();

        clickCount++;



        if (clickCount >= totalClicks) {
            // With the defaults of 3 clicks and 2 minutes, a third click 90 s after the first bans
            // the banner. A third click at 150 s instead resets the count, and the next click
            // opens a new window.
            if (currentTime - firstClickTime <= timeIntervalMillis) {
                banStartTime = System.currentTimeMillis();
                enabled = false;
                showBanner();
                AnalyticsLogger.logLockScreenBannerBanned(context);
            } else {
                clickCount = 0;
            }
        }
    }


    public void loadSettings() {
        int timeIntervalMinutes = RemoteConfigManager.getInstance().getTimeInterval();
        int banTimeMinutes = RemoteConfigManager.getInstance().getBanInterval();

        this.timeIntervalMillis = TimeUnit.MINUTES.toMillis(timeIntervalMinutes);
        this.banIntervalMillis = TimeUnit.MINUTES.toMillis(banTimeMinutes);

        this.totalClicks = RemoteConfigManager.getInstance().getTotalClicks();
        this.blockIntervalMillis = RemoteConfigManager.getInstance().getBlockInterval();
        this.blockIntervalOnResumeMillis = RemoteConfigManager.getInstance().getBlockIntervalOnResume();
        this.unblockAfterFirstClick = RemoteConfigManager.getInstance().isUnblockAfterFirstClick();

    }

    @Override
    public void onClick(View v) {
        if(view != null && view.getTag().toString().equals("block"))
            AnalyticsLogger.logEvent(context, "lock_screen_banner_ad_blocked_click", null);
        else if(view != null && view.getTag().toString().equals("ban"))
            AnalyticsLogger.logEvent(context, "lock_screen_banner_ad_banned_click", null);

        // When the remote flag is set, a click runs shouldShowAd with screenState false. That
        // hides the view unless a ban is active, in which case the banner stays shown.
        if(unblockAfterFirstClick)
            shouldShowAd(false, false);
    }

    @Override
    public String toString() {
        return "time_interval: " + timeIntervalMillis + " ban_interval:" + banIntervalMillis + " total_clicks:" + totalClicks + " block_interval:" + blockIntervalMillis + " block_interval_on_resume:" + blockIntervalOnResumeMillis + " unblock_after_first_click:" + unblockAfterFirstClick;
    }
}
