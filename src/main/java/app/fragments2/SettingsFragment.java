/*
 * Builds the lock's settings screen: it inflates a layout, binds each row, checkbox, switch and
 * radio group to a field, fills them from the settings store and the app DAO, and sends taps to
 * onClick and radio changes to onCheckedChanged. Most toggles write the new value to the store or
 * DAO, update their widget to match and log an analytics event. Rows that need a permission or an
 * enrolled sensor open a confirm dialog or a system screen instead. onActivityResult,
 * onRequestPermissionsResult and the account-picker callbacks finish those changes later. The
 * store and DAO come from onCreate and the views from onCreateView, so every handler depends on
 * that order having already run.
 */
package app.fragments2;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.biometric.BiometricManager;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;

import com.galberia.applocker.R;
import com.galberia.applocker.activities.TabbedActivity;
import com.galberia.applocker.database.models.ModelAppBase;
import com.galberia.applocker.enums.PasswordState;
import com.galberia.applocker.view.MyRadioGroup;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.ads.AdsListener;
import app.packagenames.ActivityAliases;
import app.packagenames.PackageAliases;
import app.dialog.ChangeEmailDialog;
import app.dialog.ConfirmDialog;
import app.dialog.PatternChangeDialog;
import app.dialog.PinChangeDialog;
import app.dialog.RelockTimeDialog;
import app.dialog.UseOnlyFingerprintDialog;
import app.dialog.WrongTriesDialog;
import g3.AccountPickerHelper;
import g3.AnalyticsLogger;
import app.helper.ImageViewerFragment;
import app.intruder.IntruderStore;
import callbacks.PasswordChangeCallback;
import app.listeners.RefreshListener;
import app.locker.store.AppConfig;
import app.locker.store.AppDao;
import app.locker.store.SettingsStore;
import app.resources.PermissionHelper;
import model.LockPreferences;
import model.LockTheme;
import app.util2.ImageSize;
import app.util.ToastUtil;
import app.util2.ViewHelper;

public class SettingsFragment extends Fragment implements View.OnClickListener, RadioGroup.OnCheckedChangeListener, AccountPickerHelper.AccountPickerCallback {
    /**
     * Request codes that tag the results arriving in onActivityResult and
     * onRequestPermissionsResult. Each value must stay distinct, because those methods choose
     * their branch by comparing against these constants.
     */
    private final int emailRequestCode = 13;
    private final int accountPermissionRequestCode = 14;
    private final int cameraRequestCode = 12;
    private final int preventUninstallRequestCode = 765;
    private final int onOffRequestCode = 1421;
    /**
     * Milliseconds the on/off row stays disabled after each toggle. Both enableAppLock and
     * disableAppLock pass it to ViewHelper.disableForDuration, so a quick second tap cannot flip
     * the state back at once.
     */
    private final long animationDuration = 2000;
    private final String logTag = "SettingFragment";
    /**
     * Document-picker launcher for a custom lock background. ThemeFragment receives it, and
     * whatever document is picked comes back to onBackgroundPicked in this fragment.
     */
    ActivityResultLauncher<String[]> pickBackgroundLauncher;
    /**
     * Row views in the settings list. setClickListeners registers each of them with this fragment,
     * and onClick tells them apart by view id. snackbarAnchor is set to the scroll view in
     * onCreateView.
     */
    private View snackbarAnchor, onOffContainer, improveEngineContainer, fingerprintContainer, biometricsContainer, relockContainer, changePinContainer, changePatternContainer, lockRecentsContainer, lockSplitScreenContainer, lockUninstallContainer, lockNotificationsContainer, autoLockNewAppsContainer, hidePatternContainer, shufflePinpadContainer, intruderContainer, wrongTriesContainer, watchIntruderContainer, preventUninstallContainer, emailContainer, troubleshootContainer, changeIconContainer, removeAdsCard, removeAdsContainer, consumeAdsContainer, rateUsContainer, startServiceDebugContainer, backgroundContainer, contactUsContainer, fakeCrashContainer, aboutContainer, gdprContainer;
    private NestedScrollView scrollView;
    private TextView relockDescText, emailText, triesText, onOffTitle;
    private SettingsStore prefs;
    private AppDao appStore;
    private ImageView fingerprintSettingsIcon, biometricsSettingsIcon, recentsSettingsIcon, watchIntruderIcon, uninstallSettingsIcon, splitScreenSettingsIcon;
    private CheckBox improveEngineCheckBox, fingerprintCheckBox, biometricsCheckBox, lockRecentsCheckBox, lockSplitScreenCheckBox, lockNotificationsCheckBox, autoLockNewAppsCheckBox, hidePatternCheckBox, shufflePinpadCheckBox, fakeCrashCheckBox, lockUninstallCheckBox;
    private SwitchCompat onOffSwitch, intruderSwitch, preventUninstallSwitch;
    private MyRadioGroup primaryMethodGroup, secondaryMethodGroup;
    private RadioButton primaryPinButton, primaryPatternButton, secondaryPinButton, secondaryPatternButton, secondaryNoneButton;
    /**
     * When true, onViewCreated turns the lock on as soon as the view exists.
     */
    private boolean openOnStart;
    /**
     * Receives onSettingChanged after several toggles and navigations in onClick.
     */
    private final ImageViewerFragment callbacks;

    public SettingsFragment(boolean openOnStart, ImageViewerFragment callbacks) {
        // The launcher is registered in the constructor, before the fragment reaches the created
        // state, which is when the activity-result API accepts registrations.
        pickBackgroundLauncher = registerForActivityResult(new ActivityResultContracts.OpenDocument(), this::onBackgroundPicked);
        this.callbacks = callbacks;
        this.openOnStart = openOnStart;
    }

    /**
     * Turns a relock delay into its label. -1 selects the after-screen-off text, 0 selects the
     * immediately text, and any other value is shown as a count of minutes. For example, 5 becomes
     * "5 " followed by the minute string.
     */
    private void updateRelockText(int relockDelay) {
        switch (relockDelay) {
            case -1: {
                relockDescText.setText(getString(R.string.after_screen_off));
            }
            break;
            case 0: {
                relockDescText.setText(getString(R.string.immediately));
            }
            break;
            default: {
                relockDescText.setText(relockDelay + " " + getString(R.string.minute));
            }
        }
    }

    /**
     * Opens the pattern editor. A confirmed pattern goes to savePattern through onPasswordSet, and
     * onResult closes the dialog whatever state it reports. Nothing happens while the fragment is
     * detached or its activity is finishing.
     */
    private void showPatternSetup() {
        if (!canShowDialog())
            return;

        final PatternChangeDialog dialog = new PatternChangeDialog(getContext());
        dialog.setCallback(new PasswordChangeCallback() {
            @Override
            public void onResult(PasswordState state) {
                dialog.dismiss();
            }

            @Override
            public void onInputStarted() {

            }

            @Override
            public void onInputCleared() {

            }

            @Override
            public void onPasswordSet(String newPw) {
                savePattern(newPw);
            }
        });
        showDialog(dialog);

    }

    /**
     * Opens the PIN editor. It works the same way as showPatternSetup: a new PIN goes to savePin,
     * and onResult closes the dialog.
     */
    private void showPinSetup() {
        if (!canShowDialog())
            return;

        final PinChangeDialog dialog = new PinChangeDialog(getContext());
        dialog.setCallback(new PasswordChangeCallback() {
            @Override
            public void onResult(PasswordState state) {
                dialog.dismiss();
            }

            @Override
            public void onInputStarted() {

            }

            @Override
            public void onInputCleared() {

            }

            @Override
            public void onPasswordSet(String newPw) {
                savePin(newPw);
            }
        });
        showDialog(dialog);
    }

    /**
     * Shows the dialog only while canShowDialog holds. When the host is a TabbedActivity, the
     * dialog is also handed to it as the current dialog. An exception thrown while showing is
     * swallowed, and in that case no dialog is registered.
     */
    private void showDialog(Dialog dialog) {
        try {
            if (canShowDialog()) {
                dialog.show();
                if (getActivity() instanceof TabbedActivity)
                    ((TabbedActivity) getActivity()).setCurrentDialog(dialog);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Dialog for typing a recovery email by hand. Submitting stores the address and puts it in the
     * label. Removing stores null and restores the prompt text, which matches how loadSettings
     * shows a null email.
     */
    private void showEmailRecoveryDialog() {
        if (!canShowDialog())
            return;

        final ChangeEmailDialog dialog = new ChangeEmailDialog(getContext());
        dialog.setListener(new ChangeEmailDialog.EmailListener() {
            @Override
            public void onEmailSubmitted(String email) {
                saveRecoveryEmail(email);
                dialog.dismiss();
            }

            @Override
            public void onEmailRemoved() {
                prefs.setUserEmail(null);
                emailText.setText(R.string.enter_email_to_recover_password);
                dialog.dismiss();
            }
        });
        showDialog(dialog);
    }

    /**
     * The switch's current state decides the direction. When it is on, protection is turned off
     * and the switch cleared right away. When it is off, only a request is made, and the switch is
     * not set here. onResume later re-reads the real state through updatePreventUninstallSwitch.
     */
    private void togglePreventUninstall() {
        if (preventUninstallSwitch.isChecked()) {
            PermissionHelper.disablePreventUninstall(getContext());
            preventUninstallSwitch.setChecked(false);
        } else
            PermissionHelper.requestPreventUninstall(SettingsFragment.this, preventUninstallRequestCode);
    }

    /**
     * Turns the lock off in the store and the UI, and makes the host show its warning banner. It
     * returns early when detached, because the cast and the getString calls need an attached
     * activity.
     */
    private void disableAppLock() {
        if (getActivity() == null)
            return;

        onOffSwitch.setChecked(false);
        prefs.setIdOn(false);
        ((TabbedActivity) getActivity()).showWarning(getString(R.string.turn_on_applocker_from_settings));
        ToastUtil.show(getContext(), getString(R.string.applock_disabled), Toast.LENGTH_SHORT);
        onOffTitle.setText(getString(R.string.enable_applock));
        ViewHelper.disableForDuration(onOffContainer, animationDuration);
    }

    private boolean canShowDialog() {
        // True only while there is a context, the fragment is added and its activity is not
        // finishing. Dialog helpers check this first so they never show over a closing screen.
        return getContext() != null && isAdded() && getActivity() != null && !getActivity().isFinishing();
    }

    /**
     * Reads one LockPreferences snapshot and pushes it into the widgets. requireActivity is cast
     * to TabbedActivity, so the host must be that activity or this throws.
     */
    private void loadSettings() {
        LockPreferences lockPreferences = prefs.loadSettings();
        onOffSwitch.setChecked(lockPreferences.isEnabled());
        if (lockPreferences.isEnabled()) {
            ((TabbedActivity) requireActivity()).hideWarning();
            onOffTitle.setText(getString(R.string.disable_applock));
        } else {
            ((TabbedActivity) requireActivity()).showWarning(getString(R.string.turn_on_applocker_from_settings));
            onOffTitle.setText(getString(R.string.enable_applock));
        }
        fingerprintCheckBox.setChecked(lockPreferences.isUseFingerprint());
        biometricsCheckBox.setChecked(lockPreferences.isUseBiometrics());
        ViewHelper.setEnabledWithAlpha(fingerprintSettingsIcon, lockPreferences.isUseFingerprint());
        ViewHelper.setEnabledWithAlpha(biometricsSettingsIcon, lockPreferences.isUseBiometrics());
        autoLockNewAppsCheckBox.setChecked(lockPreferences.isAutoLockNewApps());
        hidePatternCheckBox.setChecked(lockPreferences.isHidePattern());
        shufflePinpadCheckBox.setChecked(lockPreferences.isShufflePinPad());
        fakeCrashCheckBox.setChecked(lockPreferences.isFakeCrash());
        intruderSwitch.setChecked(lockPreferences.isCaptureIntruder());
        triesText.setText(String.valueOf(lockPreferences.getWrongTries()));
        updateRecentsLock();
        updateSplitScreenLock();
        updateUninstallLock();
        updateRelockText(lockPreferences.getTimeOut());
        String userEmail = lockPreferences.getUserEmail();
        emailText.setText(userEmail == null ? getString(R.string.enter_email_to_recover_password) : userEmail);

        // The secondary radio is set from the store first. updateLockMethods runs afterwards so it
        // can override a secondary that matches the primary, and it also enables or disables the
        // secondary choices.
        updateSecondaryMethodRadio();
        updateLockMethods();
        updateIntruderCameraState();
    }

    /**
     * Mirrors whether the accessibility service is on, as onStart passes in. It is skipped when
     * detached.
     */
    private void setImproveEngineChecked(boolean enabled) {
        if (getContext() == null)
            return;

        improveEngineCheckBox.setChecked(enabled);
    }

    private void updateIntruderIcon() {
        // Shows the new-intruder drawable while the intruder store reports unseen entries, and the
        // plain spy drawable otherwise.
        if (IntruderStore.getInstance(getContext()).hasNewIntruders(getContext())) {
            watchIntruderIcon.setImageResource(R.drawable.v_new_intruder);
        } else {
            watchIntruderIcon.setImageResource(R.drawable.v_spy);
        }
    }

    /**
     * Copies the system's current prevent-uninstall state onto the switch. onStart and onResume
     * both call it, so coming back from the system screen corrects the switch.
     */
    private void updatePreventUninstallSwitch() {
        if (getContext() == null)
            return;

        if (PermissionHelper.isPreventUninstallEnabled(getContext())) {
            preventUninstallSwitch.setChecked(true);
        } else {
            preventUninstallSwitch.setChecked(false);
        }
    }

    // Lock methods: 3 = PIN, 2 = pattern, 0 = none
    private void updateLockMethods() {
        // Keeps the primary and secondary methods apart. When they match, the secondary switches
        // to the other method if that one is not the "-1" value, and to none (0) if it is. For
        // example, with primary 3, secondary 3 and a stored pattern of "-1", the secondary becomes
        // 0 and the third radio is checked.
        int primaryMethod = prefs.getPrimary();
        int secondaryMethod = prefs.getSecondary();
        String pin = prefs.getPin();
        String pattern = prefs.getPattern();
        if (primaryMethod == 3) {
            if (secondaryMethod == 3) {
                if (pattern.equalsIgnoreCase("-1")) {
                    prefs.setSecondary(0);
                    secondaryMethodGroup.checkWithoutListener(secondaryMethodGroup.getChildAt(2).getId());
                } else {
                    prefs.setSecondary(2);
                    secondaryMethodGroup.checkWithoutListener(secondaryMethodGroup.getChildAt(1).getId());
                }
            }
            // With PIN as primary, the secondary PIN choice is disabled and the pattern choice
            // re-enabled, so the same method cannot be picked twice. A primary value other than 3
            // or 2 leaves both groups untouched.
            primaryMethodGroup.checkWithoutListener(primaryMethodGroup.getChildAt(0).getId());
            secondaryMethodGroup.getChildAt(0).setEnabled(false);
            secondaryMethodGroup.getChildAt(1).setEnabled(true);
        } else if (primaryMethod == 2) {
            if (secondaryMethod == 2) {
                if (pin.equalsIgnoreCase("-1")) {
                    prefs.setSecondary(0);
                    secondaryMethodGroup.checkWithoutListener(secondaryMethodGroup.getChildAt(2).getId());
                } else {
                    prefs.setSecondary(3);
                    secondaryMethodGroup.checkWithoutListener(secondaryMethodGroup.getChildAt(0).getId());
                }
            }
            // This mirrors the PIN branch: with pattern as primary, the secondary pattern choice
            // (child 1) is disabled and the PIN choice (child 0) enabled.
            primaryMethodGroup.checkWithoutListener(primaryMethodGroup.getChildAt(1).getId());
            secondaryMethodGroup.getChildAt(1).setEnabled(false);
            secondaryMethodGroup.getChildAt(0).setEnabled(true);
        }
    }

    /**
     * Checks the secondary radio that matches the stored value. Children 0, 1 and 2 stand for PIN,
     * pattern and none, the same order updateLockMethods uses. Any other stored value leaves the
     * group as it is.
     */
    private void updateSecondaryMethodRadio() {
        int secondaryMethod = prefs.getSecondary();
        if (secondaryMethod == 3)
            secondaryMethodGroup.checkWithoutListener(secondaryMethodGroup.getChildAt(0).getId());
        else if (secondaryMethod == 2)
            secondaryMethodGroup.checkWithoutListener(secondaryMethodGroup.getChildAt(1).getId());
        else if (secondaryMethod == 0)
            secondaryMethodGroup.checkWithoutListener(secondaryMethodGroup.getChildAt(2).getId());
    }

    /**
     * Looks up every widget field by id. This must run before loadSettings, setClickListeners and
     * the update methods, because they use these fields without null checks. It also writes the
     * app name into the version label.
     */
    private void bindViews(View view) {
        /*Main Containers*/
        scrollView = view.findViewById(R.id.scroll_view);
        onOffContainer = view.findViewById(R.id.container_on_off);
        removeAdsCard = view.findViewById(R.id.cardview_remove_ads);
        consumeAdsContainer = view.findViewById(R.id.container_consume_ads);
        rateUsContainer = view.findViewById(R.id.container_rate_us);
        contactUsContainer = view.findViewById(R.id.container_contact_us);
        removeAdsContainer = view.findViewById(R.id.container_remove_ads);
        troubleshootContainer = view.findViewById(R.id.container_troubleshoot);
        changeIconContainer = view.findViewById(R.id.container_change_icon);
        improveEngineContainer = view.findViewById(R.id.container_improve_lock_engine);
        fingerprintContainer = view.findViewById(R.id.container_fingerprint);
        biometricsContainer = view.findViewById(R.id.container_biometrics);
        relockContainer = view.findViewById(R.id.container_relock_app);
        startServiceDebugContainer = view.findViewById(R.id.container_start_service_debug);
        backgroundContainer = view.findViewById(R.id.container_background);
        changePinContainer = view.findViewById(R.id.container_change_pin);
        changePatternContainer = view.findViewById(R.id.container_change_pattern);
        lockRecentsContainer = view.findViewById(R.id.container_lock_recents);
        lockSplitScreenContainer = view.findViewById(R.id.container_lock_split_screen);
        lockNotificationsContainer = view.findViewById(R.id.container_lock_notifications);
        autoLockNewAppsContainer = view.findViewById(R.id.container_auto_lock_new_apps);
        hidePatternContainer = view.findViewById(R.id.container_hide_pattern);
        shufflePinpadContainer = view.findViewById(R.id.container_shuffle_pinpad);
        fakeCrashContainer = view.findViewById(R.id.container_fake_crash);
        aboutContainer = view.findViewById(R.id.container_about);
        intruderContainer = view.findViewById(R.id.container_intruder);
        wrongTriesContainer = view.findViewById(R.id.container_wrong_tries);
        watchIntruderContainer = view.findViewById(R.id.container_watch_intruder);
        preventUninstallContainer = view.findViewById(R.id.container_prevent_uninstall);
        emailContainer = view.findViewById(R.id.container_email);

        /*TextViews*/
        relockDescText = view.findViewById(R.id.tv_disc_container_relock_app);
        emailText = view.findViewById(R.id.txt_email_container_email);
        triesText = view.findViewById(R.id.txt_tries_container_wrong_tries);
        onOffTitle = view.findViewById(R.id.title_container_on_off);

        gdprContainer = view.findViewById(R.id.container_gdpr);

        /*On/off switch and custom setting icons*/
        onOffSwitch = view.findViewById(R.id.sw_container_on_off);
        fingerprintSettingsIcon = view.findViewById(R.id.custom_container_fingerprint);
        biometricsSettingsIcon = view.findViewById(R.id.custom_container_biometrics);
        recentsSettingsIcon = view.findViewById(R.id.custom_container_lock_recents);
        splitScreenSettingsIcon = view.findViewById(R.id.custom_container_lock_split_screen);


        /*Checkbox*/
        improveEngineCheckBox = view.findViewById(R.id.cb_container_improve_lock_engine);
        fingerprintCheckBox = view.findViewById(R.id.cb_container_fingerprint);
        biometricsCheckBox = view.findViewById(R.id.cb_container_biometrics);
        lockRecentsCheckBox = view.findViewById(R.id.cb_container_lock_recents);
        lockSplitScreenCheckBox = view.findViewById(R.id.cb_container_lock_split_screen);
        lockNotificationsCheckBox = view.findViewById(R.id.cb_container_lock_notifications);
        autoLockNewAppsCheckBox = view.findViewById(R.id.cb_container_auto_lock_new_apps);
        hidePatternCheckBox = view.findViewById(R.id.cb_container_hide_pattern);
        shufflePinpadCheckBox = view.findViewById(R.id.cb_container_shuffle_pinpad);
        fakeCrashCheckBox = view.findViewById(R.id.cb_container_fake_crash);

        /*Switches and intruder icon*/
        intruderSwitch = view.findViewById(R.id.sw_container_intruder);
        preventUninstallSwitch = view.findViewById(R.id.sw_container_prevent_uninstall);
        watchIntruderIcon = view.findViewById(R.id.iv_container_watch_intruder);

        /*Radiogroup*/
        primaryMethodGroup = view.findViewById(R.id.radio_group_container_primary_method);
        secondaryMethodGroup = view.findViewById(R.id.radio_group_container_secondary_method);


        primaryPinButton = view.findViewById(R.id.rb_primary_pin);
        primaryPatternButton = view.findViewById(R.id.rb_primary_pattern);
        secondaryPinButton = view.findViewById(R.id.rb_secondary_pin);
        secondaryPatternButton = view.findViewById(R.id.rb_secondary_pattern);
        secondaryNoneButton = view.findViewById(R.id.rb_secondary_none);

        /*Uninstall lock*/
        lockUninstallContainer = view.findViewById(R.id.container_lock_uninstall);
        uninstallSettingsIcon = view.findViewById(R.id.custom_container_lock_uninstall);
        lockUninstallCheckBox = view.findViewById(R.id.cb_container_lock_uninstall);
        ((TextView) view.findViewById(R.id.txt_app_version_container)).setText(getResources().getString(R.string.app_name) + " v3.2.19");

    }


    /**
     * Turning biometrics off clears both the fingerprint mode and the only-fingerprint flag.
     * Turning it on asks BiometricManager about weak biometrics. On success, biometrics is enabled
     * and the fingerprint icon dimmed. When nothing is enrolled, an enrollment dialog opens. Any
     * other result changes nothing before the final resync. The analytics value is 0 for off, 1
     * for on and -1 when the enrollment dialog appears.
     */
    private void toggleBiometrics() {
        if (biometricsCheckBox.isChecked()) {
            prefs.setFingerprintMode(false);
            prefs.setOnlyFingerprint(false);
            biometricsCheckBox.setChecked(false);
            ViewHelper.setEnabledWithAlpha(biometricsSettingsIcon, false);
            Bundle bundle = new Bundle();
            bundle.putInt("param_is_enabled", 0);
            AnalyticsLogger.logEvent(getContext(), "event_main_biometrics", bundle);
        } else {
            int error = BiometricManager.from(getActivity()).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK);
            if (error == BiometricManager.BIOMETRIC_SUCCESS) {
                prefs.setFingerprintMode(true);
                biometricsCheckBox.setChecked(true);
                ViewHelper.setEnabledWithAlpha(biometricsSettingsIcon, true);
                ViewHelper.setEnabledWithAlpha(fingerprintSettingsIcon, false);
                Bundle bundle = new Bundle();
                bundle.putInt("param_is_enabled", 1);
                AnalyticsLogger.logEvent(getContext(), "event_main_biometrics", bundle);
            } else if (error == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED) {
                final ConfirmDialog dialog = new ConfirmDialog(getContext());
                dialog.setOkText(getString(R.string.go_to_settings))
                        .setTitle(getString(R.string.register_biometrics))
                        .setDescription(getString(R.string.dialog_no_biometrics_found))
                        .setListener(new ConfirmDialog.ConfirmListener() {
                            @Override
                            public void onOk() {
                                try {
                                    dialog.dismiss();
                                    // Opens the platform's biometric enrollment screen, limited to
                                    // the same weak authenticator class that canAuthenticate was
                                    // asked about.
                                    Intent enrollIntent = new Intent(Settings.ACTION_BIOMETRIC_ENROLL);
                                    enrollIntent.putExtra(Settings.EXTRA_BIOMETRIC_AUTHENTICATORS_ALLOWED, BiometricManager.Authenticators.BIOMETRIC_WEAK);
                                    startActivity(enrollIntent);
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
                Bundle bundle = new Bundle();
                bundle.putInt("param_is_enabled", -1);
                AnalyticsLogger.logEvent(getContext(), "event_main_biometrics", bundle);
            }
        }
        // In every branch, the fingerprint box is re-read from the store afterwards, so both boxes
        // follow the stored state rather than only the one just tapped.
        fingerprintCheckBox.setChecked(prefs.isFingerprintPartial());
    }

    /**
     * Fingerprint counterpart of toggleBiometrics. Turning it off clears the fingerprint and
     * only-fingerprint flags. Turning it on needs an enrolled fingerprint according to Reprint,
     * and otherwise a dialog leads to the security settings. Enabling dims the biometrics icon,
     * and the analytics values are the same 0, 1 and -1.
     */
    private void toggleFingerprint() {
        if (fingerprintCheckBox.isChecked()) {
            prefs.setUseFingerprint(false);
            prefs.setOnlyFingerprint(false);
            fingerprintCheckBox.setChecked(false);
            ViewHelper.setEnabledWithAlpha(fingerprintSettingsIcon, false);
            Bundle bundle = new Bundle();
            bundle.putInt("param_is_enabled", 0);
            AnalyticsLogger.logEvent(getContext(), "event_main_fingerprint", bundle);
        } else {
            if (com.github.ajalt.reprint.core.Reprint.hasFingerprintRegistered()) {
                prefs.setUseFingerprint(true);
                fingerprintCheckBox.setChecked(true);
                ViewHelper.setEnabledWithAlpha(fingerprintSettingsIcon, true);
                ViewHelper.setEnabledWithAlpha(biometricsSettingsIcon, false);
                Bundle bundle = new Bundle();
                bundle.putInt("param_is_enabled", 1);
                AnalyticsLogger.logEvent(getContext(), "event_main_fingerprint", bundle);
            } else {
                final ConfirmDialog dialog = new ConfirmDialog(getContext());
                dialog
                        .setOkText(getString(R.string.go_to_settings))
                        .setTitle(getString(R.string.register_fingerprint))
                        .setDescription(getString(R.string.dialog_no_fingerprint_found))
                        .setListener(new ConfirmDialog.ConfirmListener() {
                            @Override
                            public void onOk() {
                                try {
                                    dialog.dismiss();
                                    startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onCancel() {

                            }
                        })
                        .show();
                AnalyticsLogger.logEvent(getContext(), "event_register_fingerprint_dialog", null);
                ((TabbedActivity) getActivity()).setCurrentDialog(dialog);
                Bundle bundle = new Bundle();
                bundle.putInt("param_is_enabled", -1);
                AnalyticsLogger.logEvent(getContext(), "event_main_fingerprint", bundle);
            }
        }
        // The biometrics box is re-read from the store after any branch, for the same reason the
        // other toggle resyncs the fingerprint box.
        biometricsCheckBox.setChecked(prefs.isFingerprintFull());
    }

    private void toggleAccessibility() {
        // When the host has just shown its own permission dialog, this one is not stacked on top
        // of it.
        if (((TabbedActivity) getActivity()).showPermissionDialogIfNeeded())
            return;

        // A checked box means the service is on, so the dialog explains how to turn it off. Either
        // way the checkbox is not changed here. onStart refreshes it from the real accessibility
        // state when the user comes back.
        if (improveEngineCheckBox.isChecked()) {
            final ConfirmDialog dialog = new ConfirmDialog(getContext());
            dialog.setOkText(getString(R.string.go_to_settings))
                    .setDescription(getString(R.string.accesibility_turn_off_description))
                    .setTitle(getString(R.string.disable_permission))
                    .setListener(new ConfirmDialog.ConfirmListener() {
                        @Override
                        public void onOk() {
                            dialog.dismiss();
                            // Cleared before leaving for system settings, just as the
                            // permission-result handlers below do after returning from a system
                            // prompt.
                            TabbedActivity.skipResumeCheck = false;
                            PermissionHelper.openAccessibilitySettings(SettingsFragment.this);
                        }

                        @Override
                        public void onCancel() {

                        }
                    })
                    .show();
            ((TabbedActivity) getActivity()).setCurrentDialog(dialog);
        } else {
            final ConfirmDialog dialog = new ConfirmDialog(getContext());
            dialog.setCancelText(getString(R.string.cancel))
                    .setOkText(getString(R.string.grant_permission))
                    .setTitle("Accessibility Service " + getString(R.string.permissionRequired))
                    .setDescription(getString(R.string.accessibility_service_description))
                    .setListener(new ConfirmDialog.ConfirmListener() {
                        @Override
                        public void onOk() {
                            dialog.dismiss();
                            TabbedActivity.skipResumeCheck = false;
                            PermissionHelper.openAccessibilitySettings(SettingsFragment.this);
                        }

                        @Override
                        public void onCancel() {
                            dialog.dismiss();
                        }
                    })
                    .show();
            ((TabbedActivity) getActivity()).setCurrentDialog(dialog);
        }
    }

    private void toggleNotificationAccess() {
        // Turning it off always works at once. Turning it on is stored straight away only when
        // notification-listener access already exists. Otherwise a dialog sends the user to grant
        // that access.
        if (lockNotificationsCheckBox.isChecked()) {
            prefs.setLockNotifications(false);
            lockNotificationsCheckBox.setChecked(false);
        } else {
            if (PermissionHelper.hasNotificationAccess(getContext())) {
                prefs.setLockNotifications(true);
                lockNotificationsCheckBox.setChecked(true);
            } else {
                if (!canShowDialog())
                    return;

                final ConfirmDialog dialog = new ConfirmDialog(getContext());
                dialog.setOkText(getString(R.string.grant_permission))
                        .setTitle(getString(R.string.permissionRequired))
                        .setDescription(getString(R.string.notification_service_description))
                        .setListener(new ConfirmDialog.ConfirmListener() {
                            @Override
                            public void onOk() {
                                dialog.dismiss();
                                try {
                                    // The store is set to true before leaving for the listener
                                    // settings, so the choice is kept across the trip. If the
                                    // settings screen cannot be started, it is reset.
                                    // updateNotificationState in onStart clears it again if access
                                    // was still not granted.
                                    prefs.setLockNotifications(true);
                                    startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
                                } catch (Exception e) {
                                    prefs.setLockNotifications(false);
                                }
                            }

                            @Override
                            public void onCancel() {

                            }
                        });
                showDialog(dialog);
            }
        }
    }

    /**
     * The switch's current state decides the direction. When enabling, the host may show its
     * permission dialog, but the lock is turned on whatever that call returns.
     */
    private void toggleAppLock() {
        if (onOffSwitch.isChecked()) {// if app lock on
            disableAppLock();
        } else {
            ((TabbedActivity) getActivity()).showPermissionDialogIfNeeded();
            enableAppLock();
        }

    }

    /**
     * The remove-ads card follows the host's ad callbacks, and it is hidden at once for pro users.
     * The debug start-service and consume-ads rows are always hidden.
     */
    private void setupAdsVisibility() {
        ((TabbedActivity) getActivity()).setAdsListener(new AdsListener() {
            @Override
            public void onAdsRemoved() {
                removeAdsCard.setVisibility(View.GONE);
            }

            @Override
            public void onAdsActive() {
                removeAdsCard.setVisibility(View.VISIBLE);
            }
        });

        if (prefs.isPro())
            removeAdsCard.setVisibility(View.GONE);

        startServiceDebugContainer.setVisibility(View.GONE);
        consumeAdsContainer.setVisibility(View.GONE);
    }

    /**
     * Turns the lock on in the store and the UI, logs the event and makes the host hide its
     * warning. Like disableAppLock, it briefly disables the row afterwards.
     */
    private void enableAppLock() {
        prefs.setIdOn(true);
        onOffSwitch.setChecked(true);
        AnalyticsLogger.logAppLockEnabled(getContext());
        ((TabbedActivity) getActivity()).hideWarning();
        ToastUtil.show(getContext(), getString(R.string.applock_enabled), Toast.LENGTH_SHORT);
        onOffTitle.setText(getString(R.string.disable_applock));
        ViewHelper.disableForDuration(onOffContainer, animationDuration);
    }

    /**
     * A null uri means the picker returned nothing, and the theme is left alone. Otherwise the
     * grant on the old background is released first, so persisted grants do not pile up as
     * backgrounds are replaced.
     */
    private void onBackgroundPicked(Uri uri) {
        if (uri != null) {
            LockTheme theme = AppConfig.getInstance(getContext()).loadTheme();
            releaseBackgroundPermission(theme);
            theme.backgroundType = 3;
            theme.backgroundData = uri.toString();
            try {
                // The read grant is made persistable so the image stays readable after a restart.
                // updateTheme runs only if taking the grant succeeds, and failures go to
                // Crashlytics.
                getContext().getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                AppConfig.getInstance(getContext()).updateTheme(theme);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
            // When a ThemeFragment is open under its class-name tag, it applies the new theme at
            // once, using the in-memory theme built above.
            ThemeFragment fragment = (ThemeFragment) getActivity().getSupportFragmentManager().findFragmentByTag(ThemeFragment.class.getName());
            if (fragment != null)
                fragment.applyTheme(theme);

            AnalyticsLogger.logEvent(getContext(), "event_theme_set_background", null);
        }
    }

    /**
     * Opens this app's details page in system settings. Its signature fits a dialog button
     * listener, which is how onRequestPermissionsResult uses it.
     */
    private void openAppSettings(DialogInterface dialogInterface, int i) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", getContext().getPackageName(), null));
        startActivity(intent);
    }

    /**
     * Stores the recovery email and shows it in the row. Both the manual dialog and the account
     * picker end here.
     */
    private void saveRecoveryEmail(String recoveryEmail) {
        prefs.setUserEmail(recoveryEmail);
        emailText.setText(recoveryEmail);
    }


    /**
     * Intruder capture stays on only while the camera permission is granted. If the permission was
     * revoked, capture is switched off in the store and the UI. The wrong-tries row is active only
     * while capture is on.
     */
    private void updateIntruderCameraState() {
        if (getContext() == null)
            return;

        if (intruderSwitch.isChecked())
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                ViewHelper.setEnabledWithAlpha(wrongTriesContainer, true);
            } else {
                prefs.setCaptureIntruder(false);
                intruderSwitch.setChecked(false);
                ViewHelper.setEnabledWithAlpha(wrongTriesContainer, false);
            }
        else
            ViewHelper.setEnabledWithAlpha(wrongTriesContainer, false);
    }

    /**
     * Sends every row and icon to onClick, and both radio groups to onCheckedChanged. It runs from
     * onViewCreated, after bindViews has filled the fields. The gear icons are separate click
     * targets from their rows.
     */
    private void setClickListeners() {
        improveEngineContainer.setOnClickListener(this);
        fingerprintContainer.setOnClickListener(this);
        biometricsContainer.setOnClickListener(this);
        fingerprintSettingsIcon.setOnClickListener(this);
        biometricsSettingsIcon.setOnClickListener(this);
        recentsSettingsIcon.setOnClickListener(this);
        splitScreenSettingsIcon.setOnClickListener(this);
        relockContainer.setOnClickListener(this);
        changePinContainer.setOnClickListener(this);
        backgroundContainer.setOnClickListener(this);
        changePatternContainer.setOnClickListener(this);
        lockRecentsContainer.setOnClickListener(this);
        lockSplitScreenContainer.setOnClickListener(this);
        lockNotificationsContainer.setOnClickListener(this);
        autoLockNewAppsContainer.setOnClickListener(this);
        hidePatternContainer.setOnClickListener(this);
        shufflePinpadContainer.setOnClickListener(this);
        fakeCrashContainer.setOnClickListener(this);
        aboutContainer.setOnClickListener(this);
        intruderContainer.setOnClickListener(this);
        wrongTriesContainer.setOnClickListener(this);
        watchIntruderContainer.setOnClickListener(this);
        preventUninstallContainer.setOnClickListener(this);
        emailContainer.setOnClickListener(this);
        onOffContainer.setOnClickListener(this);
        troubleshootContainer.setOnClickListener(this);
        changeIconContainer.setOnClickListener(this);
        removeAdsContainer.setOnClickListener(this);
        primaryMethodGroup.setOnCheckedChangeListener(this);
        secondaryMethodGroup.setOnCheckedChangeListener(this);

        lockUninstallContainer.setOnClickListener(this);
        uninstallSettingsIcon.setOnClickListener(this);
        rateUsContainer.setOnClickListener(this);
        contactUsContainer.setOnClickListener(this);
        gdprContainer.setOnClickListener(this);
    }

    /**
     * The checkbox is on only when the stored setting is true and notification-listener access is
     * still granted. In every other case the stored value is forced to false, so a revoked grant
     * also turns the setting off.
     */
    private void updateNotificationState() {
        if (getContext() == null)
            return;

        boolean notificationSetting = prefs.isLockNotifications();
        if (PermissionHelper.hasNotificationAccess(getContext()) && notificationSetting) {
            lockNotificationsCheckBox.setChecked(true);
        } else {
            prefs.setLockNotifications(false);
            lockNotificationsCheckBox.setChecked(false);
        }
    }

    /**
     * Starts the account picker with emailRequestCode. This fragment is the picker callback, so
     * the outcome reaches onAccountSelected or onNoAccount.
     */
    public void requestEmailRecovery() {
        AccountPickerHelper.launchAccountPicker(this, emailRequestCode, this);
    }

    /**
     * Checks for null because the host may call this before the views are bound.
     */
    public void showGdprButton() {
        if (gdprContainer != null)
            gdprContainer.setVisibility(View.VISIBLE);
    }

    /**
     * The recents lock is on exactly when the DAO holds a row for the recents package. When it is
     * on, the gear icon is enabled and shows the custom variant if that row has its own settings.
     * When it is off, the plain icon is shown dimmed.
     */
    public void updateRecentsLock() {
        ModelAppBase app = appStore.getAppByPackage(ActivityAliases.recentsActivityPackage);
        if (app != null) {
            lockRecentsCheckBox.setChecked(true);
            ViewHelper.setEnabledWithAlpha(recentsSettingsIcon, true);
            recentsSettingsIcon.setImageResource(app.isCustomSetting() ? R.drawable.gear_icon_custom : R.drawable.gear_icon);
        } else {
            recentsSettingsIcon.setImageResource(R.drawable.gear_icon);
            lockRecentsCheckBox.setChecked(false);
            ViewHelper.setEnabledWithAlpha(recentsSettingsIcon, false);
        }
    }

    /**
     * Same rule as updateRecentsLock, keyed on the split-screen package string.
     */
    public void updateSplitScreenLock() {
        ModelAppBase app = appStore.getAppByPackage("com.galberia.applocker.split");
        if (app != null) {
            lockSplitScreenCheckBox.setChecked(true);
            ViewHelper.setEnabledWithAlpha(splitScreenSettingsIcon, true);
            splitScreenSettingsIcon.setImageResource(app.isCustomSetting() ? R.drawable.gear_icon_custom : R.drawable.gear_icon);
        } else {
            splitScreenSettingsIcon.setImageResource(R.drawable.gear_icon);
            lockSplitScreenCheckBox.setChecked(false);
            ViewHelper.setEnabledWithAlpha(splitScreenSettingsIcon, false);
        }
    }

    /**
     * Same rule as updateRecentsLock, keyed on the installer package alias.
     */
    public void updateUninstallLock() {
        ModelAppBase app = appStore.getAppByPackage(PackageAliases.lockerPackageInstaller);
        if (app != null) {
            lockUninstallCheckBox.setChecked(true);
            ViewHelper.setEnabledWithAlpha(uninstallSettingsIcon, true);
            uninstallSettingsIcon.setImageResource(app.isCustomSetting() ? R.drawable.gear_icon_custom : R.drawable.gear_icon);
        } else {
            uninstallSettingsIcon.setImageResource(R.drawable.gear_icon);
            lockUninstallCheckBox.setChecked(false);
            ViewHelper.setEnabledWithAlpha(uninstallSettingsIcon, false);
        }
    }

    @Override
    public void onNoAccount() {
        if (getContext() == null)
            return;

        showEmailRecoveryDialog();
    }

    /**
     * Scrolls to the top and blinks the on/off row. Each fade takes 150 ms, and four reversed
     * repeats make five passes (in, out, in, out, in), about 750 ms in total, ending fully
     * visible. Tapping the row clears the animation.
     */
    public void highlightOnOff() {
        scrollView.fullScroll(View.FOCUS_UP);
        Animation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(150);
        anim.setInterpolator(new LinearInterpolator());
        anim.setRepeatMode(Animation.REVERSE);
        anim.setRepeatCount(4);
        onOffContainer.startAnimation(anim);
    }

    /**
     * The DAO receives both the new value and the old one read from the store. The store is
     * overwritten only afterwards, so swapping these two lines would pass the new value as the old
     * one.
     */
    public void savePattern(String value) {
        appStore.updatePattern(value, prefs.getPattern());
        prefs.setPattern(value);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The lock is enabled whatever resultCode is.
        if (requestCode == onOffRequestCode) {
            TabbedActivity.skipResumeCheck = false;
            enableAppLock();
        } else if (requestCode == preventUninstallRequestCode) {
            // Only the flag is reset here. The switch itself is corrected by onResume.
            TabbedActivity.skipResumeCheck = false;
        } else if (requestCode == emailRequestCode) {
            // Skipped when detached, because the helper calls back into this fragment.
            if (getContext() == null)
                return;

            AccountPickerHelper.handleAccountResult(requestCode, resultCode, data, this);
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // A primary choice without a stored value (still "-1") opens an editor. onPasswordSet
        // stores the value and the new primary, then onResult calls updateLockMethods, which
        // re-checks radios from the store. For example, cancelling while pattern (2) is primary
        // leaves primary at 2, and the pattern radio becomes checked again.
        if (group.getId() == R.id.radio_group_container_primary_method) {
            if (checkedId == R.id.rb_primary_pin) {
                if (prefs.getPin().equalsIgnoreCase("-1")) {
                    Bundle bundle = new Bundle();
                    bundle.putString("param_value", "pin");
                    AnalyticsLogger.logEvent(getContext(), "event_main_primary_lock", bundle);
                    PinChangeDialog pinChange = new PinChangeDialog(getContext());
                    pinChange.setCallback(new PasswordChangeCallback() {
                        @Override
                        public void onPasswordSet(String newPassword) {
                            savePin(newPassword);
                            prefs.setPrimary(3);
                        }

                        @Override
                        public void onResult(PasswordState state) {
                            pinChange.dismiss();
                            updateLockMethods();
                        }

                    }).show();
                    ((TabbedActivity) getActivity()).setCurrentDialog(pinChange);

                } else {
                    // A PIN already exists, so it only becomes primary, and updateLockMethods
                    // moves the secondary if it was PIN too.
                    prefs.setPrimary(3);
                    updateLockMethods();
                }
            } else if (checkedId == R.id.rb_primary_pattern) {
                Bundle bundle = new Bundle();
                bundle.putString("param_value", "pattern");
                AnalyticsLogger.logEvent(getContext(), "event_main_primary_lock", bundle);
                if (prefs.getPattern().equalsIgnoreCase("-1")) {
                    PatternChangeDialog patternChange = new PatternChangeDialog(getContext());
                    patternChange.setCallback(new PasswordChangeCallback() {

                        @Override
                        public void onPasswordSet(String newPassword) {
                            savePattern(newPassword);
                            prefs.setPrimary(2);
                        }

                        @Override
                        public void onResult(PasswordState state) {
                            patternChange.dismiss();
                            updateLockMethods();
                        }

                    }).show();
                    ((TabbedActivity) getActivity()).setCurrentDialog(patternChange);
                } else {
                    prefs.setPrimary(2);
                    updateLockMethods();
                }

            }
        } else if (group.getId() == R.id.radio_group_container_secondary_method) {
            if (checkedId == R.id.rb_secondary_pin) {
                Bundle bundle = new Bundle();
                bundle.putString("param_value", "pin");
                AnalyticsLogger.logEvent(getContext(), "event_main_secondary_lock", bundle);
                if (prefs.getPin().equalsIgnoreCase("-1")) {
                    PinChangeDialog pinChange = new PinChangeDialog(getContext());
                    pinChange.setCallback(new PasswordChangeCallback() {
                        @Override
                        public void onPasswordSet(String newPassword) {
                            savePin(newPassword);
                            prefs.setSecondary(3);
                        }


                        @Override
                        public void onResult(PasswordState state) {
                            pinChange.dismiss();
                            updateSecondaryMethodRadio();
                        }
                    }).show();
                    ((TabbedActivity) getActivity()).setCurrentDialog(pinChange);
                } else {
                    prefs.setSecondary(3);
                }
            } else if (checkedId == R.id.rb_secondary_pattern) {
                Bundle bundle = new Bundle();
                bundle.putString("param_value", "pattern");
                AnalyticsLogger.logEvent(getContext(), "event_main_secondary_lock", bundle);
                if (prefs.getPattern().equalsIgnoreCase("-1")) {
                    PatternChangeDialog patternChange = new PatternChangeDialog(getContext());
                    patternChange.setCallback(new PasswordChangeCallback() {
                        @Override
                        public void onPasswordSet(String newPassword) {
                            savePattern(newPassword);
                            prefs.setSecondary(2);
                        }

                        @Override
                        public void onResult(PasswordState state) {
                            patternChange.dismiss();
                            updateSecondaryMethodRadio();
                        }

                    }).show();
                    ((TabbedActivity) getActivity()).setCurrentDialog(patternChange);
                } else {
                    prefs.setSecondary(2);
                }
            } else if (checkedId == R.id.rb_secondary_none) {
                Bundle bundle = new Bundle();
                bundle.putString("param_value", "non");
                AnalyticsLogger.logEvent(getContext(), "event_main_secondary_lock", bundle);
                // Choosing none just stores 0, and the analytics value is "non".
                prefs.setSecondary(0);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Ignores taps while detached, because almost every branch needs a context or the host
        // activity.
        if (getContext() == null)
            return;

        switch (v.getId()) {
            case R.id.container_on_off: {
                // Stops any highlightOnOff blinking before the toggle.
                onOffContainer.clearAnimation();
                toggleAppLock();
            }
            break;

            case R.id.custom_container_fingerprint: {
                if (!canShowDialog())
                    return;

                // Both the fingerprint and the biometrics gear open the same dialog, differing
                // only in the last flag. Either way, confirming writes the single only-fingerprint
                // setting.
                final UseOnlyFingerprintDialog useOnlyFingerprintDialog = new UseOnlyFingerprintDialog(getContext(), prefs.isOnlyFingerprint(), false);
                useOnlyFingerprintDialog.setListener(new UseOnlyFingerprintDialog.FingerprintListener() {
                    @Override
                    public void onConfirm(boolean checked) {
                        prefs.setOnlyFingerprint(checked);
                        useOnlyFingerprintDialog.dismiss();
                    }
                });
                showDialog(useOnlyFingerprintDialog);
            }
            break;

            case R.id.custom_container_biometrics: {
                if (!canShowDialog())
                    return;

                final UseOnlyFingerprintDialog useOnlyFingerprintDialog = new UseOnlyFingerprintDialog(getContext(), prefs.isOnlyFingerprint(), true);
                useOnlyFingerprintDialog.setListener(new UseOnlyFingerprintDialog.FingerprintListener() {
                    @Override
                    public void onConfirm(boolean checked) {
                        prefs.setOnlyFingerprint(checked);
                        useOnlyFingerprintDialog.dismiss();
                    }
                });
                showDialog(useOnlyFingerprintDialog);
            }
            break;

            // Opens per-app settings for the recents entry only when its DAO row exists, which
            // means the lock is on. The name set here is what that screen displays. callbacks is
            // notified even when nothing opened.
            case R.id.custom_container_lock_recents: {
                ModelAppBase app = AppConfig.getInstance(getContext()).getAppDao().getAppByPackage(ActivityAliases.recentsActivityPackage);
                if (app != null && getActivity() != null) {
                    app.setAppName(getString(R.string.recent_apps));
                    ((TabbedActivity) getActivity()).replaceFragment(CustomAppSettingsFragment.newInstance(app));
                    AnalyticsLogger.logScreen(getActivity(), "screen_custom_settings_recent_apps");
                }
                callbacks.onSettingChanged();
            }
            break;
            case R.id.custom_container_lock_uninstall: {
                ModelAppBase app = AppConfig.getInstance(getContext()).getAppDao().getAppByPackage(PackageAliases.lockerPackageInstaller);
                if (app != null && getActivity() != null) {
                    app.setAppName(getString(R.string.settings_lock_uninstall));
                    ((TabbedActivity) getActivity()).replaceFragment(CustomAppSettingsFragment.newInstance(app));
                    AnalyticsLogger.logScreen(getActivity(), "screen_custom_settings_lock_uninstall");
                }
                callbacks.onSettingChanged();
            }
            break;
            case R.id.custom_container_lock_split_screen: {
                ModelAppBase app = AppConfig.getInstance(getContext()).getAppDao().getAppByPackage("com.galberia.applocker.split");
                if (app != null && getActivity() != null) {
                    app.setAppName(getString(R.string.split_screen));
                    ((TabbedActivity) getActivity()).replaceFragment(CustomAppSettingsFragment.newInstance(app));
                    AnalyticsLogger.logScreen(getActivity(), "screen_custom_settings_split_screen");
                }
            }
            break;
            case R.id.container_fingerprint: {
                toggleFingerprint();
            }
            break;

            case R.id.container_biometrics: {
                toggleBiometrics();
            }
            break;

            case R.id.container_relock_app: {
                if (!canShowDialog())
                    return;

                // The current delay is captured so that choosing the same value, once logged, is
                // ignored. For a new value, the label is updated, unlock times for apps without
                // custom settings are reset, and then the new delay is stored.
                final int currentDelay = prefs.getTimeout();
                final RelockTimeDialog dialog = new RelockTimeDialog(getContext(), currentDelay);
                dialog.setListener(new RelockTimeDialog.RelockTimeListener() {
                    @Override
                    public void onTimeSelected(int value) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("param_value", value);
                        AnalyticsLogger.logEvent(getContext(), "event_main_relock_app", bundle);
                        if (value == currentDelay)
                            return;

                        updateRelockText(value);
                        appStore.resetNonCustomUnlockedAt();
                        prefs.setTimeout(value);
                    }

                });
                showDialog(dialog);
            }
            break;

            case R.id.container_change_pin: {
                showPinSetup();
            }
            break;

            case R.id.container_change_pattern: {
                showPatternSetup();
            }
            break;


            case R.id.container_improve_lock_engine: {
                toggleAccessibility();
            }
            break;

            case R.id.container_lock_recents:
                // Locking recents is just adding or removing its DAO row. updateRecentsLock then
                // re-reads the row, so the checkbox follows the DAO rather than being flipped
                // directly. From Android 9 (API 28) on, enabling also shows a warning snackbar.
                if (lockRecentsCheckBox.isChecked()) {
                    appStore.deletePackage(ActivityAliases.recentsActivityPackage);
                    updateRecentsLock();
                    Bundle bundle = new Bundle();
                    bundle.putInt("param_is_enabled", 0);
                    AnalyticsLogger.logEvent(getContext(), "event_main_lock_recent", bundle);
                } else {
                    appStore.insertPackage(ActivityAliases.recentsActivityPackage);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        Snackbar.make(snackbarAnchor, R.string.feature_may_not_work, Snackbar.LENGTH_LONG).show();
                    }
                    updateRecentsLock();
                    Bundle bundle = new Bundle();
                    bundle.putInt("param_is_enabled", 1);
                    AnalyticsLogger.logEvent(getContext(), "event_main_lock_recent", bundle);
                }
                callbacks.onSettingChanged();
                break;

            case R.id.container_lock_split_screen:
                // Same as the recents row but for the split-screen package. This branch does not
                // notify callbacks.
                if (lockSplitScreenCheckBox.isChecked()) {
                    appStore.deletePackage("com.galberia.applocker.split");
                    updateSplitScreenLock();
                    Bundle bundle = new Bundle();
                    bundle.putInt("param_is_enabled", 0);
                    AnalyticsLogger.logEvent(getContext(), "event_main_lock_split_screen", bundle);
                } else {
                    appStore.insertPackage("com.galberia.applocker.split");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        Snackbar.make(snackbarAnchor, R.string.feature_may_not_work, Snackbar.LENGTH_LONG).show();
                    }
                    updateSplitScreenLock();
                    Bundle bundle = new Bundle();
                    bundle.putInt("param_is_enabled", 1);
                    AnalyticsLogger.logEvent(getContext(), "event_main_lock_split_screen", bundle);
                }
                break;

            case R.id.container_lock_uninstall:
                // Same as the recents row but for the installer package. The warning snackbar
                // appears on enable on every Android version.
                if (lockUninstallCheckBox.isChecked()) {
                    appStore.deletePackage(PackageAliases.lockerPackageInstaller);
                    updateUninstallLock();
                    Bundle bundle = new Bundle();
                    bundle.putInt("param_is_enabled", 0);
                    AnalyticsLogger.logEvent(getContext(), "event_main_lock_uninstall", bundle);
                } else {
                    Snackbar.make(snackbarAnchor, R.string.feature_may_not_work, Snackbar.LENGTH_LONG).show();
                    appStore.insertPackage(PackageAliases.lockerPackageInstaller);
                    updateUninstallLock();
                    Bundle bundle = new Bundle();
                    bundle.putInt("param_is_enabled", 1);
                    AnalyticsLogger.logEvent(getContext(), "event_main_lock_uninstall", bundle);
                }
                callbacks.onSettingChanged();
                break;

            case R.id.container_lock_notifications:
                toggleNotificationAccess();
                break;

            case R.id.container_auto_lock_new_apps: {
                // The following toggles share one shape: the checkbox state decides the direction,
                // the store is written, the box flipped, 0 or 1 logged and callbacks notified.
                if (autoLockNewAppsCheckBox.isChecked()) {
                    prefs.setAutoLockNewApps(false);
                    autoLockNewAppsCheckBox.setChecked(false);
                    Bundle bundle = new Bundle();
                    bundle.putInt("param_is_enabled", 0);
                    AnalyticsLogger.logEvent(getContext(), "event_main_lock_new_apps", bundle);
                } else {
                    prefs.setAutoLockNewApps(true);
                    autoLockNewAppsCheckBox.setChecked(true);
                    Bundle bundle = new Bundle();
                    bundle.putInt("param_is_enabled", 1);
                    AnalyticsLogger.logEvent(getContext(), "event_main_lock_new_apps", bundle);
                }
                callbacks.onSettingChanged();
            }
            break;

            case R.id.container_hide_pattern: {
                if (hidePatternCheckBox.isChecked()) {
                    prefs.setHidePattern(false);
                    hidePatternCheckBox.setChecked(false);
                    Bundle bundle = new Bundle();
                    bundle.putInt("param_is_enabled", 0);
                    AnalyticsLogger.logEvent(getContext(), "event_main_hide_pattern", bundle);
                } else {
                    prefs.setHidePattern(true);
                    hidePatternCheckBox.setChecked(true);
                    Bundle bundle = new Bundle();
                    bundle.putInt("param_is_enabled", 1);
                    AnalyticsLogger.logEvent(getContext(), "event_main_hide_pattern", bundle);
                }
                callbacks.onSettingChanged();
            }
            break;

            case R.id.container_shuffle_pinpad: {
                if (shufflePinpadCheckBox.isChecked()) {
                    prefs.setShufflePinPad(false);
                    shufflePinpadCheckBox.setChecked(false);
                    Bundle bundle = new Bundle();
                    bundle.putInt("param_is_enabled", 0);
                    AnalyticsLogger.logEvent(getContext(), "event_main_shuffle_pin", bundle);
                } else {
                    prefs.setShufflePinPad(true);
                    shufflePinpadCheckBox.setChecked(true);
                    Bundle bundle = new Bundle();
                    bundle.putInt("param_is_enabled", 1);
                    AnalyticsLogger.logEvent(getContext(), "event_main_shuffle_pin", bundle);
                }
                callbacks.onSettingChanged();
            }
            break;

            case R.id.container_fake_crash: {
                if (fakeCrashCheckBox.isChecked()) {
                    prefs.setCrash(false);
                    fakeCrashCheckBox.setChecked(false);
                    Bundle bundle = new Bundle();
                    bundle.putInt("param_is_enabled", 0);
                    AnalyticsLogger.logEvent(getContext(), "event_main_fake_crash", bundle);
                } else {
                    prefs.setCrash(true);
                    fakeCrashCheckBox.setChecked(true);
                    Bundle bundle = new Bundle();
                    bundle.putInt("param_is_enabled", 1);
                    AnalyticsLogger.logEvent(getContext(), "event_main_fake_crash", bundle);
                }
                callbacks.onSettingChanged();
            }
            break;

            case R.id.container_about: {
                ((TabbedActivity) getActivity()).replaceFragment(new AboutFragment());
            }
            break;

            case R.id.container_watch_intruder:
                ((TabbedActivity) getActivity()).showIntruders(true);
                break;

            case R.id.container_intruder: {
                // Disabling never needs a permission. Enabling proceeds at once only when the
                // camera permission is granted. Otherwise it is requested, and
                // onRequestPermissionsResult finishes the enable under cameraRequestCode.
                if (intruderSwitch.isChecked()) {//Disable the state
                    prefs.setCaptureIntruder(false);
                    intruderSwitch.setChecked(false);
                    updateIntruderCameraState();
                    Bundle bundle = new Bundle();
                    bundle.putInt("param_is_enabled", 0);
                    AnalyticsLogger.logEvent(getContext(), "event_main_capture_intruder", bundle);
                } else {//Need to enable
                    if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                        prefs.setCaptureIntruder(true);
                        intruderSwitch.setChecked(true);
                        updateIntruderCameraState();
                        Bundle bundle = new Bundle();
                        bundle.putInt("param_is_enabled", 1);
                        AnalyticsLogger.logEvent(getContext(), "event_main_capture_intruder", bundle);
                    } else {
                        requestPermissions(new String[]{Manifest.permission.CAMERA}, cameraRequestCode);
                    }
                }
            }
            break;

            case R.id.container_wrong_tries:
                if (!canShowDialog())
                    return;

                // Opens with the stored count. A selected count is stored, shown in the row and
                // the dialog closed.
                final WrongTriesDialog wrongTriesDialog = new WrongTriesDialog(getContext(), prefs.getWrongTries());
                wrongTriesDialog.setListener(new WrongTriesDialog.WrongTriesListener() {
                    @Override
                    public void onTriesSelected(int tries) {
                        prefs.setWrongTries(tries);
                        triesText.setText(String.valueOf(tries));
                        wrongTriesDialog.dismiss();
                    }

                });
                showDialog(wrongTriesDialog);
                break;

            case R.id.container_prevent_uninstall:
                togglePreventUninstall();
                break;

            case R.id.container_contact_us:
                ImageSize.sendFeedbackEmail(getActivity());
                break;

            case R.id.container_change_icon:
                ((TabbedActivity) getActivity()).replaceFragment(IconChangeFragment.newInstance());
                this.callbacks.onSettingChanged();
                break;

            case R.id.container_email:
                requestEmailRecovery();
                break;

            case R.id.container_rate_us:
                try {
                    // Failures to open the rating flow are recorded to Crashlytics rather than
                    // crashing the screen.
                    ImageSize.rateApp(getContext());
                    AnalyticsLogger.logRateUsClick(getContext());
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
                break;

            case R.id.container_remove_ads:
                if (getActivity() != null)
                    ((TabbedActivity) getActivity()).purchaseRemoveAds();
                break;

            case R.id.container_troubleshoot: {
                ((TabbedActivity) getActivity()).replaceFragment(TroubleshootFragment.newInstance());
            }
            break;

            case R.id.container_background: {
                ((TabbedActivity) getActivity()).replaceFragment(new ThemeFragment(pickBackgroundLauncher));
                this.callbacks.onSettingChanged();
            }
            break;

            case R.id.container_gdpr: {
                // Shows the consent SDK's privacy options form, and the dismissal result is
                // ignored.
                UserMessagingPlatform.showPrivacyOptionsForm(getActivity(), new ConsentForm.OnConsentFormDismissedListener() {
                    @Override
                    public void onConsentFormDismissed(@Nullable FormError formError) {

                    }
                });
            }
            break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Store and DAO are fetched here, before onCreateView, so loadSettings and bindViews'
        // callers can use them.
        prefs = AppConfig.getInstance(getContext()).getSettingsStore();
        appStore = AppConfig.getInstance(getContext()).getAppDao();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.settings_fragment_new, container, false);
        // Snackbars from the lock rows are attached to the scroll view.
        snackbarAnchor = view.findViewById(R.id.scroll_view);
        bindViews(view);
        // Widgets are filled right after binding, before onViewCreated attaches listeners, so
        // setting their state here fires no handlers.
        loadSettings();
        return view;
    }


    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // For the account request code, the picker is launched again after a 100 ms delay on a
        // Handler tied to the calling thread's looper.
        if (requestCode == accountPermissionRequestCode) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    AccountPickerHelper.launchAccountPicker(SettingsFragment.this, emailRequestCode, SettingsFragment.this);
                }
            }, 100);


        } else {
            // Every other code clears the resume-check flag that was set on the way to the system
            // prompt.
            TabbedActivity.skipResumeCheck = false;
            if (requestCode == cameraRequestCode) {
                // An interrupted request can return empty results, so the length is checked before
                // reading the first grant.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    prefs.setCaptureIntruder(true);
                    intruderSwitch.setChecked(true);
                    ViewHelper.setEnabledWithAlpha(wrongTriesContainer, true);
                    Bundle bundle = new Bundle();
                    bundle.putInt("param_is_enabled", 1);
                    AnalyticsLogger.logEvent(getContext(), "event_main_capture_intruder", bundle);
                } else {
                    // When rationale is still allowed, nothing more happens. When it is not, which
                    // includes a permanent denial, a dialog offers the app's settings page as the
                    // only remaining way to grant the camera.
                    if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                    } else
                        new AlertDialog.Builder(getContext())
                                .setTitle(getString(R.string.permissionRequired))
                                .setMessage(getString(R.string.permissionRequired))
                                .setPositiveButton(getString(R.string.go_to_settings), (dialogInterface, i) -> openAppSettings(dialogInterface, i))
                                .setNegativeButton(android.R.string.cancel, null)
                                .show();
                }
            }
        }

    }

    /**
     * Refreshes the prevent-uninstall switch whenever the screen resumes, which covers returning
     * from the system screen that togglePreventUninstall opens.
     */
    @Override
    public void onResume() {
        super.onResume();
        updatePreventUninstallSwitch();
    }

    /**
     * Re-reads state that can change outside the app, such as new intruders, accessibility,
     * prevent-uninstall and notification access, every time the screen starts.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (getContext() == null)
            return;

        updateIntruderIcon();
        setImproveEngineChecked(PermissionHelper.isAccessibilityEnabled(getContext()));
        updatePreventUninstallSwitch();
        updateNotificationState();
        try {
            // Makes the checkboxes and switches just changed in code show their final state
            // without transition animations. It is wrapped in a try because requireView throws
            // when there is no view.
            requireView().jumpDrawablesToCurrentState();
        } catch (Exception e) {
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        setClickListeners();
        setupAdsVisibility();

        // Hides rows the device cannot support. The biometrics row stays visible when nothing is
        // enrolled, so toggleBiometrics can offer enrollment.
        if (!com.github.ajalt.reprint.core.Reprint.isHardwarePresent()) {
            fingerprintContainer.setVisibility(View.GONE);
        }
        int error = BiometricManager.from(getActivity()).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK);
        if (error == BiometricManager.BIOMETRIC_SUCCESS || error == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED) {
            biometricsContainer.setVisibility(View.VISIBLE);
        } else
            biometricsContainer.setVisibility(View.GONE);

        if (!PermissionHelper.supportsNotificationLock())
            lockNotificationsContainer.setVisibility(View.GONE);

        // The recents row is shown only when the device has an activity that handles the
        // usage-access settings action.
        if (new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS).resolveActivity(requireActivity().getPackageManager()) != null)
            lockRecentsContainer.setVisibility(View.VISIBLE);
        else
            lockRecentsContainer.setVisibility(View.GONE);

        lockSplitScreenContainer.setVisibility(View.VISIBLE);
        // The second call wins, so the split-screen row always ends up hidden.
        lockSplitScreenContainer.setVisibility(View.GONE);
        if (openOnStart) {
            enableAppLock();
        }
        ((TabbedActivity) getActivity()).setLockTimer(new RefreshListener() {
            @Override
            public void onRefresh() {
                if (getLifecycle().getCurrentState() == Lifecycle.State.RESUMED)
                    updateIntruderIcon();
            }
        });
    }

    /**
     * As with savePattern, the DAO receives the new and old values before the store is
     * overwritten, and reversing them would lose the old PIN.
     */
    public void savePin(String value) {
        appStore.updatePin(value, prefs.getPin());
        prefs.setPin(value);
    }

    /**
     * Checks for null for the same reason as showGdprButton.
     */
    public void hideGdprButton() {
        if (gdprContainer != null)
            gdprContainer.setVisibility(View.GONE);
    }

    /**
     * A chosen account is logged with param_on_intro_screen set to 0 and then saved like a typed
     * email.
     */
    @Override
    public void onAccountSelected(String email) {
        if (getContext() == null)
            return;

        Bundle bundle = new Bundle();
        bundle.putInt("param_on_intro_screen", 0);
        AnalyticsLogger.logEvent(getContext(), "event_user_added_email", bundle);
        saveRecoveryEmail(email);
    }

    /**
     * Only image-uri backgrounds hold a persisted grant, so other types are skipped. A failed
     * release is recorded rather than thrown, so choosing a new background still continues.
     */
    void releaseBackgroundPermission(LockTheme theme) {
        // 3 marks a background picked as an image uri
        if (theme.backgroundType == 3) {
            try {
                getContext().getContentResolver().releasePersistableUriPermission(Uri.parse(theme.backgroundData), Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
        }
    }

}
