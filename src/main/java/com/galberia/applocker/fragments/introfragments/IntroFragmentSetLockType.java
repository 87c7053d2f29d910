/*
 * First-run intro page where the user sets a pattern or PIN as the primary lock and may opt into
 * fingerprint. onViewCreated binds the views, wires a PinLockHelper and a PatternLockHelper that
 * call back here once an entry is confirmed, and starts in pattern mode. The switch button flips
 * which input is visible and resets the helpers. A confirmed entry goes to completeSetup, which
 * writes the lock type, the secret and the fingerprint choice to SettingsStore, refreshes
 * LockStateManager and moves the intro activity to page 2. The current mode is never kept in a
 * field; it is read back from view visibility.
 */
package com.galberia.applocker.fragments.introfragments;

import app.locker.store.AppConfig;
import app.locker.store.SettingsStore;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.constraintlayout.widget.Group;
import androidx.fragment.app.Fragment;

import com.galberia.applocker.R;
import com.galberia.applocker.activities.IntroActivityNew;
import com.galberia.applocker.lockmanager.Views.MaterialLockView;
import com.galberia.applocker.view.pinView.PinView;
import com.galberia.indicatordots.IndicatorDots;
import com.github.ajalt.reprint.core.Reprint;

import g3.AnalyticsLogger;
import g3.PatternLockHelper;
import g3.PinLockHelper;

import lockstate.LockStateManager;

public class IntroFragmentSetLockType extends Fragment implements View.OnClickListener, PinLockHelper.PinConfirmListener, PatternLockHelper.ConfirmedListener {
    private PinView pinView;
    private MaterialLockView patternView;
    private IndicatorDots indicatorDots;
    private AppCompatCheckBox fingerprintCheckBox;
    private ImageButton switchMethodButton;
    private TextView lockTypeText;
    private PinLockHelper pinPresenter;
    private PatternLockHelper patternPresenter;
    private Group pinIndicatorGroup;

    /**
     * Helpers picks which helper applyLockMode prepares, while LockStates is the mode that
     * getLockState reports from visibility.
     */
    private enum Helpers { PIN, PATTERN, }
    private enum LockStates { PIN, PATTERN }

    private void bindViews(View view) {
        pinView = (PinView) view.findViewById(R.id.pin_view);
        patternView = (MaterialLockView) view.findViewById(R.id.pattern_view);
        indicatorDots = (IndicatorDots) view.findViewById(R.id.indicator_dots);
        fingerprintCheckBox = (AppCompatCheckBox) view.findViewById(R.id.cb_use_fingerprint);
        switchMethodButton = (ImageButton) view.findViewById(R.id.img_switch_to_other_method);
        lockTypeText = (TextView) view.findViewById(R.id.tv_lock_type);
        pinIndicatorGroup = (Group) view.findViewById(R.id.pin_indicator_group);
    }

    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        return layoutInflater.inflate(R.layout.intro_fragment_pin_patteren, viewGroup, false);
    }

    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        bindViews(view);
        // The helpers need the bound views, so this must follow bindViews; the listeners set here
        // are how confirmed entries reach onPinConfirmed and onPatternConfirmed.
        pinPresenter = new PinLockHelper(pinView, lockTypeText, indicatorDots);
        pinPresenter.setConfirmListener(this);
        patternPresenter = new PatternLockHelper(patternView, lockTypeText);
        patternPresenter.setConfirmListener(this);
        switchMethodButton.setOnClickListener(this);
        // The checkbox shows only when the hardware exists and at least one fingerprint is
        // enrolled; completeSetup also checks visibility, so a hidden box cannot turn fingerprint
        // on.
        if (!(Reprint.isHardwarePresent() && Reprint.hasFingerprintRegistered())) {
            fingerprintCheckBox.setVisibility(View.GONE);
        }
        showPatternDefault();
    }

    private LockStates getLockState() {
        // Pattern view visible means PATTERN and anything else means PIN, so both hidden also
        // reports PIN; both visible breaks the one-mode-at-a-time rule and throws.
        if(patternView.getVisibility() == View.VISIBLE && pinIndicatorGroup.getVisibility() == View.VISIBLE) {
            throw new RuntimeException("Why both visible");
        }
        if(patternView.getVisibility() == View.VISIBLE) {
            return LockStates.PATTERN;
        }
        return LockStates.PIN;
    }

    // lockType: 3 = PIN, 2 = pattern
    private void completeSetup(String password, int lockType) {
        // Returns without saving when the fragment is detached, because the settings lookup and
        // the cast to IntroActivityNew both need the activity.
        if(getActivity() == null) return;
        SettingsStore settingsStore = AppConfig.getInstance(getContext()).getSettingsStore();
        settingsStore.setPrimary(lockType);
        if(lockType == 3) {
            settingsStore.setPin(password);
            AnalyticsLogger.logEvent(getContext(), "event_first_setup_pin", null);
        } else if(lockType == 2) {
            settingsStore.setPattern(password);
            AnalyticsLogger.logEvent(getContext(), "event_first_setup_pattern", null);
        } else {
            throw new IllegalArgumentException("Wrong unlock method passed");
        }

        // Both checks are needed: a box hidden in onViewCreated may still hold a checked state.
        if(fingerprintCheckBox.isChecked() && fingerprintCheckBox.getVisibility() == View.VISIBLE) {
            settingsStore.setUseFingerprint(true);
            AnalyticsLogger.logEvent(getContext(), "event_first_setup_fingerprint", null);
        } else {
            settingsStore.setUseFingerprint(false);
        }
        settingsStore.setIdOn(false);

        // Refreshed only after every setting is written, so it reads the new primary method and
        // secret.
        LockStateManager.getInstance(getContext()).refresh();
        ((IntroActivityNew)getActivity()).goToPage(2);
        // Returns the page to pattern mode with both helpers cleared, so coming back to it starts
        // a fresh entry.
        showPatternDefault();
    }

    @Override
    public void onPinConfirmed(String pin) {
        completeSetup(pin, 3);
    }

    @Override
    public void onPatternConfirmed(String pattern) {
        // Shows the drawn pattern as correct before it is saved.
        patternView.setDisplayMode(MaterialLockView.DisplayMode.Correct);
        completeSetup(pattern, 2);
    }

    private void toggleLockType() {
        // For example, in pattern mode a press hides the pattern view, shows the PIN group, clears
        // the pattern, resets the PIN helper and swaps the icon to the pattern drawable so the
        // next press goes back.
        if(getLockState() == LockStates.PATTERN) {
            patternView.setVisibility(View.GONE);
            pinIndicatorGroup.setVisibility(View.VISIBLE);
            applyLockMode(Helpers.PIN);
            switchMethodButton.setImageResource(R.drawable.v_pattern);
        } else {
            patternView.setVisibility(View.VISIBLE);
            pinIndicatorGroup.setVisibility(View.GONE);
            applyLockMode(Helpers.PATTERN);
            switchMethodButton.setImageResource(R.drawable.v_number_pad);
        }
    }

    /**
     * Same end state as toggling away from PIN mode; used at start and after a completed setup.
     */
    private void showPatternDefault() {
        applyLockMode(Helpers.PATTERN);
        patternView.setVisibility(View.VISIBLE);
        pinIndicatorGroup.setVisibility(View.GONE);
        switchMethodButton.setImageResource(R.drawable.v_number_pad);
    }

    /**
     * Clears the helper being left and resets the one being shown, so a half-entered PIN or
     * pattern does not carry over.
     */
    private void applyLockMode(Helpers mode) {
        if (mode == Helpers.PATTERN) {
            pinPresenter.clear();
            patternPresenter.reset();
        } else if (mode == Helpers.PIN) {
            patternPresenter.clearPattern();
            pinPresenter.reset();
        }
    }

    @Override
    public void onClick(View view) {
        // Only the switch button is handled; clicks from other views do nothing.
        switch (view.getId()) {
            case R.id.img_switch_to_other_method:
                toggleLockType();
            break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
