/*
 * Collects independent static helpers for the app: share, store, social and feedback intents, a
 * notification channel, device-state probes logged to Crashlytics, overlay window parameters,
 * screen-size math and a persisted watchdog job. The methods share no state, and each looks up the
 * system service it needs from the given Context on every call. Helpers that start activities
 * catch exceptions, so a missing handler stays silent, while the plain probes let service errors
 * propagate.
 */
package app.util2;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.view.Display;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Toast;

import app.locker.store.AppConfig;
import app.resources.PermissionHelper;
import com.galberia.applocker.R;
import com.galberia.applocker.lockmanager.Services.WatchDogService;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import notifications.NotificationChannelFactory;
import app.util.ToastUtil;

import java.util.List;

public class ImageSize {


    public static int iconSize = 90;

    /**
     * Starts a chooser for a plain-text share of a store link built from this package name. The
     * subject is a fixed literal, not the app label. Returns true once the chooser is started and
     * false if any exception is thrown, such as when no handler exists.
     */
    public static boolean shareApp(Context context) {
        try {

            final String appPackageName = context.getPackageName();// getPackageName() from Context or Activity object
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            String urlToShare = "\nLet me recommend you this cool application.\nhttps://play.google.com/store/apps/details?id=" + appPackageName + "\n\n";
            String appName = "My application name";
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, appName);
            sendIntent.putExtra(Intent.EXTRA_TEXT, urlToShare);
            sendIntent.setType("text/plain");
            context.startActivity(Intent.createChooser(sendIntent, "choose one"));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Appends one line of abbreviated fields to the Crashlytics log: 1 or 0 for keyguard,
     * battery-optimization exemption, interactive, power saver, device admin, accessibility,
     * overlay and usage access, plus the raw display state and battery percent. A line might read
     * "idl 0; bop 1; ii 1; psm 0; ds 2; bl 80".
     */
    public static void logDeviceState(String tag, Context context) {
        String log = "";
        log += "idl " + (isKeyguardLocked(context) ? 1 : 0);
        log += "; bop " + (isIgnoringBatteryOptimizations(context) ? 1 : 0);
        log += "; ii " + (isScreenInteractive(context) ? 1 : 0);
        log += "; psm " + (isPowerSaveMode(context) ? 1 : 0);
        log += "; ds " + ImageSize.getDisplayState(context);
        log += "; bl " + getBatteryCapacity(context);
        // getAppStandbyBucket exists only from API 28, so older devices log no sb field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
            int bucket = usageStatsManager.getAppStandbyBucket();
            log += "; sb " + bucket;
        }
        log += "; da " + (PermissionHelper.isDeviceAdminEnabled(context) ? 1 : 0);
        log += "; acc " + (PermissionHelper.isAccessibilityEnabled(context) ? 1 : 0);
        log += "; dooa " + (PermissionHelper.canDrawOverOtherApps(context) ? 1 : 0);
        log += "; ua " + (PermissionHelper.hasUsageAccess(context) ? 1 : 0);
        FirebaseCrashlytics.getInstance().log(tag + " " + log);
    }


    /**
     * Notification channels exist only from API 26, so older versions return early. The channel
     * uses default importance, hides the badge and has no sound, and any failure is recorded to
     * Crashlytics instead of being thrown.
     */
    public static void createNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        try {
            String name = "AppLock";
            String id = "com.galberia.applockerNC";
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            EmptyHelper.doNothing();
            NotificationChannel mChannel = NotificationChannelFactory.createChannel(id, name, NotificationManager.IMPORTANCE_DEFAULT);
            mChannel.setShowBadge(false);
            mChannel.setSound(null, null);
            notificationManager.createNotificationChannel(mChannel);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().log("Notification channel exception");
            FirebaseCrashlytics.getInstance().recordException(e);
        }

    }

    /**
     * Returns the battery percentage from BATTERY_PROPERTY_CAPACITY, or 0 when the service is
     * unavailable, so 0 can mean either an empty battery or no data.
     */
    public static int getBatteryCapacity(Context context) {
        BatteryManager mBatteryManager =
                (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
        if (mBatteryManager != null) {
            return mBatteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
        } else {
            return 0;
        }
    }

    /**
     * Leading blank lines and a rule separate the user's text from the manufacturer, model, SDK
     * level and fixed app version string appended below it.
     */
    private static String buildDeviceInfo() {
        return "\n \n-----------------------------------\n" +
                " Manufacturer: " + Build.MANUFACTURER + "\n" +
                " Model: " + Build.MODEL + "\n" +
                " SDK: " + Build.VERSION.SDK_INT + "\n" +
                " APP VERSION: 3.2.19\n";
    }

    /**
     * Reports the state of the first display listed by DisplayManager. With no displays it returns
     * the fixed value -7835, which logDeviceState writes as is.
     */
    public static int getDisplayState(Context context) {
        DisplayManager displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        Display[] displays = displayManager.getDisplays();
        if (displays.length > 0) {
            return displays[0].getState();
        }
        return -7835;
    }

    /**
     * Builds a 1x1 pixel translucent window at the top-start corner that cannot take touches or
     * focus and may extend past the screen limits. Its window type depends on the API level.
     */
    public static WindowManager.LayoutParams createOverlayLayoutParams() {
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(
                1, 1, getOverlayWindowType(), WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);

        layoutParams.gravity = Gravity.TOP | Gravity.START;
        return layoutParams;
    }

    private static int getOverlayWindowType() {
        // From API 26 apps must use TYPE_APPLICATION_OVERLAY for overlay windows, while
        // TYPE_SYSTEM_ALERT serves older releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            return WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }
    }

    /**
     * Multiplies before dividing so that integer math keeps precision. For example, 33 percent of
     * a 1080 pixel width is 35640 / 100 = 356.
     */
    public static int getScreenPercent(int percentage, boolean ofWidth) {
        if (ofWidth) {
            return getScreenWidth() * percentage / 100;
        } else {
            return getScreenHeight() * percentage / 100;
        }
    }

    /**
     * Reads the display size from system resources, so no Context is needed.
     */
    public static int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }


    /**
     * MATCH_DEFAULT_ONLY limits results to activities that accept CATEGORY_DEFAULT, which are the
     * ones an implicit startActivity can reach. Returns true if at least one exists.
     */
    public static boolean isIntentResolvable(Intent intent, Context context) {
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return activities.size() > 0;
    }

    public static boolean isKeyguardLocked(Context context) {
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return keyguardManager.isKeyguardLocked();
    }

    public static boolean isIgnoringBatteryOptimizations(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        String packageName = context.getPackageName();
        return pm.isIgnoringBatteryOptimizations(packageName);
    }

    public static boolean isScreenInteractive(Context context) {
        PowerManager pm =
                (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return pm.isInteractive();
    }

    /**
     * Scans this app's pending jobs one by one for the id. scheduleWatchdogJob uses id 101, so
     * passing 101 checks whether that job is still queued.
     */
    public static boolean isJobPending(Context context, int jobId) {
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        List<JobInfo> jobInfoList = jobScheduler.getAllPendingJobs();
        for (JobInfo jobInfo : jobInfoList) {
            if (jobInfo.getId() == jobId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only ORIENTATION_PORTRAIT yields true, so landscape and undefined orientations both give
     * false.
     */
    public static boolean isPortrait(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            return true;
        }
        return false;
    }

    public static boolean isPowerSaveMode(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return pm.isPowerSaveMode();
    }

    /**
     * Makes the same PowerManager query as isScreenInteractive.
     */
    public static boolean isDeviceInteractive(Context context) {
        PowerManager manager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return manager.isInteractive();
    }

    /**
     * Runs only when the lock store allows a review. The review flow launches only if the request
     * task succeeds, and both failures and the launch outcome are ignored.
     */
    public static void requestInAppReview(Activity activity) {
        if (AppConfig.getInstance(activity.getApplicationContext()).getAppDao().shouldRequestReview()) {
            ReviewManager reviewManager = ReviewManagerFactory.create(activity);

            Task<ReviewInfo> request = reviewManager.requestReviewFlow();
            request.addOnCompleteListener((Task<ReviewInfo> task) -> {
                if (task.isSuccessful()) {
                    ReviewInfo reviewInfo = task.getResult();
                    reviewManager.launchReviewFlow(activity, reviewInfo);
                }
            });
        }
    }


    /**
     * Tries the market scheme first. If no app handles it, startActivity throws and the web store
     * page opens instead, and a second failure is only printed.
     */
    public static void openPlayStore(Context context, String appPackageName) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (Exception e1) {
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * getPackageInfo throws when the Facebook app is absent, which sends control to the browser
     * fallback. Any failure there is swallowed.
     */
    public static void openFacebookPage(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.facebook.katana", 0);
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/" + "000000000000000")));
        } catch (Exception e) {
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://www.facebook.com/ExamplePage/")));
            } catch (Exception ignored) {
            }
        }

    }

    /**
     * ACTION_SENDTO with mailto data limits handlers to email apps. The address comes from
     * resources, the body carries buildDeviceInfo, and errors are only printed.
     */
    public static void sendFeedbackEmail(Context context) {
        try {
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
            emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            emailIntent.setData(Uri.parse("mailto:")); // only email apps should handle this

            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{context.getString(R.string.feedback_email)});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name) + ": Feedback");
            emailIntent.putExtra(Intent.EXTRA_TEXT, buildDeviceInfo());

            context.startActivity(Intent.createChooser(emailIntent, context.getString(R.string.choose)));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens this app's own store page, then shows a toast with the rate hint followed by five star
     * characters.
     */
    public static void rateApp(Context context) {
        openPlayStore(context, context.getPackageName());
        ToastUtil.show(context, context.getString(R.string.scroll_down_to_rate) + "  " + "\u2b50\u2b50\u2b50\u2b50\u2b50", Toast.LENGTH_LONG);
    }

    /**
     * setPackage restricts the view intent to the WhatsApp app. If that app is not installed, the
     * exception is swallowed and nothing opens.
     */
    public static void openWhatsAppChannel(Context context) {
        try {
            Intent channelIntent = new Intent("android.intent.action.VIEW");
            channelIntent.setData(Uri.parse("https://whatsapp.com/channel/EXAMPLE_CHANNEL_ID"));
            channelIntent.setPackage("com.whatsapp");
            context.startActivity(channelIntent);
        } catch (Exception e) {
        }
    }

    /**
     * Schedules job 101 against WatchDogService to run between seconds and seconds + 1 from now.
     * For example, 30 gives a minimum latency of 30000 ms and a deadline of 31000 ms. Scheduling
     * the same id again replaces the pending job.
     */
    public static void scheduleWatchdogJob(Context context, int seconds) {
        try {
            ComponentName serviceComponent = new ComponentName(context, WatchDogService.class);
            JobInfo.Builder builder = new JobInfo.Builder(101, serviceComponent);
            builder.setMinimumLatency(seconds * 1000); // wait at least
            builder.setOverrideDeadline(seconds * 1000 + 1000); // maximum delay
            builder.setRequiresDeviceIdle(false); // device need not be idle
            builder.setRequiresCharging(false); // we don't care if the device is charging or not
            // A persisted job survives a reboot, which requires the RECEIVE_BOOT_COMPLETED
            // permission. Any exception from building or scheduling the job is recorded to
            // Crashlytics.
            builder.setPersisted(true);

            JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            jobScheduler.schedule(builder.build());
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

}
