/*
 * Answers which system permissions and settings this app holds, and opens the screens that grant
 * them. Each check asks the system afresh and nothing is cached, so callers can recheck when they
 * resume. Launchers for system settings go through startSettings, which handles non-Activity
 * contexts and falls back to the main settings screen. Overlay and notification-access checks each
 * exist under several names with identical results. The lock engine counts as ready with either
 * usage access or the accessibility service.
 */
package app.resources;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.galberia.applocker.R;
import com.galberia.applocker.receivers.AdminReceiver;

import model.LockPreferences;
import app.locker.store.AppConfig;

/**
 * The permissions the lock engine, the intruder camera and the vault need: checks and the screens that grant them.
 */
public class PermissionHelper {
    /**
     * Class part of the service's component name. It is paired with this app's package in
     * isAccessibilityEnabled.
     */
    private static final String ACCESSIBILITY_SERVICE =
            "com.galberia.applocker.lockmanager.Services.WindowChangeDetectingService";

    public static boolean hasUsageAccess(Context context) {
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        if (appOps == null) return false;
        // checkOpNoThrow returns a mode instead of throwing. Only MODE_ALLOWED counts, so
        // MODE_DEFAULT and MODE_IGNORED both read as not granted.
        int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName());
        return mode == AppOpsManager.MODE_ALLOWED;
    }

    public static void openUsageAccessSettings(Context context) {
        startSettings(context, new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
    }

    public static boolean canDrawOverlays(Context context) {
        // Before API 23 the overlay permission is granted at install, so the check is always true
        // there.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }

    /**
     * This name and the two after it return exactly canDrawOverlays.
     */
    public static boolean hasOverlayPermission(Context context) {
        return canDrawOverlays(context);
    }

    public static boolean isOverlayGranted(Context context) {
        return canDrawOverlays(context);
    }

    public static boolean canDrawOverOtherApps(Context context) {
        return canDrawOverlays(context);
    }

    public static void openOverlaySettings(Context context) {
        // The "package:" uri opens this app's own page rather than the list of all apps.
        startSettings(context, new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + context.getPackageName())));
    }

    public static boolean isAccessibilityEnabled(Context context) {
        // The value is a colon-separated list of flattened component names, such as
        // "a.b/.Svc:c.d/c.d.Other".
        String enabled = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        // The setting is unset when no service has been enabled.
        if (enabled == null) return false;
        ComponentName service = new ComponentName(context.getPackageName(), ACCESSIBILITY_SERVICE);
        for (String name : enabled.split(":")) {
            // unflattenFromString expands a short ".Svc" class to the full name, so both forms
            // match. A malformed entry gives null, which never equals.
            if (service.equals(ComponentName.unflattenFromString(name))) return true;
        }
        return false;
    }

    public static void openAccessibilitySettings(Fragment fragment) {
        // Started directly on the fragment, so there is no settings fallback here, and the
        // fragment must be attached.
        fragment.startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
    }

    public static boolean isNotificationListenerSupported() {
        // The notification listener API exists from API 18.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    public static boolean supportsNotificationLock() {
        return isNotificationListenerSupported();
    }

    public static boolean isNotificationListenerEnabled(Context context) {
        // Matches by package only, so any enabled listener of this app counts.
        return NotificationManagerCompat.getEnabledListenerPackages(context).contains(context.getPackageName());
    }

    public static boolean hasNotificationAccess(Context context) {
        return isNotificationListenerEnabled(context);
    }

    public static boolean isDeviceAdminEnabled(Context context) {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // A missing DevicePolicyManager reads as not enabled.
        return dpm != null && dpm.isAdminActive(new ComponentName(context, AdminReceiver.class));
    }

    public static boolean isPreventUninstallEnabled(Context context) {
        return isDeviceAdminEnabled(context);
    }

    public static void requestPreventUninstall(Fragment fragment, int requestCode) {
        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        // The first extra names the receiver to activate. The second is the text the system's
        // activation screen shows.
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN,
                new ComponentName(fragment.requireContext(), AdminReceiver.class));
        intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,
                fragment.getString(R.string.prevent_uninstall_explanation));
        // The user's choice comes back to the fragment's onActivityResult under requestCode.
        fragment.startActivityForResult(intent, requestCode);
    }

    public static void disablePreventUninstall(Context context) {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Does nothing when the service is unavailable.
        if (dpm != null) dpm.removeActiveAdmin(new ComponentName(context, AdminReceiver.class));
    }

    public static boolean canCaptureIntruder(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasAllFilesAccess(Context context) {
        // On API 30 and later only the all-files special access counts. Earlier versions check the
        // write-storage runtime permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) return Environment.isExternalStorageManager();
        return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestAllFilesAccess(Activity activity, int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // On this path requestCode is unused, because the settings screen returns no result.
            // Callers need to call hasAllFilesAccess again when they resume.
            startSettings(activity, new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                    Uri.parse("package:" + activity.getPackageName())));
        } else {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
        }
    }

    /** The engine can watch the foreground app: by usage stats or by the accessibility service. */
    public static boolean hasRequiredPermissions(Context context) {
        return hasUsageAccess(context) || isAccessibilityEnabled(context);
    }

    /** Nothing to lock: the lock is not set up yet or turned off in the settings. */
    public static boolean isServiceStartDisabled(Context context) {
        // Null settings mean the lock was never set up.
        LockPreferences preferences = AppConfig.getInstance(context).getSettingsStore().loadSettings();
        return preferences == null || !preferences.isEnabled();
    }

    private static void startSettings(Context context, Intent intent) {
        // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK, or the
        // start throws.
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            // Any failure, for example no screen handling the intent on this device, falls back to
            // the main settings screen. If that also fails, the exception propagates.
            context.startActivity(new Intent(Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
