/*
 * Shows and edits the lock settings of one locked app, which arrives as a serialized AppLockEntry
 * in the "app" extra. onCreate fills values still at -1 from the global LockSettings, and copies
 * every global value when customization is off. It then saves and calls updateAllViews to copy
 * lockSettings into the widgets. Each listener changes lockSettings, persists it through
 * saveSettings and calls the matching update method to redraw. The update methods clear a
 * listener-enabled flag while they set widgets, so their own setChecked calls are not taken as
 * user edits. The inner PatternDialog and PinDialog write a new secret into the same lockSettings
 * and, when opened with mode "p" or "s", also select it as the primary or secondary mode.
 */
package com.galberia.applocker;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.galberia.applocker.AppConstants;
import com.squareup.picasso.s;

import java.util.List;

/**
 * One instance listens to every widget on the screen, so each handler first tells the source apart
 * by view or group id.
 */
public class CustomActivity extends android.support.v7.app.c implements View.OnClickListener,
        AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener,
        RadioGroup.OnCheckedChangeListener {

    /**
     * appInfo is read only for packageName and appName; lockSettings is the stored entry for that
     * package and is the single object every handler and dialog edits and saves.
     */
    AppLockEntry appInfo, lockSettings;
    /**
     * globalSettings supplies the defaults for unset fields and is the reference the PIN and
     * pattern icons compare against.
     */
    LockSettings globalSettings;
    Switch customSwitch, fakeCrashSwitch;
    Spinner timeoutSpinner;
    RadioGroup primaryGroup, secondaryGroup;
    Button pinButton, patternButton;
    CheckBox fingerprintCheckBox, onlyFingerprintCheckBox;
    private s picasso;
    /**
     * The update methods set these to false while they change widgets in code; handlers that see
     * false ignore the event, which stops a programmatic setChecked from saving again or recursing
     * back into the update.
     */
    Boolean primaryListenerEnabled = true;
    Boolean secondaryListenerEnabled = true;
    Boolean customListenerEnabled = true;
    Boolean fakeCrashListenerEnabled = true;
    RadioButton selectedRadio = null;

    /**
     * Only a BitmapDrawable is scaled; null or any other drawable comes back unchanged. The new
     * size is the intrinsic size times scaleFactor, rounded: a 96x96 icon at 0.7 gives 67.2, which
     * rounds to 67x67. Filtering is off.
     */
    public Drawable scaleDrawable(Drawable drawable, float scaleFactor) {
        if ((drawable != null) && (drawable instanceof BitmapDrawable)) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            Bitmap bitmap = bitmapDrawable.getBitmap();
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap,
                    Math.round(drawable.getIntrinsicWidth() * scaleFactor),
                    Math.round(drawable.getIntrinsicHeight() * scaleFactor),
                    false);
            return new BitmapDrawable(getResources(), scaledBitmap);
        }

        return drawable;
    }

    /**
     * updateCustomSwitch must run last. Its enableControls or disableControls overrides the
     * enabled states set earlier; for example, disableControls turns off onlyFingerprintCheckBox
     * even after updateFingerprintCheck enabled it.
     */
    void updateAllViews() {
        updateFakeCrashSwitch();
        updatePrimaryGroup();
        updateSecondaryGroup();
        updateTimeoutSpinner();
        updatePinIcon();
        updatePatternIcon();
        updateFingerprintCheck();
        updateOnlyFingerprintCheck();
        updateCustomSwitch();
    }

    void updateCustomSwitch() {
        customListenerEnabled = false;
        // A value other than 0 or 1 leaves both the switch and the other controls as they were.
        if (lockSettings.customEnabled == 1) {
            customSwitch.setChecked(true);
            enableControls();
        } else if (lockSettings.customEnabled == 0) {
            customSwitch.setChecked(false);
            disableControls();
        }
        customListenerEnabled = true;
    }

    void updateFakeCrashSwitch() {
        fakeCrashListenerEnabled = false;
        if (lockSettings.fakeCrashEnabled == 1) {
            fakeCrashSwitch.setChecked(true);
        } else if (lockSettings.fakeCrashEnabled == 0) {
            fakeCrashSwitch.setChecked(false);
        }
        fakeCrashListenerEnabled = true;
    }

    void updatePrimaryGroup() {
        primaryListenerEnabled = false;
        // Radio buttons are matched by their tag string, so primaryMode 3 checks the button tagged
        // "3"; a mode with no matching tag, such as -1, leaves the current selection in place.
        if (primaryGroup.findViewWithTag(Integer
                .toString(lockSettings.primaryMode)) != null) {
            ((RadioButton) primaryGroup.findViewWithTag(Integer
                    .toString(lockSettings.primaryMode))).setChecked(true);
        }
        primaryListenerEnabled = true;
    }

    void updateSecondaryGroup() {
        secondaryListenerEnabled = false;
        // Any negative secondaryMode is shown as the button tagged "0".
        if (lockSettings.secondaryMode >= 0) {
            if (secondaryGroup.findViewWithTag(Integer
                    .toString(lockSettings.secondaryMode)) != null) {
                ((RadioButton) secondaryGroup.findViewWithTag(Integer
                        .toString(lockSettings.secondaryMode))).setChecked(true);
            }
        } else {
            if (secondaryGroup.findViewWithTag(Integer.toString(0)) != null) {
                ((RadioButton) secondaryGroup.findViewWithTag(Integer
                        .toString(0))).setChecked(true);
            }
        }
        // With customization on, the secondary button whose tag equals the primary mode (2 or 3)
        // is disabled so both modes cannot be the same. The group must contain buttons tagged "2"
        // and "3", because the result of findViewWithTag is cast and used without a null check.
        if (lockSettings.customEnabled == 1) {
            for (int i = 2; i <= 3; i++) {
                if (i == lockSettings.primaryMode) {
                    ((RadioButton) secondaryGroup.findViewWithTag(Integer
                            .toString(i))).setEnabled(false);
                } else {
                    ((RadioButton) secondaryGroup.findViewWithTag(Integer
                            .toString(i))).setEnabled(true);
                }
            }
        }
        secondaryListenerEnabled = true;
    }

    void updateTimeoutSpinner() {
        // The spinner position is timeoutIndex plus one, so a stored -1 shows as position 0;
        // onItemSelected applies the reverse mapping.
        timeoutSpinner.setSelection(lockSettings.timeoutIndex + 1);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Going back reopens AppListActivity with "lock" false and clears the activities above it,
        // instead of only closing this screen.
        Intent intent = new Intent(this, AppListActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("lock", false);
        startActivity(intent);
        finish();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The flag check drops events raised by updateCustomSwitch's own setChecked. Calling
        // updateCustomSwitch after saving re-applies enableControls or disableControls to the
        // other widgets.
        if (buttonView.getId() == R.id.sw_custom && customListenerEnabled) {
            if (isChecked) {
                lockSettings.customEnabled = 1;
                saveSettings();
                updateCustomSwitch();
                Toast.makeText(CustomActivity.this,
                        getResources().getString(R.string.custom_settings_enabled), Toast.LENGTH_LONG)
                        .show();
            } else {
                lockSettings.customEnabled = 0;
                saveSettings();
                updateCustomSwitch();
            }
        } else if (buttonView.getId() == R.id.sw_fake_crash
                && fakeCrashListenerEnabled) {
            if (isChecked) {
                lockSettings.fakeCrashEnabled = 1;
                saveSettings();
                updateFakeCrashSwitch();
            } else {
                lockSettings.fakeCrashEnabled = 0;
                saveSettings();
                updateFakeCrashSwitch();
            }
        }

    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (group.getId() == R.id.radioGroup1 && primaryListenerEnabled) {
            // The chosen mode is the checked button's tag parsed as an int; a tag that is not a
            // number throws NumberFormatException.
            int checkedMode = Integer.parseInt(group.findViewById(
                    group.getCheckedRadioButtonId()).getTag().toString());
            // Choosing pattern (2) while the stored pattern is "-1" opens PatternDialog in mode
            // "p" and puts the radio back on the stored primaryMode. The dialog sets primaryMode
            // to 2 only after a pattern is confirmed.
            if (checkedMode == 2) {
                if (lockSettings.pattern.equalsIgnoreCase("-1")) {
                    new PatternDialog(CustomActivity.this, "p").show();
                    updatePrimaryGroup();
                    return;
                }
            } else if (checkedMode == 3) {
                if (lockSettings.pin.equalsIgnoreCase("-1")) {
                    new PinDialog(CustomActivity.this, "p").show();
                    updatePrimaryGroup();
                    return;
                }
            }
            // If the new primary equals the current secondary, the two modes swap. For example,
            // with primary 2 and secondary 3, picking primary 3 sets secondary to 2 and primary to
            // 3.
            if (lockSettings.secondaryMode == checkedMode) {
                lockSettings.secondaryMode = lockSettings.primaryMode;
            }
            lockSettings.primaryMode = checkedMode;
            // The secondary button for the new primary mode is disabled before saving, which keeps
            // the two groups from holding the same mode.
            for (int i = 2; i <= 3; i++) {
                if (i == lockSettings.primaryMode) {
                    ((RadioButton) secondaryGroup.findViewWithTag(Integer
                            .toString(i))).setEnabled(false);
                } else {
                    ((RadioButton) secondaryGroup.findViewWithTag(Integer
                            .toString(i))).setEnabled(true);
                }
            }
            saveSettings();
            updatePrimaryGroup();
            updateSecondaryGroup();
        } else if (group.getId() == R.id.radioGroup2 && secondaryListenerEnabled) {
            // There is no swap here, because the secondary button equal to the primary mode is
            // already disabled while customization is on.
            int checkedMode = Integer.parseInt(group.findViewById(
                    group.getCheckedRadioButtonId()).getTag().toString());
            if (checkedMode == 2) {
                if (lockSettings.pattern.equalsIgnoreCase("-1")) {
                    new PatternDialog(CustomActivity.this, "s").show();
                    updateSecondaryGroup();
                    return;
                }
            } else if (checkedMode == 3) {
                if (lockSettings.pin.equalsIgnoreCase("-1")) {
                    new PinDialog(CustomActivity.this, "s").show();
                    updateSecondaryGroup();
                    return;
                }
            }
            lockSettings.secondaryMode = checkedMode;
            saveSettings();
            updatePrimaryGroup();
            updateSecondaryGroup();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_custom_pattern) {
            // A null mode means the dialog only replaces the pattern or PIN and leaves both mode
            // selections alone.
            new PatternDialog(CustomActivity.this, null).show();

        } else if (v.getId() == R.id.btn_custom_pin) {
            new PinDialog(CustomActivity.this, null).show();
        } else if (v.getId() == R.id.chk_fingerprint) {
            Log.d("fp", "onClick: fp");
            // The checkbox changes settings only when com.github.ajalt.reprint.a.c.b() returns
            // true. Otherwise NoFingerprintDialog opens and the box is unchecked again. Unchecking
            // fingerprint also clears onlyFingerprintEnabled, because that option is only enabled
            // while fingerprint is on.
            if (com.github.ajalt.reprint.a.c.b()) {
                if (((CheckBox) v).isChecked()) {
                    lockSettings.fingerprintEnabled = 1;
                } else {
                    lockSettings.fingerprintEnabled = 0;
                    lockSettings.onlyFingerprintEnabled = 0;
                }
                saveSettings();
                updateFingerprintCheck();
                updateOnlyFingerprintCheck();
            } else {
                NoFingerprintDialog noFingerprintDialog = new NoFingerprintDialog(
                        CustomActivity.this);
                noFingerprintDialog.show();
                ((CheckBox) v).setChecked(false);
            }


        } else if (v.getId() == R.id.cb_only_fingerprint) {
            // When com.github.ajalt.reprint.a.c.b() returns false, nothing is saved for this
            // checkbox.
            if (com.github.ajalt.reprint.a.c.b()) {
                if (((CheckBox) v).isChecked()) {
                    lockSettings.onlyFingerprintEnabled = 1;
                } else {
                    lockSettings.onlyFingerprintEnabled = 0;
                }
                saveSettings();
                updateOnlyFingerprintCheck();
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_custom);
        s.a builder = new s.a(this);
        builder.a(new AppIconRequestHandler(this));
        picasso = builder.a();
        // Without the "app" key, or when LockManager has no entry for the package, the activity
        // finishes and returns before any view is looked up.
        if (getIntent().getExtras().containsKey("app")) {
            appInfo = (AppLockEntry) getIntent().getExtras().getSerializable(
                    "app");
            lockSettings = LockManager.getInstance(getApplicationContext())
                    .getEntry(appInfo.packageName);
            if (lockSettings == null) {
                finish();
                return;
            }
            globalSettings = LockManager.getInstance(getApplicationContext())
                    .getGlobalSettings();

        } else {
            finish();
            return;
        }
        // Any exception in this block, such as NameNotFoundException from getApplicationIcon, is
        // swallowed, so the screen still opens with a plain action bar.
        try {
            f().b(true);
            f().a(scaleDrawable(
                    getPackageManager().getApplicationIcon(lockSettings.packageName), 0.7f));
            f().a(true);
            f().a("  " + appInfo.appName);
        } catch (Exception e) {
        }
        fakeCrashSwitch = (Switch) findViewById(R.id.sw_fake_crash);
        customSwitch = (Switch) findViewById(R.id.sw_custom);
        customSwitch.setOnCheckedChangeListener(this);
        fakeCrashSwitch.setOnCheckedChangeListener(this);
        pinButton = (Button) findViewById(R.id.btn_custom_pin);
        patternButton = (Button) findViewById(R.id.btn_custom_pattern);
        patternButton.setOnClickListener(this);
        pinButton.setOnClickListener(this);
        timeoutSpinner = (Spinner) findViewById(R.id.sp_timeout);
        timeoutSpinner.setOnItemSelectedListener(this);
        primaryGroup = (RadioGroup) findViewById(R.id.radioGroup1);
        secondaryGroup = (RadioGroup) findViewById(R.id.radioGroup2);
        primaryGroup.setOnCheckedChangeListener(this);
        secondaryGroup.setOnCheckedChangeListener(this);
        fingerprintCheckBox = (CheckBox) findViewById(R.id.chk_fingerprint);
        fingerprintCheckBox.setOnClickListener(this);
        onlyFingerprintCheckBox = (CheckBox) findViewById(R.id.cb_only_fingerprint);
        onlyFingerprintCheckBox.setOnClickListener(this);

        // This call is made before the visibility check and the update methods that call
        // com.github.ajalt.reprint.a.c.a() and c.b().
        com.github.ajalt.reprint.a.c.a(this);

        // -1 marks a field the app has never set; such a field takes the global value.
        if (lockSettings.primaryMode == -1) {
            lockSettings.primaryMode = globalSettings.primaryMode;
        }
        if (lockSettings.secondaryMode == -1) {
            lockSettings.secondaryMode = globalSettings.secondaryMode;
        }
        if (lockSettings.pin.equalsIgnoreCase("-1")) {
            lockSettings.pin = globalSettings.globalPin;
        }
        if (lockSettings.pattern.equalsIgnoreCase("-1")) {
            lockSettings.pattern = globalSettings.globalPattern;
        }
        // While customization is off, every lock field mirrors the global settings and
        // fakeCrashEnabled and lastUnlock are reset to 0. Turning custom on later therefore starts
        // from the global values.
        if (lockSettings.customEnabled == 0) {
            lockSettings.fakeCrashEnabled = 0;
            lockSettings.lastUnlock = 0;
            lockSettings.fingerprintEnabled = globalSettings.fingerprintEnabled;
            lockSettings.onlyFingerprintEnabled = globalSettings.onlyFingerprintEnabled;
            lockSettings.pin = globalSettings.globalPin;
            lockSettings.pattern = globalSettings.globalPattern;
            lockSettings.primaryMode = globalSettings.primaryMode;
            lockSettings.secondaryMode = globalSettings.secondaryMode;
            lockSettings.timeoutIndex = globalSettings.timeoutIndex;

        }

        // Both fingerprint cards are hidden when com.github.ajalt.reprint.a.c.a() returns false.
        // They are also hidden for a package containing AppConstants.RESTRICTED_PACKAGE, unless
        // DeviceUtils.isBlockedDevice returns true.
        if (!com.github.ajalt.reprint.a.c.a()
                || (lockSettings.packageName.contains(AppConstants.RESTRICTED_PACKAGE)
                && !DeviceUtils.isBlockedDevice(this))) {
            findViewById(R.id.fp_cardview).setVisibility(View.GONE);
            findViewById(R.id.only_fp_cardview).setVisibility(View.GONE);
        }
        // Saving before drawing stores the filled-in defaults even if the user changes nothing.
        saveSettings();

        updateAllViews();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View v, int position,
                               long id) {
        // Position 0 stores timeoutIndex -1 and position 3 stores 2; LockManager is then asked to
        // refresh the entry for this package after the save.
        lockSettings.timeoutIndex = position - 1;
        saveSettings();
        updateTimeoutSpinner();
        LockManager.getInstance(getApplicationContext()).refreshEntry(
                lockSettings.packageName);

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                Intent intent = new Intent(this, AppListActivity.class);
                intent.putExtra("lock", false);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
                return true;

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Finishing on every pause means the screen never stays in the back stack. Coming back
        // needs a fresh launch that carries the "app" extra.
        finish();
    }

    void updatePinIcon() {
        // A plain circle means the app uses the global PIN and a green circle means it has its
        // own; the comparison ignores case.
        if (globalSettings.globalPin.equalsIgnoreCase(lockSettings.pin)) {
            pinButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.circle,
                    0, 0, 0);
        } else {
            pinButton.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.circle_green, 0, 0, 0);
        }
    }

    void updateFingerprintCheck() {
        // When com.github.ajalt.reprint.a.c.a() or c.b() returns false, fingerprint is forced off
        // and saved on every call. The only-fingerprint box is enabled only while the fingerprint
        // box is checked.
        if (!com.github.ajalt.reprint.a.c.a() || !com.github.ajalt.reprint.a.c.b()) {
            lockSettings.fingerprintEnabled = 0;
            saveSettings();
        }
        if (lockSettings.fingerprintEnabled == 1) {
            fingerprintCheckBox.setChecked(true);
            onlyFingerprintCheckBox.setEnabled(true);
        } else if (lockSettings.fingerprintEnabled == 0) {
            fingerprintCheckBox.setChecked(false);
            onlyFingerprintCheckBox.setEnabled(false);
        }
    }

    void updateOnlyFingerprintCheck() {
        // The same check forces onlyFingerprintEnabled to 0, so the stored flag never stays on
        // when the fingerprint calls return false.
        if (!com.github.ajalt.reprint.a.c.a() || !com.github.ajalt.reprint.a.c.b()) {
            lockSettings.onlyFingerprintEnabled = 0;
            saveSettings();
        }
        if (lockSettings.onlyFingerprintEnabled == 1) {
            onlyFingerprintCheckBox.setChecked(true);
        } else if (lockSettings.onlyFingerprintEnabled == 0) {
            onlyFingerprintCheckBox.setChecked(false);
        }
    }

    void updatePatternIcon() {
        // The pattern icon follows the same rule as the PIN icon: plain when the app's pattern
        // equals the global one (ignoring case), green when it has its own.
        if (globalSettings.globalPattern
                .equalsIgnoreCase(lockSettings.pattern)) {
            patternButton.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.circle, 0, 0, 0);
        } else {
            patternButton.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.circle_green, 0, 0, 0);
        }
    }

    /**
     * Every radio button in both groups is disabled, not just the checked ones. customSwitch
     * itself stays enabled so customization can be turned back on.
     */
    void disableControls() {
        for (int i = 0; i < primaryGroup.getChildCount(); i++) {
            ((RadioButton) primaryGroup.getChildAt(i)).setEnabled(false);
        }
        for (int i = 0; i < secondaryGroup.getChildCount(); i++) {
            ((RadioButton) secondaryGroup.getChildAt(i)).setEnabled(false);
        }
        fakeCrashSwitch.setEnabled(false);
        timeoutSpinner.setEnabled(false);
        pinButton.setEnabled(false);
        patternButton.setEnabled(false);
        fingerprintCheckBox.setEnabled(false);
        onlyFingerprintCheckBox.setEnabled(false);
    }

    void enableControls() {
        for (int i = 0; i < primaryGroup.getChildCount(); i++) {
            ((RadioButton) primaryGroup.getChildAt(i)).setEnabled(true);
        }
        for (int i = 0; i < secondaryGroup.getChildCount(); i++) {
            // The secondary button whose tag matches primaryMode is skipped and keeps the disabled
            // state set by updateSecondaryGroup, so the two modes stay distinct.
            if (!((RadioButton) secondaryGroup.getChildAt(i)).getTag()
                    .toString()
                    .equalsIgnoreCase(Integer.toString(lockSettings.primaryMode))) {
                ((RadioButton) secondaryGroup.getChildAt(i)).setEnabled(true);
            }
        }
        fakeCrashSwitch.setEnabled(true);
        timeoutSpinner.setEnabled(true);
        pinButton.setEnabled(true);
        patternButton.setEnabled(true);
        fingerprintCheckBox.setEnabled(true);
        // The only-fingerprint box is re-enabled only when fingerprint is on and both
        // com.github.ajalt.reprint.a.c.a() and c.b() return true.
        if (lockSettings.fingerprintEnabled == 1 && com.github.ajalt.reprint.a.c.a()
                && com.github.ajalt.reprint.a.c.b()) {
            onlyFingerprintCheckBox.setEnabled(true);
        }
    }

    void saveSettings() {
        // The recents screen is stored under both its old and new activity names.
        if (lockSettings.packageName
                .contains("com.android.systemui.recent")
                && lockSettings.packageName.contains("RecentsActivity")) {
            // packageName is overwritten in place for each save. After this branch
            // lockSettings.packageName is always "com.android.systemui.recent.RecentsActivity",
            // whichever of the two names it held before.
            lockSettings.packageName = "com.android.systemui.recents.RecentsActivity";
            LockManager.getInstance(getApplicationContext()).saveEntry(
                    lockSettings);
            lockSettings.packageName = "com.android.systemui.recent.RecentsActivity";
            LockManager.getInstance(getApplicationContext()).saveEntry(
                    lockSettings);
        } else {
            LockManager.getInstance(getApplicationContext()).saveEntry(
                    lockSettings);
        }
    }

    /**
     * Pattern entry takes two steps. The first completed pattern is kept in firstPattern, and the
     * second must match it, ignoring case. Mode "p" or "s" also makes pattern (2) the primary or
     * secondary mode; null changes only the pattern.
     */
    class PatternDialog extends Dialog implements View.OnClickListener,
            MaterialLockView.PatternListener {
        Button cancelButton, useGlobalButton;
        MaterialLockView patternView;
        TextView titleText;
        Activity activity;
        /**
         * False while waiting for the first pattern and true while waiting for the confirming one.
         */
        boolean confirming = false;
        String firstPattern, mode;

        public PatternDialog(Activity activity, String mode) {
            super(activity);
            this.activity = activity;
            this.mode = mode;
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.dialog_pattern_btn_cancel) {
                dismiss();
            } else if (v.getId() == R.id.dialog_pattern_btn_useGlobalPattern) {
                // Copying the global pattern leaves both mode selections unchanged.
                lockSettings.pattern = globalSettings.globalPattern;
                saveSettings();
                updatePatternIcon();
                dismiss();
            }
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.dialog_pattern);
            titleText = (TextView) findViewById(R.id.dialog_pattern_tv_title);
            cancelButton = (Button) findViewById(R.id.dialog_pattern_btn_cancel);
            cancelButton.setOnClickListener(this);
            patternView = (MaterialLockView) findViewById(R.id.dialog_pattern_pattern);
            patternView.setOnPatternListener(this);
            useGlobalButton = (Button) findViewById(R.id.dialog_pattern_btn_useGlobalPattern);
            useGlobalButton.setOnClickListener(this);
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            params.copyFrom(getWindow().getAttributes());
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            getWindow().setAttributes(params);
            // The use-global button is hidden when the global pattern is "-1", since there is then
            // no global pattern to copy.
            if (globalSettings.globalPattern.equalsIgnoreCase("-1")) {
                useGlobalButton.setVisibility(View.GONE);
            }
        }

        @Override
        public void onPatternStart(List<MaterialLockView.PatternCell> pattern, String patternStr) {

        }

        @Override
        public void onPatternComplete(List<MaterialLockView.PatternCell> pattern, String patternStr) {
            // A pattern string must be longer than one character. A shorter one, like a mismatch
            // on the confirming step, sends the dialog back to the first step.
            if (patternStr.length() > 1) {
                if (confirming) {
                    if (firstPattern.equalsIgnoreCase(patternStr)) {
                        lockSettings.pattern = patternStr;
                        if (mode != null) {
                            if (mode.equalsIgnoreCase("s")) {
                                lockSettings.secondaryMode = 2;
                            } else if (mode.equalsIgnoreCase("p")) {
                                lockSettings.primaryMode = 2;
                            }
                        }
                        saveSettings();
                        updatePatternIcon();
                        // The radio groups are redrawn so that a mode set just above shows as
                        // checked.
                        updatePrimaryGroup();
                        updateSecondaryGroup();
                        dismiss();
                        Toast.makeText(CustomActivity.this,
                                getResources().getString(R.string.pattern_changed),
                                Toast.LENGTH_LONG).show();
                    } else {
                        titleText.setText(getResources().getString(
                                R.string.pattern_not_match));
                        confirming = false;
                    }
                } else {
                    firstPattern = patternStr;
                    titleText.setText(getResources().getString(
                            R.string.confirmPattern));
                    confirming = true;
                }
            } else {
                titleText.setText(getResources().getString(
                        R.string.pattern_length_not_match));
                confirming = false;
            }
            // The drawn pattern is cleared after every attempt, whether it was accepted, rejected
            // or kept for confirmation.
            patternView.clearPattern();
        }

        @Override
        public void onPatternCleared() {

        }

        @Override
        public void onPatternDetected() {
        }
    }

    /**
     * The PIN is entered twice in one view and both fields are compared when confirm is pressed.
     * Mode "p" or "s" also makes PIN (3) the primary or secondary mode.
     */
    class PinDialog extends Dialog implements View.OnClickListener {
        Button confirmButton, cancelButton, useGlobalButton;
        EditText firstPinEntry, confirmPinEntry;
        TextView titleText;
        String mode = null;
        Activity activity;

        public PinDialog(Activity activity, String mode) {
            super(activity);
            this.activity = activity;
            this.mode = mode;
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.dialog_pin_btn_comform) {
                // The PIN needs at least two characters and both fields must match, ignoring case.
                // "12" and "12" is accepted; "1" gets the length message; "1234" and "1243" gets
                // the mismatch message. A rejected PIN leaves the dialog open.
                if (firstPinEntry.getText().toString().length() > 1) {
                    if (firstPinEntry
                            .getText()
                            .toString()
                            .equalsIgnoreCase(
                                    confirmPinEntry.getText().toString())) {
                        lockSettings.pin = firstPinEntry.getText().toString();
                        if (mode != null) {
                            if (mode.equalsIgnoreCase("s")) {
                                lockSettings.secondaryMode = 3;
                            } else if (mode.equalsIgnoreCase("p")) {
                                lockSettings.primaryMode = 3;
                            }
                        }
                        saveSettings();
                        updatePinIcon();
                        updatePrimaryGroup();
                        updateSecondaryGroup();
                        dismiss();
                        Toast.makeText(CustomActivity.this,
                                getResources().getString(R.string.pin_changed),
                                Toast.LENGTH_LONG).show();
                    } else {
                        titleText.setText(getResources().getString(
                                R.string.pin_not_match));
                    }
                } else {
                    titleText.setText(getResources().getString(
                            R.string.pin_length_not_match));
                }
            } else if (v.getId() == R.id.dialog_pin_btn_cancel) {
                dismiss();
            } else if (v.getId() == R.id.dialog_pin_btn_useGlobalPin) {
                // Copying the global PIN leaves both mode selections unchanged.
                lockSettings.pin = globalSettings.globalPin;
                saveSettings();
                updatePinIcon();
                dismiss();
            }
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.dialog_pin);
            setTitle("Edit Pin Code");
            titleText = (TextView) findViewById(R.id.dialog_pin_tv_title);
            confirmButton = (Button) findViewById(R.id.dialog_pin_btn_comform);
            cancelButton = (Button) findViewById(R.id.dialog_pin_btn_cancel);
            cancelButton.setOnClickListener(this);
            confirmButton.setOnClickListener(this);
            useGlobalButton = (Button) findViewById(R.id.dialog_pin_btn_useGlobalPin);
            useGlobalButton.setOnClickListener(this);
            firstPinEntry = (EditText) findViewById(R.id.dialog_pin_et_1);
            confirmPinEntry = (EditText) findViewById(R.id.dialog_pin_et_2);
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            params.copyFrom(getWindow().getAttributes());
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            getWindow().setAttributes(params);
            // The use-global button is hidden when the global PIN is "-1".
            if (globalSettings.globalPin.equalsIgnoreCase("-1")) {
                useGlobalButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Opened when the fingerprint checkbox is clicked while com.github.ajalt.reprint.a.c.b()
     * returns false. The settings button opens the system security settings in a new task; any
     * other click only dismisses.
     */
    class NoFingerprintDialog extends Dialog implements
            View.OnClickListener {
        Button cancelButton, settingsButton;
        Activity activity;

        public NoFingerprintDialog(Activity activity) {
            super(activity);
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.dialog_finger_btn_settings) {
                Intent intent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                CustomActivity.this.startActivity(intent);
                dismiss();

            } else {
                dismiss();
            }
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.dialog_no_finger_registered);
            cancelButton = (Button) findViewById(R.id.dialog_finger_btn_cancel);
            settingsButton = (Button) findViewById(R.id.dialog_finger_btn_settings);
            cancelButton.setOnClickListener(this);
            settingsButton.setOnClickListener(this);
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            params.copyFrom(getWindow().getAttributes());
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            getWindow().setAttributes(params);
        }
    }

}
