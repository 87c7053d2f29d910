/*
 * Sends named Firebase Analytics events and screen views through static helpers. Most helpers log
 * a fixed event name with a single boolean "value" of true, and they return early while the static
 * disabled flag is set. logLockScreenBannerBanned, logEvent and logScreen do not check that flag.
 */
package g3;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class AnalyticsLogger {
    /**
     * This flag is shared by the fixed-event helpers as an early-return switch. It starts false,
     * so events are sent.
     */
    private static boolean disabled = false;


    public static void logAppLockEnabled(Context context) {
        if (disabled)
            return;

        Bundle bundle = new Bundle();
        bundle.putBoolean("value", true);
        FirebaseAnalytics.getInstance(context).logEvent("applock_enabled", bundle);
    }

    public static void logAppOpen(Context context) {
        if (disabled)
            return;

        Bundle bundle = new Bundle();
        bundle.putBoolean("value", true);
        FirebaseAnalytics.getInstance(context).logEvent("app_open", bundle);
    }

    public static void logExitDialogOpen(Context context) {
        if (disabled)
            return;

        Bundle bundle = new Bundle();
        bundle.putBoolean("value", true);
        FirebaseAnalytics.getInstance(context).logEvent("exit_dialog_open", bundle);
    }

    public static void logIntroOpen(Context context) {
        if (disabled)
            return;

        Bundle bundle = new Bundle();
        bundle.putBoolean("value", true);
        FirebaseAnalytics.getInstance(context).logEvent("intro_open", bundle);
    }

    public static void logLockScreenBannerBanned(Context context) {
        // Logs with an empty bundle, so the event has no "value" entry, and sends it without
        // checking disabled.
        Bundle bundle = new Bundle();

        FirebaseAnalytics.getInstance(context).logEvent("lock_screen_banner_ad_banned", bundle);

    }

    /**
     * General entry point for any event name with caller-supplied parameters. A null bundle is
     * replaced with an empty one, so the event is still logged, just without parameters.
     */
    public static void logEvent(Context context, String key, Bundle bundle) {
        if (bundle == null) {
            bundle = new Bundle();
        }

        FirebaseAnalytics.getInstance(context).logEvent(key, bundle);
    }

    public static void logRateUsClick(Context context) {
        if (disabled)
            return;

        Bundle bundle = new Bundle();
        bundle.putBoolean("value", true);
        FirebaseAnalytics.getInstance(context).logEvent("rate_us_click", bundle);
    }

    public static void logRemoveAdsClick(Context context) {
        if (disabled)
            return;

        Bundle bundle = new Bundle();
        bundle.putBoolean("value", true);
        FirebaseAnalytics.getInstance(context).logEvent("remove_ads_click", bundle);
    }

    public static void logScreen(Activity activity, String screenName) {
        // Reports the screen name for the given activity. The null third argument leaves the
        // screen class unset, so Firebase falls back to the activity's own class name.
        FirebaseAnalytics.getInstance(activity).setCurrentScreen(activity, screenName, null);
    }

    public static void logVaultImportExportDialogOpen(Context context) {
        if (disabled)
            return;

        Bundle bundle = new Bundle();
        bundle.putBoolean("value", true);
        FirebaseAnalytics.getInstance(context).logEvent("vault_import_export_dialog_open", bundle);
    }
}
