/*
 * Edits the lock settings that one app record (ModelAppBase) uses in place of the global
 * LockPreferences. onCreate restores the record and fills its unset or non-custom fields from the
 * global preferences. onCreateView and bindModel then mirror the record into the checkboxes, radio
 * groups and indicators. Clicks and radio changes write straight into the in-memory model,
 * sometimes through PIN, pattern, relock or fingerprint dialogs registered with the host
 * TabbedActivity. Nothing is saved until onPause or copySettings calls saveModel; onPause then
 * tells the matching host fragment to refresh.
 */
package app.fragments2;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricManager.Authenticators;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import g3.AnalyticsLogger;
import app.packagenames.ActivityAliases;
import app.packagenames.PackageAliases;
import app.dialog.AppListDialog;
import app.dialog.ConfirmDialog;
import app.dialog.PatternChangeDialog;
import app.dialog.PinChangeDialog;
import app.dialog.RelockTimeDialog;
import app.dialog.UseOnlyFingerprintDialog;
import app.listeners.AppSelectionListener;
import callbacks.PasswordChangeCallback;
import model.LockPreferences;
import app.locker.store.AppConfig;
import app.resources.PermissionHelper;
import app.util2.ImageSize;
import app.util2.ViewHelper;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;
import com.galberia.applocker.R;
import com.galberia.applocker.activities.TabbedActivity;
import com.galberia.applocker.database.models.ModelAppBase;
import com.galberia.applocker.enums.PasswordState;
import com.galberia.applocker.view.MyRadioGroup;
import com.galberia.circleview.CircleView;
import com.github.ajalt.reprint.core.Reprint;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own click and radio-change listener, so every container click ends in onClick's
 * switch on view id and every radio change in onCheckedChanged's branch on group id.
 */
public class CustomAppSettingsFragment extends Fragment implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {


    /**
     * Anchor view for the snackbar that copySettings shows when no other app has custom settings.
     */
    View nestedScrollView;
    /**
     * The record being edited; every toggle mutates it in place, and copySettings replaces it with
     * the chosen app's record.
     */
    private ModelAppBase model;
    /**
     * Global lock settings loaded in onCreate; they fill defaults in initDefaults and are the
     * baseline that hasCustomPin and hasCustomPattern compare against.
     */
    private LockPreferences lockPreferences;

    private TextView timeoutText;
    private TextView appNameText;
    private ImageView fingerprintImage;
    private ImageView biometricsImage;
    private ImageView appImage;
    private CheckBox fakeCrashCheck;
    private CheckBox fingerprintCheck;
    private CheckBox biometricsCheck;
    private CheckBox notificationCheck;
    private SwitchCompat onOffSwitch;
    /**
     * Shown only while the model's PIN or pattern differs from the global one; updateIndicators
     * keeps them in step after each PIN or pattern change.
     */
    private CircleView pinIndicator;
    private CircleView patternIndicator;

    /**
     * Code addresses these groups by child index, not by id. For the primary group, child 0 maps
     * to method 3 and child 1 to method 2. For the secondary group, child 0 maps to 3, child 1 to
     * 2 and child 2 to 0. Reordering the layout's children would break that mapping.
     */
    private MyRadioGroup primaryMethodGroup;
    private MyRadioGroup secondaryMethodGroup;

    private RadioButton primaryPinRadio;
    private RadioButton primaryPatternRadio;
    private RadioButton secondaryPinRadio;
    private RadioButton secondaryPatternRadio;
    private RadioButton secondaryNoneRadio;

    private View fakeCrashContainer;
    private View fingerprintContainer;
    private View biometricsContainer;
    private View relockContainer;
    private View changePinContainer;
    private View changePatternContainer;
    private View notificationsContainer;
    private View onOffContainer;
    private View disableView;
    /**
     * Visible while custom settings are off; it sits over the settings area, and bindModel and
     * toggleCustomSettings flip it together with the switch.
     */
    private View disableOverlay;

    private View copySettingsContainer;
    private View customSettingsContainer;
    private final String TAG = "CustomAppSettingFrag";
    private RequestManager requestManager;
    /**
     * Sizes every Glide icon load to ImageSize.iconSize in both dimensions.
     */
    RequestOptions requestOptions = new RequestOptions().override(ImageSize.iconSize, ImageSize.iconSize);


    /**
     * Public no-arg constructor needed by the fragment framework when it re-creates the fragment;
     * onCreate then reads the model back from the arguments.
     */
    public CustomAppSettingsFragment() {
    }

    /**
     * Keeps the model both in the field and as a serializable argument, so a recreated instance
     * built with the no-arg constructor can recover it in onCreate.
     */
    private CustomAppSettingsFragment(ModelAppBase model) {
        this.model = model;
        Bundle args = new Bundle();
        args.putSerializable("model", model);
        setArguments(args);
    }

    /**
     * Guards dialog display: all four checks must pass, so a detached fragment or a finishing
     * activity never gets a dialog shown.
     */
    private boolean isActivityReady() {
        return getContext() != null && isAdded() && getActivity() != null && !getActivity().isFinishing();
    }

    /**
     * Pushes the current model into every bound view. It runs once from onCreateView and again
     * after copySettings swaps in another app's record.
     */
    private void bindModel() {
        onOffSwitch.setChecked(model.isCustomSetting());
        fingerprintCheck.setChecked(model.getUseFingerprint());
        biometricsCheck.setChecked(model.getUseBiometrics());
        fakeCrashCheck.setChecked(model.isFakeCrash());

        ViewHelper.setEnabledWithAlpha(fingerprintImage, model.getUseFingerprint());
        ViewHelper.setEnabledWithAlpha(biometricsImage, model.getUseBiometrics());

        updateTimeoutText(model.getTimeOut());
        // Overlay state follows the custom flag: custom on hides the overlay, custom off shows it.
        disableOverlay.setVisibility(model.isCustomSetting() ? View.GONE : View.VISIBLE);

        // Secondary first, then primary: updatePrimaryRadio may change the secondary method and
        // re-check that group, so running it last lets its conflict fix win over the plain
        // secondary mapping.
        updateSecondaryRadio();
        updatePrimaryRadio();
        updateIndicators();
    }

    /**
     * INVISIBLE rather than GONE, so the rows keep their layout space when an indicator hides.
     */
    private void updateIndicators() {
        pinIndicator.setVisibility(hasCustomPin() ? View.VISIBLE : View.INVISIBLE);
        patternIndicator.setVisibility(hasCustomPattern() ? View.VISIBLE : View.INVISIBLE);
    }

    // Unlock methods: 3 = PIN, 2 = pattern, 0 = none
    private void updatePrimaryRadio() {
        // Checks the primary choice and keeps the secondary from duplicating it. If both are 3,
        // the secondary becomes 2 when a pattern exists, or 0 when the pattern is still "-1"; the
        // same happens in the other direction when both are 2. Other primary values change nothing
        // here.
        int primaryMethod = model.getPrimaryUnlockMethod();
        int secondaryMethod = model.getSecondaryUnlockMethod();

        String pin = model.getPin();
        String pattern = model.getPattern();

        // Example: primary 3, secondary 3, pattern "1234" makes the secondary 2 and checks child
        // 1. The same start with pattern "-1" makes the secondary 0 and checks child 2 (none).
        if (primaryMethod == 3) {
            if (secondaryMethod == 3) {
                if (pattern.equalsIgnoreCase("-1")) {
                    model.setSecondaryUnlockMethod(0);
                    secondaryMethodGroup.checkWithoutListener(secondaryMethodGroup.getChildAt(2).getId());
                } else {
                    model.setSecondaryUnlockMethod(2);
                    secondaryMethodGroup.checkWithoutListener(secondaryMethodGroup.getChildAt(1).getId());
                }
            }

            // After any conflict fix, the secondary option equal to the primary is disabled and
            // the other one re-enabled, so the user can't pick the same method twice.
            primaryMethodGroup.checkWithoutListener(primaryMethodGroup.getChildAt(0).getId());
            secondaryMethodGroup.getChildAt(0).setEnabled(false);
            secondaryMethodGroup.getChildAt(1).setEnabled(true);

        } else if (primaryMethod == 2) {
            // Mirror of the PIN branch: a pattern primary pushes a duplicate pattern secondary to
            // PIN, or to none when the PIN is still "-1".
            if (secondaryMethod == 2) {
                if (pin.equalsIgnoreCase("-1")) {
                    model.setSecondaryUnlockMethod(0);
                    secondaryMethodGroup.checkWithoutListener(secondaryMethodGroup.getChildAt(2).getId());
                } else {
                    model.setSecondaryUnlockMethod(3);
                    secondaryMethodGroup.checkWithoutListener(secondaryMethodGroup.getChildAt(0).getId());
                }
            }

            // Checks the pattern radio (child 1) and disables secondary child 1 while re-enabling
            // the PIN option.
            primaryMethodGroup.checkWithoutListener(primaryMethodGroup.getChildAt(1).getId());
            secondaryMethodGroup.getChildAt(1).setEnabled(false);
            secondaryMethodGroup.getChildAt(0).setEnabled(true);
        }
    }

    /**
     * Maps the stored secondary method onto child 0, 1 or 2. Any other value leaves the group's
     * current check untouched.
     */
    private void updateSecondaryRadio() {
        int secondaryMethod = model.getSecondaryUnlockMethod();
        if (secondaryMethod == 3) {
            secondaryMethodGroup.checkWithoutListener(secondaryMethodGroup.getChildAt(0).getId());
        } else if (secondaryMethod == 2) {
            secondaryMethodGroup.checkWithoutListener(secondaryMethodGroup.getChildAt(1).getId());
        } else if (secondaryMethod == 0) {
            secondaryMethodGroup.checkWithoutListener(secondaryMethodGroup.getChildAt(2).getId());
        }
    }

    /**
     * Looks up all views from the inflated layout; it must run before bindModel, setListeners or
     * any toggle, since those use these fields without null checks.
     */
    private void bindViews(View view) {
        customSettingsContainer = view.findViewById(R.id.LL_custom_settings);
        onOffContainer = view.findViewById(R.id.container_on_off);
        fingerprintContainer = view.findViewById(R.id.container_fingerprint);
        biometricsContainer = view.findViewById(R.id.container_biometrics);
        relockContainer = view.findViewById(R.id.container_relock_app);
        copySettingsContainer = view.findViewById(R.id.container_copy_settings);
        changePinContainer = view.findViewById(R.id.container_change_pin);
        changePatternContainer = view.findViewById(R.id.container_change_pattern);
        notificationsContainer = view.findViewById(R.id.container_lock_notifications);
        timeoutText = view.findViewById(R.id.tv_disc_container_relock_app);
        appNameText = view.findViewById(R.id.txt_app_name);
        disableView = view.findViewById(R.id.container_disable_view);
        disableOverlay = view.findViewById(R.id.disable_overlay_view);
        fakeCrashContainer = view.findViewById(R.id.container_fake_crash);
        fakeCrashCheck = view.findViewById(R.id.cb_container_fake_crash);
        onOffSwitch = view.findViewById(R.id.sw_container_on_off);
        pinIndicator = view.findViewById(R.id.cv_indicator_container_change_pin);
        patternIndicator = view.findViewById(R.id.cv_indicator_container_change_pattern);
        fingerprintImage = view.findViewById(R.id.custom_container_fingerprint);
        biometricsImage = view.findViewById(R.id.custom_container_biometrics);
        appImage = view.findViewById(R.id.app_image);
        fingerprintCheck = view.findViewById(R.id.cb_container_fingerprint);
        biometricsCheck = view.findViewById(R.id.cb_container_biometrics);
        notificationCheck = view.findViewById(R.id.cb_container_lock_notifications);

        primaryMethodGroup = view.findViewById(R.id.radio_group_container_primary_method);
        secondaryMethodGroup = view.findViewById(R.id.radio_group_container_secondary_method);

        primaryPinRadio = view.findViewById(R.id.rb_primary_pin);
        primaryPatternRadio = view.findViewById(R.id.rb_primary_pattern);

        secondaryPinRadio = view.findViewById(R.id.rb_secondary_pin);
        secondaryPatternRadio = view.findViewById(R.id.rb_secondary_pattern);
        secondaryNoneRadio = view.findViewById(R.id.rb_secondary_none);
    }

    /**
     * Factory that hands the record to the private constructor, which also stores it in the
     * arguments.
     */
    public static CustomAppSettingsFragment newInstance(ModelAppBase model) {
        return new CustomAppSettingsFragment(model);
    }

    /**
     * Flips the biometrics setting, using the checkbox state as the current value. Turning it off
     * also clears use-only. Turning it on is allowed only when BiometricManager reports
     * BIOMETRIC_SUCCESS for weak biometrics. With none enrolled, the user is offered the
     * enrollment screen instead. Any other status changes nothing.
     */
    private void toggleBiometrics() {
        if (biometricsCheck.isChecked()) {
            model.setUseBiometrics(false);
            model.setUseOnlyFingerprint(false);
            biometricsCheck.setChecked(false);
            ViewHelper.setEnabledWithAlpha(biometricsImage, false);

            Bundle bundle = new Bundle();
            bundle.putInt("param_is_enabled", 0);
            AnalyticsLogger.logEvent(getContext(), "event_main_biometrics", bundle);

        } else {
            // BIOMETRIC_WEAK is the same authenticator class onViewCreated checks to decide
            // whether this row is visible at all.
            int canAuthenticate = BiometricManager.from(getActivity()).canAuthenticate(Authenticators.BIOMETRIC_WEAK);
            if (canAuthenticate == BiometricManager.BIOMETRIC_SUCCESS) {
                model.setUseBiometrics(true);
                biometricsCheck.setChecked(true);
                ViewHelper.setEnabledWithAlpha(biometricsImage, true);
                ViewHelper.setEnabledWithAlpha(fingerprintImage, false);

                Bundle bundle = new Bundle();
                bundle.putInt("param_is_enabled", 1);
                AnalyticsLogger.logEvent(getContext(), "event_main_biometrics", bundle);

            } else if (canAuthenticate == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED) {
                // No biometrics enrolled: the model stays off, and a dialog offers the system
                // enrollment screen prefilled with weak biometrics as the allowed type.
                ConfirmDialog dialog = new ConfirmDialog(getContext());
                dialog.setOkText(getString(R.string.go_to_settings)).setTitle(getString(R.string.register_biometrics)).setDescription(getString(R.string.dialog_no_biometrics_found)).setListener(new ConfirmDialog.ConfirmListener() {
                    @Override
                    public void onOk() {
                        try {
                            dialog.dismiss();
                            // If the system can't open this settings action, the exception is
                            // printed and the dialog is already dismissed, so nothing else
                            // changes.
                            Intent intent = new Intent(Settings.ACTION_BIOMETRIC_ENROLL);
                            intent.putExtra(Settings.EXTRA_BIOMETRIC_AUTHENTICATORS_ALLOWED, Authenticators.BIOMETRIC_WEAK);
                            startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onCancel() {

                    }
                }).show();
                AnalyticsLogger.logEvent(getContext(), "event_register_biometrics_dialog", null);
                ((TabbedActivity) getActivity()).setCurrentDialog(dialog);

                // Logs -1 to record that the user tried to enable biometrics without any enrolled.
                Bundle bundle = new Bundle();
                bundle.putInt("param_is_enabled", -1);
                AnalyticsLogger.logEvent(getContext(), "event_main_biometrics", bundle);
            }
        }

        // Re-syncs the fingerprint checkbox from the model, since enabling biometrics only dims
        // the fingerprint image and leaves the model's fingerprint flag as it was.
        fingerprintCheck.setChecked(model.getUseFingerprint());
    }

    /**
     * Lets the user copy another custom-configured app's settings into this one. The current model
     * is saved first. The other custom apps are listed with their display labels, and picking one
     * adopts its settings under this app's identity.
     */
    private void copySettings() {

        // Persists pending edits before the list is read, so they aren't lost if the model is
        // replaced below.
        saveModel();

        // Reads every app record flagged as custom from the DAO. A null result falls straight
        // through to the empty-list snackbar.
        List<ModelAppBase> allApps = AppConfig.getInstance(getActivity()).getAppDao().getCustomApps();

        List<ModelAppBase> list = new ArrayList<>();

        if (allApps != null) {

            PackageManager packageManager = getActivity().getPackageManager();
            for (int i = 0; i < allApps.size(); i++) {
                ApplicationInfo applicationInfo = null;

                try {
                    // An uninstalled package throws NameNotFoundException; the catch leaves
                    // applicationInfo null, and the label falls back to "(unknown)".
                    applicationInfo = packageManager.getApplicationInfo(allApps.get(i).getAppPackage(), 0);

                } catch (PackageManager.NameNotFoundException e) {
                }

                final String label = (String) (applicationInfo != null ? packageManager.getApplicationLabel(applicationInfo) : "(unknown)");

                allApps.get(i).setAppName(label);
                // Excludes this app itself and the recents entry from the choices. Example: custom
                // apps [this app, B, recents] leave only [B].
                boolean special = allApps.get(i).getAppPackage().equals(model.getAppPackage()) || allApps.get(i).getAppPackage().equals(ActivityAliases.recentsActivityPackage);
                if (special) {
                    list.add(allApps.get(i));
                }
            }


            // Removal happens in a second pass so the indexed loop above isn't disturbed. The
            // exact instances taken from allApps are removed again.
            if (list.size() > 0) {
                for (int i = 0; i < list.size(); i++) {
                    allApps.remove(list.get(i));
                }
            }

        }

        // Nothing left to copy from, whether the DAO returned null, nothing, or only excluded
        // entries; a long snackbar explains this and no dialog opens.
        if (allApps == null || allApps.size() <= 0) {
            Snackbar.make(nestedScrollView, R.string.no_apps_with_custom_settings, Snackbar.LENGTH_LONG).show();
            return;
        }


        final AppListDialog dialog = new AppListDialog(getActivity(), allApps);

        dialog.setListener(new AppSelectionListener() {
            @Override
            public void onAppSelected(ModelAppBase selectedApp) {
                // The chosen record keeps its own lock fields but takes this app's name, package
                // and unlock time, so it now describes this app with the other app's settings.
                selectedApp.setAppName(model.getAppName());
                selectedApp.setAppPackage(model.getAppPackage());
                selectedApp.setUnlockedAt(model.getUnlockedAt());
                // The edited record is replaced, not merged; later edits and saveModel act on the
                // chosen object.
                model = selectedApp;
                // Refreshes all views from the new model and re-checks the notification
                // permission, since the copied record may have notification locking on.
                bindModel();
                syncNotificationCheck();
                dialog.dismiss();
            }
        });
        dialog.show();
        ((TabbedActivity) getActivity()).setCurrentDialog(dialog);
    }

    /**
     * Toggles the checkbox first and then copies its new state into the model, so the view and
     * model end up equal.
     */
    private void toggleFakeCrash() {
        fakeCrashCheck.toggle();
        model.setFakeCrash(fakeCrashCheck.isChecked());

        Bundle bundle = new Bundle();
        bundle.putInt("param_is_enabled", model.isFakeCrash() ? 1 : 0);
        AnalyticsLogger.logEvent(getContext(), "event_custom_fake_crash", bundle);
    }

    /**
     * Same shape as toggleBiometrics. Turning fingerprint off clears use-only as well. Turning it
     * on needs a fingerprint registered with Reprint. Otherwise a dialog offers the security
     * settings and logs -1.
     */
    private void toggleFingerprint() {

        if (fingerprintCheck.isChecked()) {

            model.setUseFingerprint(false);
            model.setUseOnlyFingerprint(false);
            fingerprintCheck.setChecked(false);

            ViewHelper.setEnabledWithAlpha(fingerprintImage, false);

            Bundle bundle = new Bundle();
            bundle.putInt("param_is_enabled", 0);
            AnalyticsLogger.logEvent(getContext(), "event_custom_fingerprint", bundle);

        } else {

            // On success the fingerprint image is brightened and the biometrics image dimmed; the
            // model's biometrics flag is not touched here.
            if (Reprint.hasFingerprintRegistered()) {

                model.setUseFingerprint(true);
                fingerprintCheck.setChecked(true);

                ViewHelper.setEnabledWithAlpha(fingerprintImage, true);
                ViewHelper.setEnabledWithAlpha(biometricsImage, false);

                Bundle bundle = new Bundle();
                bundle.putInt("param_is_enabled", 1);
                AnalyticsLogger.logEvent(getContext(), "event_custom_fingerprint", bundle);

            } else {
                // No fingerprint registered: nothing in the model changes, and the dialog only
                // leads to the security settings screen.
                final ConfirmDialog dialog = new ConfirmDialog(getContext());
                dialog.setOkText(getString(R.string.go_to_settings)).setTitle(getString(R.string.register_fingerprint)).setDescription(getString(R.string.dialog_no_fingerprint_found)).setListener(new ConfirmDialog.ConfirmListener() {
                    @Override
                    public void onOk() {
                        try {
                            dialog.dismiss();
                            Intent intent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
                            startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onCancel() {

                    }
                }).show();
                ((TabbedActivity) getActivity()).setCurrentDialog(dialog);

                Bundle bundle = new Bundle();
                bundle.putInt("param_is_enabled", -1);
                AnalyticsLogger.logEvent(getContext(), "event_custom_fingerprint", bundle);

            }
        }

        // Re-syncs the biometrics checkbox from the model after any fingerprint change.
        biometricsCheck.setChecked(model.getUseBiometrics());
    }

    /**
     * Turning notification locking on needs notification-listener access. Without it, a dialog
     * sends the user to the listener settings screen.
     */
    private void toggleLockNotification() {

        if (notificationCheck.isChecked()) {
            model.setLockNotification(false);
            notificationCheck.setChecked(false);
        } else {
            // Access already granted: the setting is enabled at once and no dialog is shown.
            if (PermissionHelper.isNotificationListenerEnabled(getContext())) {
                model.setLockNotification(true);
                notificationCheck.setChecked(true);
            } else {
                final ConfirmDialog dialog = new ConfirmDialog(getContext());
                dialog.setOkText(getString(R.string.grant_permission)).setTitle(getString(R.string.permissionRequired)).setDescription(getString(R.string.notification_service_description)).setListener(new ConfirmDialog.ConfirmListener() {
                    @Override
                    public void onOk() {
                        dialog.dismiss();
                        try {
                            // The flag is set before the user has granted anything.
                            // syncNotificationCheck in onStart clears it again on return if access
                            // is still missing.
                            model.setLockNotification(true);
                            startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
                        } catch (Exception e) {
                            // If the settings screen can't be opened, the flag set just above is
                            // reverted.
                            model.setLockNotification(false);
                        }
                    }

                    @Override
                    public void onCancel() {
                    }
                }).show();
                ((TabbedActivity) getActivity()).setCurrentDialog(dialog);
            }
        }
    }

    /**
     * Flips custom settings by reading the switch, then updates the model, switch and overlay
     * together. Analytics records the new state and the package.
     */
    private void toggleCustomSettings() {

        if (onOffSwitch.isChecked()) {
            model.setCustomSetting(false);
            onOffSwitch.setChecked(false);
            disableOverlay.setVisibility(View.VISIBLE);

            Bundle bundle = new Bundle();
            bundle.putInt("param_is_enabled", 0);
            bundle.putString("param_value", model.getAppPackage());
            AnalyticsLogger.logEvent(getContext(), "event_custom_settings_status", bundle);

        } else {
            model.setCustomSetting(true);
            onOffSwitch.setChecked(true);
            disableOverlay.setVisibility(View.GONE);

            Bundle bundle = new Bundle();
            bundle.putInt("param_is_enabled", 1);
            bundle.putString("param_value", model.getAppPackage());
            AnalyticsLogger.logEvent(getContext(), "event_custom_settings_status", bundle);
        }
    }

    /**
     * True when this app's pattern differs from the global one, compared case-insensitively; it
     * drives the indicator and the pattern dialog's action.
     */
    private boolean hasCustomPattern() {
        return !model.getPattern().equalsIgnoreCase(lockPreferences.getPattern());
    }

    /**
     * PIN counterpart of hasCustomPattern; a model PIN equal to the global PIN counts as not
     * custom.
     */
    private boolean hasCustomPin() {
        return !model.getPin().equalsIgnoreCase(lockPreferences.getPin());
    }

    /**
     * Requires lockPreferences to be loaded. It replaces "-1" methods and "-1" PIN or pattern with
     * the global values. If custom settings are off, it also copies every listed global field, so
     * the screen starts from the global setup.
     */
    private void initDefaults() {
        // Example: a new record with primary method -1 and global primary 3 ends up with primary
        // 3.
        if (model.getPrimaryUnlockMethod() == -1) {
            model.setPrimaryUnlockMethod(lockPreferences.getPrimaryUnlockMethod());
        }

        if (model.getSecondaryUnlockMethod() == -1) {
            model.setSecondaryUnlockMethod(lockPreferences.getSecondaryUnlockMethod());
        }

        // After this, a "-1" PIN or pattern remains only if the global value is "-1" too; the "-1"
        // checks in updatePrimaryRadio and onCheckedChanged rely on that.
        if (model.getPin().equalsIgnoreCase("-1")) {
            model.setPin(lockPreferences.getPin());
        }

        if (model.getPattern().equalsIgnoreCase("-1")) {
            model.setPattern(lockPreferences.getPattern());
        }

        // Non-custom records are reset wholesale, including unlock time 0, so turning custom on
        // starts from the current global setup.
        if (!model.isCustomSetting()) {
            model.setFakeCrash(lockPreferences.isFakeCrash());
            model.setUnlockedAt(0);
            model.setUseFingerprint(lockPreferences.useFingerprint);
            model.setUseOnlyFingerprint(lockPreferences.isUseOnlyFingerprint());
            model.setPin(lockPreferences.getPin());
            model.setPattern(lockPreferences.getPattern());
            model.setPrimaryUnlockMethod(lockPreferences.getPrimaryUnlockMethod());
            model.setSecondaryUnlockMethod(lockPreferences.getSecondaryUnlockMethod());
            model.setTimeOut(lockPreferences.getTimeOut());
            model.setLockNotification(lockPreferences.isLockNotification());
        }
    }

    /**
     * The fingerprint and biometrics images get their own clicks, separate from their containers.
     * Those open the use-only dialogs in onClick instead of toggling.
     */
    private void setListeners() {

        relockContainer.setOnClickListener(this);
        biometricsContainer.setOnClickListener(this);
        fingerprintImage.setOnClickListener(this);
        biometricsImage.setOnClickListener(this);
        changePinContainer.setOnClickListener(this);
        changePatternContainer.setOnClickListener(this);
        notificationsContainer.setOnClickListener(this);
        fingerprintContainer.setOnClickListener(this);

        fakeCrashContainer.setOnClickListener(this);
        copySettingsContainer.setOnClickListener(this);
        onOffContainer.setOnClickListener(this);

        primaryMethodGroup.setOnCheckedChangeListener(this);
        secondaryMethodGroup.setOnCheckedChangeListener(this);
    }

    /**
     * Keeps notification locking on only when both the model flag and listener access are true.
     * Otherwise it clears the model and checkbox. Example: flag on but access revoked makes both
     * false.
     */
    private void syncNotificationCheck() {
        if (getContext() == null) return;

        boolean isOn = model.isLockNotification();
        if (PermissionHelper.isNotificationListenerEnabled(getContext()) && isOn) {
            notificationCheck.setChecked(true);
        } else {
            model.setLockNotification(false);
            notificationCheck.setChecked(false);
        }
    }

    /**
     * 0 shows the "immediately" text and -1 the after-screen-off text; any other value is shown as
     * minutes. Example: 5 becomes "5 " plus the minute string.
     */
    private void updateTimeoutText(int time) {
        switch (time) {
            case 0:
                timeoutText.setText(getString(R.string.immediately));
                break;
            case -1:
                timeoutText.setText(getString(R.string.after_screen_off));
                break;
            default:
                timeoutText.setText(time + " " + getString(R.string.minute));
                break;
        }
    }

    /**
     * Opens the pattern change dialog. Its action is shown only when this app already has its own
     * pattern and global pattern locking is enabled.
     */
    private void showPatternDialog() {
        if (getContext() == null) return;

        final PatternChangeDialog dialog = new PatternChangeDialog(getContext());
        dialog.setCallback(new PasswordChangeCallback() {
            @Override
            public void onDismiss(PasswordState passwordState) {
                dialog.dismiss();
            }

            @Override
            public void onReset() {
                // Reset puts the global pattern back, so hasCustomPattern turns false and the
                // indicator hides.
                dialog.dismiss();
                model.setPattern(lockPreferences.getPattern());
                updateIndicators();
            }

            @Override
            public void onPasswordSet(String pattern) {
                // Saving a new pattern doesn't dismiss the dialog here; that happens through
                // onDismiss.
                model.setPattern(pattern);
                updateIndicators();
            }

        }).setActionVisible(hasCustomPattern() && lockPreferences.isPatternLockEnabled()).show();
        ((TabbedActivity) getActivity()).setCurrentDialog(dialog);
    }

    /**
     * PIN twin of showPatternDialog: the action is shown when the PIN is custom and global PIN
     * locking is on, and reset restores the global PIN.
     */
    private void showPinDialog() {
        if (getContext() == null) return;

        final PinChangeDialog dialog = new PinChangeDialog(getContext());
        dialog.setCallback(new PasswordChangeCallback() {
            @Override
            public void onDismiss(PasswordState passwordState) {
                dialog.dismiss();
            }

            @Override
            public void onReset() {
                dialog.dismiss();
                model.setPin(lockPreferences.getPin());
                updateIndicators();
            }

            @Override
            public void onPasswordSet(String pin) {
                model.setPin(pin);
                updateIndicators();
            }

        }).setActionVisible(hasCustomPin() && lockPreferences.isPinLockEnabled()).show();
        ((TabbedActivity) getActivity()).setCurrentDialog(dialog);
    }

    /**
     * Shows a dialog only when isActivityReady passes, and registers it with the host when the
     * host is a TabbedActivity. An exception from showing is caught and ignored, so the dialog
     * just doesn't appear.
     */
    private void showDialog(Dialog dialog) {
        if (!isActivityReady()) return;
        try {
            dialog.show();
            if (getActivity() instanceof TabbedActivity) {
                ((TabbedActivity) getActivity()).setCurrentDialog(dialog);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Writes the whole model through the DAO. It runs from onPause and at the start of
     * copySettings.
     */
    private void saveModel() {
        AppConfig.getInstance(getContext()).getAppDao().updateApp(model);
    }

    /**
     * Picking a method needs the matching secret. If the PIN or pattern is still "-1", a dialog
     * asks for it, and the method changes only in onPasswordSet. Otherwise the method is set at
     * once.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (group.getId() == R.id.radio_group_container_primary_method) {
            if (checkedId == R.id.rb_primary_pin) {

                Bundle bundle = new Bundle();
                bundle.putString("param_value", "pin");
                AnalyticsLogger.logEvent(getContext(), "event_custom_primary_lock", bundle);

                // Example: PIN "-1" and the user dismisses without entering one. The primary
                // method stays unchanged, and updatePrimaryRadio on dismiss re-checks the previous
                // radio.
                if (model.getPin().equalsIgnoreCase("-1")) {
                    final PinChangeDialog dialog = new PinChangeDialog(getContext());
                    dialog.setCallback(new PasswordChangeCallback() {
                        @Override
                        public void onDismiss(PasswordState passwordState) {
                            // Re-checks the radios from the model after the dialog closes, whether
                            // a PIN was set or not.
                            dialog.dismiss();
                            updatePrimaryRadio();
                        }

                        @Override
                        public void onPasswordSet(String pin) {
                            model.setPin(pin);
                            model.setPrimaryUnlockMethod(3);
                            updateIndicators();
                        }

                    }).show();
                    ((TabbedActivity) getActivity()).setCurrentDialog(dialog);
                } else {
                    // Known PIN: switch at once, then let updatePrimaryRadio resolve a clash with
                    // the secondary and toggle which secondary options are enabled.
                    model.setPrimaryUnlockMethod(3);
                    updatePrimaryRadio();
                }
            } else if (checkedId == R.id.rb_primary_pattern) {

                Bundle bundle = new Bundle();
                bundle.putString("param_value", "pattern");
                AnalyticsLogger.logEvent(getContext(), "event_custom_primary_lock", bundle);

                if (model.getPattern().equalsIgnoreCase("-1")) {
                    final PatternChangeDialog dialog = new PatternChangeDialog(getContext());
                    dialog.setCallback(new PasswordChangeCallback() {
                        @Override
                        public void onDismiss(PasswordState passwordState) {
                            dialog.dismiss();
                            updatePrimaryRadio();
                        }

                        @Override
                        public void onPasswordSet(String pattern) {
                            model.setPattern(pattern);
                            model.setPrimaryUnlockMethod(2);
                            updateIndicators();
                        }

                    }).show();
                    ((TabbedActivity) getActivity()).setCurrentDialog(dialog);
                } else {
                    model.setPrimaryUnlockMethod(2);
                    updatePrimaryRadio();
                }
            }
        } else if (group.getId() == R.id.radio_group_container_secondary_method) {
            // Secondary choices follow the same rules, but dismissal calls updateSecondaryRadio.
            // The direct path doesn't re-run the primary conflict check; that check relies on the
            // disabled option matching the primary.
            if (checkedId == R.id.rb_secondary_pin) {

                Bundle bundle = new Bundle();
                bundle.putString("param_value", "pin");
                AnalyticsLogger.logEvent(getContext(), "event_custom_secondary_lock", bundle);

                if (model.getPin().equalsIgnoreCase("-1")) {
                    final PinChangeDialog dialog = new PinChangeDialog(getContext());
                    dialog.setCallback(new PasswordChangeCallback() {
                        @Override
                        public void onDismiss(PasswordState passwordState) {
                            dialog.dismiss();
                            updateSecondaryRadio();
                        }

                        @Override
                        public void onPasswordSet(String pin) {
                            model.setPin(pin);
                            model.setSecondaryUnlockMethod(3);
                            updateIndicators();
                        }
                    }).show();
                    ((TabbedActivity) getActivity()).setCurrentDialog(dialog);
                } else {
                    // The PIN is already known, so the method is stored without a dialog.
                    model.setSecondaryUnlockMethod(3);
                }
            } else if (checkedId == R.id.rb_secondary_pattern) {

                Bundle bundle = new Bundle();
                bundle.putString("param_value", "pattern");
                AnalyticsLogger.logEvent(getContext(), "event_custom_secondary_lock", bundle);

                if (model.getPattern().equalsIgnoreCase("-1")) {
                    final PatternChangeDialog dialog = new PatternChangeDialog(getContext());
                    dialog.setCallback(new PasswordChangeCallback() {
                        @Override
                        public void onDismiss(PasswordState passwordState) {
                            dialog.dismiss();
                            updateSecondaryRadio();
                        }

                        @Override
                        public void onPasswordSet(String pattern) {
                            model.setPattern(pattern);
                            model.setSecondaryUnlockMethod(2);
                            updateIndicators();
                        }

                    }).show();
                    ((TabbedActivity) getActivity()).setCurrentDialog(dialog);
                } else {
                    model.setSecondaryUnlockMethod(2);
                }

            } else if (checkedId == R.id.rb_secondary_none) {

                Bundle bundle = new Bundle();
                bundle.putString("param_value", "non");
                AnalyticsLogger.logEvent(getContext(), "event_custom_secondary_lock", bundle);

                // Choosing none needs no secret and is applied at once.
                model.setSecondaryUnlockMethod(0);
            }
        }
    }

    /**
     * Routes clicks by view id. Only the relock branch and the two use-only dialog branches check
     * isActivityReady; the toggles only need the context check above.
     */
    @Override
    public void onClick(View v) {
        // Clicks that land after detaching are ignored, since every branch needs a context for
        // dialogs, strings or analytics.
        if (getContext() == null) return;

        switch (v.getId()) {
            case R.id.container_biometrics:
                toggleBiometrics();
                break;
            case R.id.container_copy_settings:
                copySettings();
                break;
            case R.id.container_fake_crash:
                toggleFakeCrash();
                break;
            case R.id.container_fingerprint:
                toggleFingerprint();
                break;
            case R.id.container_lock_notifications:
                toggleLockNotification();
                break;
            case R.id.container_on_off:
                toggleCustomSettings();
                break;
            case R.id.container_change_pattern:
                showPatternDialog();
                break;
            case R.id.container_change_pin:
                showPinDialog();
                break;
            case R.id.container_relock_app:
                if (!isActivityReady()) return;
                // The value at open time is captured, so the listener below can skip a selection
                // equal to it.
                final int currentTimeout = model.getTimeOut();
                RelockTimeDialog dialog = new RelockTimeDialog(getContext(), currentTimeout);
                dialog.setListener(new RelockTimeDialog.RelockTimeListener() {
                    @Override
                    public void onTimeSelected(int minutes) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("param_value", minutes);

                        AnalyticsLogger.logEvent(getContext(), "event_custom_relock_app", bundle);

                        // Every pick is logged first; picking the current value stops here and
                        // changes nothing.
                        if (minutes == currentTimeout) return;
                        updateTimeoutText(minutes);
                        model.setTimeOut(minutes);
                        // A changed timeout also resets the stored unlock time for this package in
                        // the database, outside the model and independent of saveModel.
                        AppConfig.getInstance(getContext()).getAppDao().resetUnlockedAt(model.getAppPackage());
                    }
                });
                showDialog(dialog);
                break;
            case R.id.custom_container_fingerprint:
                if (!isActivityReady()) return;
                // The last argument is false here and true for the biometrics image below; both
                // dialogs start from and write the same use-only flag.
                final UseOnlyFingerprintDialog fingerprintOnlyDialog = new UseOnlyFingerprintDialog(getContext(), model.isUseOnlyFingerprint(), false);
                fingerprintOnlyDialog.setListener(new UseOnlyFingerprintDialog.FingerprintListener() {
                    @Override
                    public void onConfirm(boolean isUseOnly) {
                        model.setUseOnlyFingerprint(isUseOnly);
                        fingerprintOnlyDialog.dismiss();
                    }
                });
                showDialog(fingerprintOnlyDialog);
                break;
            case R.id.custom_container_biometrics:
                if (!isActivityReady()) return;
                // Biometrics variant of the use-only dialog; it edits the same model flag as the
                // fingerprint one.
                final UseOnlyFingerprintDialog biometricsOnlyDialog = new UseOnlyFingerprintDialog(getContext(), model.isUseOnlyFingerprint(), true);
                biometricsOnlyDialog.setListener(new UseOnlyFingerprintDialog.FingerprintListener() {
                    @Override
                    public void onConfirm(boolean isUseOnly) {
                        model.setUseOnlyFingerprint(isUseOnly);
                        biometricsOnlyDialog.dismiss();
                    }
                });
                showDialog(biometricsOnlyDialog);
                break;
            default:
                break;
        }
    }

    /**
     * Order matters: the model and global preferences must exist before initDefaults, and the
     * views don't exist yet, so only data is prepared here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the fragment is recreated through the no-arg constructor the field is null, and the
        // model comes back from the serialized "model" argument.
        if (model == null) model = (ModelAppBase) requireArguments().getSerializable("model");
        lockPreferences = AppConfig.getInstance(getContext()).getSettingsStore().loadSettings();
        initDefaults();

        // Glide request manager bound to the context and used in onViewCreated to load the app
        // icon.
        requestManager = Glide.with(getContext());
    }

    /**
     * Inflates the layout, looks up views, then binds the model. bindModel needs the views from
     * bindViews, and the model from onCreate.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_custom_app_settings, container, false);
        nestedScrollView = view.findViewById(R.id.nested_scroll);
        bindViews(view);
        bindModel();
        AnalyticsLogger.logEvent(getContext(), "event_custom_settings_button", null);

        return view;

    }

    /**
     * Saves on every pause, then asks the matching host fragment to refresh this entry.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Saving comes before the activity check, so edits are written even when the host is gone.
        saveModel();
        if (getActivity() == null) return;

        // Recents, the installer alias and the split-screen literal each refresh their own row in
        // the settings fragment. Any other package is refreshed in the app list.
        if (model.getAppPackage().equalsIgnoreCase(ActivityAliases.recentsActivityPackage)) {
            ((TabbedActivity) getActivity()).getSettingsFragment().updateRecentsLock();
        } else if (model.getAppPackage().equalsIgnoreCase(PackageAliases.lockerPackageInstaller)) {
            ((TabbedActivity) getActivity()).getSettingsFragment().updateUninstallLock();
        } else if (model.getAppPackage().equalsIgnoreCase("com.galberia.applocker.split")) {
            ((TabbedActivity) getActivity()).getSettingsFragment().updateSplitScreenLock();
        } else {
            ((TabbedActivity) getActivity()).getAppListFragment().refreshApp(model.getAppPackage());
        }
    }

    /**
     * Runs on each return to the foreground, including after the notification-listener settings
     * screen. An unconfirmed notification setting is dropped here.
     */
    @Override
    public void onStart() {
        super.onStart();

        syncNotificationCheck();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Listeners are attached only after bindModel has set the initial states. Rows the device or
     * permissions can't support are then hidden.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity() == null)
                    return;
                // The toolbar arrow goes through the back dispatcher, so it behaves like a system
                // back press and leads to onPause and its save.
                requireActivity().getOnBackPressedDispatcher().onBackPressed();
            }
        });

        setListeners();

        // The recents entry supports fingerprint only when overlay permission is granted. Without
        // it, or without fingerprint hardware, the fingerprint row is hidden.
        boolean isRecents = model.getAppPackage().equalsIgnoreCase(ActivityAliases.recentsActivityPackage);
        boolean isNotSupportedRecentsPackage = isRecents && !PermissionHelper.isOverlayGranted(getContext());

        if (!Reprint.isHardwarePresent() || isNotSupportedRecentsPackage) {
            fingerprintContainer.setVisibility(View.GONE);
        }

        int canAuthenticate = BiometricManager.from(getContext()).canAuthenticate(Authenticators.BIOMETRIC_WEAK);
        // The row also stays visible when nothing is enrolled, so toggleBiometrics can offer the
        // enrollment screen.
        if (canAuthenticate == BiometricManager.BIOMETRIC_SUCCESS || canAuthenticate == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED) {
            biometricsContainer.setVisibility(View.VISIBLE);
        } else {
            biometricsContainer.setVisibility(View.GONE);
        }

        // Notification locking is hidden on devices without listener support and for the recents
        // entry.
        if (!PermissionHelper.isNotificationListenerSupported() || model.getAppPackage().equalsIgnoreCase(ActivityAliases.recentsActivityPackage)) {
            notificationsContainer.setVisibility(View.GONE);
        }

        // Recents has no package icon, so it shows a tinted built-in drawable instead.
        if (isRecents) {
            ViewHelper.setTint(appImage, ContextCompat.getColor(getContext(), R.color.colorAccent));
            appImage.setImageResource(R.drawable.v_lockrecents);
        } else {
            try {
                // Loads the icon from the package name at the configured size. A failed load shows
                // the fallback lock drawable, and a thrown exception is printed.
                requestManager.load(model.getAppPackage())
                        .error(R.drawable.white_lock)
                        .apply(requestOptions)
                        .into(appImage);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Shows the app name from the model; copySettings never changes it, since the chosen
        // record takes this app's name.
        appNameText.setText(model.getAppName());
    }
}
