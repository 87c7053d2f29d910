/*
 * Holds a single FirebaseRemoteConfig client, sets its fetch interval and default values once, and
 * exposes each lock-screen banner and ad setting through a typed getter. Getters read the values
 * currently active in the client, which are the defaults until a fetched configuration is
 * activated. fetchConfig fetches and activates new values and records any failure with
 * Crashlytics. Integer settings are stored as longs, and most getters narrow them to int.
 */
package g3;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.util.HashMap;
import java.util.Map;

public class RemoteConfigManager {

    /**
     * Created lazily by getInstance on first use and then kept in this static field.
     */
    private static RemoteConfigManager instance;
    /**
     * Each key below names a remote parameter. The defaults map and the getters must use the same
     * string, or the getter falls back to the library's built-in default, such as 0 or false.
     */
    private final String adShowDurationKey = "lock_screen_banner_ad_show_duration";
    private final String adHideDurationKey = "lock_screen_banner_ad_hide_duration";
    private final String adRefreshIntervalKey = "lock_screen_banner_ad_refresh_interval";
    private final String adRefreshIntervalAfterFailKey = "lock_screen_banner_ad_refresh_interval_after_fail";
    private final String totalClicksKey = "lock_screen_banner_total_clicks";
    private final String timeIntervalKey = "lock_screen_banner_time_interval";
    private final String banIntervalKey = "lock_screen_banner_ban_interval";
    private final String fallbackAdDelayKey = "fallback_ad_delay_seconds";
    private final String loadedInvisibleAdKeepDurationKey = "loaded_invisible_ad_keep_duration";
    private final String adUnitIdKey = "lock_screen_banner_ad_unit_id";

    private final String blockIntervalKey = "lock_screen_banner_block_interval";
    private final String blockIntervalOnResumeKey = "lock_screen_banner_block_interval_for_on_resume";
    private final String adLoadLogicKey = "lock_screen_banner_ad_load_logic";
    private final String destroyLogicKey = "lock_screen_banner_destroy_logic";
    private final String destroyMaxAgeKey = "lock_screen_banner_destroy_max_age_seconds";
    private final String destroyScreenOffDelayKey = "lock_screen_banner_destroy_screen_off_delay_seconds";
    private final String locationKey = "lock_screen_banner_location";
    private final String adSizeKey = "lock_screen_ad_size";
    private final String hideExpiredKey = "hide_expired_banner";
    private final String expiryMinKey = "lock_screen_banner_expiry_min";
    private final String hideAfterClickKey = "should_hide_lock_screen_banner_after_click";
    private final String separateAdUnitKey = "should_use_separate_ad_unit_for_fingerprint_users";
    private final String createAdRequestScreenOffKey = "should_create_ad_request_when_screen_is_off";
    private final String createAdRequestWindowInvisibleKey = "should_create_ad_request_when_window_is_invisible";
    private final String loadFallbackKey = "should_load_fallback_banner_ad";
    private final String unblockAfterFirstClickKey = "should_unblock_lock_screen_banner_after_first_click";

    private FirebaseRemoteConfig remoteConfig;

    // Private constructor to prevent instantiation
    private RemoteConfigManager() {
        remoteConfig = FirebaseRemoteConfig.getInstance();
        // Configure default values and settings
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(43200)
                .build();
        // With a minimum fetch interval of 43200 seconds (12 hours), a fetch made sooner after the
        // last one is served from cached values instead of the server.
        remoteConfig.setConfigSettingsAsync(configSettings);

        // Units follow the consumer. BannerAdHelper reads the time interval and ban interval as
        // minutes (2 and 10) and the two block intervals as milliseconds (1500 and 1250).
        Map<String, Object> defaults = new HashMap<>();
        defaults.put(timeIntervalKey, 2);
        defaults.put(totalClicksKey, 3);
        defaults.put(banIntervalKey, 10);
        defaults.put(adRefreshIntervalKey, 15);
        defaults.put(adRefreshIntervalAfterFailKey, 15);
        defaults.put(loadedInvisibleAdKeepDurationKey, 15);
        defaults.put(adUnitIdKey, 0);
        defaults.put(blockIntervalKey, 1500);
        defaults.put(adLoadLogicKey, 1);
        defaults.put(adShowDurationKey, 15);
        defaults.put(hideAfterClickKey, false);
        defaults.put(adHideDurationKey, 5);
        defaults.put(separateAdUnitKey, false);
        defaults.put(blockIntervalOnResumeKey, 1250);
        defaults.put(unblockAfterFirstClickKey, false);
        defaults.put(createAdRequestScreenOffKey, false);
        defaults.put(createAdRequestWindowInvisibleKey, false);
        // These long literals match the three getters that return long without narrowing: destroy
        // max age, screen-off delay and fallback delay.
        defaults.put(destroyMaxAgeKey, 21600L);
        defaults.put(destroyScreenOffDelayKey, 600L);
        defaults.put(destroyLogicKey, 0);
        defaults.put(locationKey, 0);
        defaults.put(hideExpiredKey, false);
        defaults.put(expiryMinKey, 60);
        defaults.put(adSizeKey, 1);
        defaults.put(loadFallbackKey, false);
        defaults.put(fallbackAdDelayKey, 3600L);
        // These defaults apply to any key the active fetched configuration does not supply.
        remoteConfig.setDefaultsAsync(defaults);
    }

    // Get the singleton instance
    public static RemoteConfigManager getInstance() {
        if (instance == null) {
            instance = new RemoteConfigManager();
        }
        return instance;
    }

    /**
     * When true, each click on the banner view makes BannerAdHelper re-run its show check with
     * screenState false.
     */
    public boolean isUnblockAfterFirstClick() {
        return remoteConfig.getBoolean(unblockAfterFirstClickKey);
    }

    public boolean isUseSeparateAdUnit() {
        return remoteConfig.getBoolean(separateAdUnitKey);
    }

    public long getFallbackAdDelaySeconds() {
        return remoteConfig.getLong(fallbackAdDelayKey);
    }

    public int getLoadedInvisibleAdKeepDuration() {
        // The (int) cast keeps only the low 32 bits, so a remote value above Integer.MAX_VALUE
        // would wrap. The same applies to every getter below that narrows.
        return (int) remoteConfig.getLong(loadedInvisibleAdKeepDurationKey);
    }

    public int getAdSize() {
        return (int) remoteConfig.getLong(adSizeKey);
    }

    public int getAdHideDuration() {
        return (int) remoteConfig.getLong(adHideDurationKey);
    }

    public int getAdUnitId() {
        return (int) remoteConfig.getLong(adUnitIdKey);
    }

    /**
     * Read as minutes: BannerAdHelper turns the default of 10 into 600000 ms.
     */
    public int getBanInterval() {
        return (int) remoteConfig.getLong(banIntervalKey);
    }

    /**
     * Read as milliseconds by BannerAdHelper, with a default of 1500.
     */
    public int getBlockInterval() {
        return (int) remoteConfig.getLong(blockIntervalKey);
    }

    public int getBlockIntervalOnResume() {
        return (int) remoteConfig.getLong(blockIntervalOnResumeKey);
    }

    public int getDestroyLogic() {
        return (int) remoteConfig.getLong(destroyLogicKey);
    }

    public long getDestroyMaxAgeSeconds() {
        return remoteConfig.getLong(destroyMaxAgeKey);
    }

    public long getDestroyScreenOffDelaySeconds() {
        return remoteConfig.getLong(destroyScreenOffDelayKey);
    }

    public int getExpiryMinutes() {
        return (int) remoteConfig.getLong(expiryMinKey);
    }

    public int getAdLoadLogic() {
        return (int) remoteConfig.getLong(adLoadLogicKey);
    }

    public int getLocation() {
        return (int) remoteConfig.getLong(locationKey);
    }

    public int getAdRefreshInterval() {
        return (int) remoteConfig.getLong(adRefreshIntervalKey);
    }

    public int getAdRefreshIntervalAfterFail() {
        return (int) remoteConfig.getLong(adRefreshIntervalAfterFailKey);
    }


    public int getAdShowDuration() {
        return (int) remoteConfig.getLong(adShowDurationKey);
    }

    /**
     * Read as minutes: BannerAdHelper converts it with TimeUnit.MINUTES, so the default of 2
     * becomes 120000 ms.
     */
    public int getTimeInterval() {
        return (int) remoteConfig.getLong(timeIntervalKey);
    }

    /**
     * Click threshold that BannerAdHelper compares with its clickCount, with a default of 3.
     */
    public int getTotalClicks() {
        return (int) remoteConfig.getLong(totalClicksKey);
    }

    public boolean isHideExpiredBanner() {
        return remoteConfig.getBoolean(hideExpiredKey);
    }

    public void fetchConfig(ConfigFetchListener listener) {
        // fetchAndActivate fetches new values, subject to the 12-hour minimum interval, and makes
        // them active so later getter calls return them. The outcome arrives on this completion
        // listener.
        remoteConfig.fetchAndActivate().addOnCompleteListener(new OnCompleteListener<Boolean>() {
            @Override
            public void onComplete(Task<Boolean> task) {
                if (task.isSuccessful()) {
                    // Do nothing
                } else {
                    // A failed task normally carries its exception. When it does not, a
                    // NullPointerException with a message is recorded instead, so the failure
                    // still reaches Crashlytics.
                    if (task.getException() != null)
                        FirebaseCrashlytics.getInstance().recordException(task.getException());
                    else
                        FirebaseCrashlytics.getInstance().recordException(new NullPointerException("Firebase exception in null!"));
                }
            }
        });
    }

    public boolean isCreateAdRequestWhenScreenOff() {
        return remoteConfig.getBoolean(createAdRequestScreenOffKey);
    }

    public boolean isCreateAdRequestWhenWindowInvisible() {
        return remoteConfig.getBoolean(createAdRequestWindowInvisibleKey);
    }

    public boolean isHideAfterClick() {
        return remoteConfig.getBoolean(hideAfterClickKey);
    }

    public boolean isLoadFallbackBannerAd() {
        return remoteConfig.getBoolean(loadFallbackKey);
    }

    // Interface for fetch listener
    public interface ConfigFetchListener {
    }

}
