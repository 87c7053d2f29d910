/*
 * Lets the user choose between setting a PIN and setting a pattern, and toggle fingerprint use.
 * Each button opens SetPinActivity or SetPatternActivity and closes this screen. The switch shows
 * the fingerprint setting read from LockManager and writes any user change back to it.
 */
package com.galberia.applocker;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.facebook.appevents.AppEventsLogger;
import com.galberia.applocker.analytics.AnalyticsEvents;

public class SetUnlockMethodActivity extends AppCompatActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    Button pinButton, patternButton;
    Switch fingerprintSwitch;
    /**
     * Read once in onCreate and possibly null; when it is null, the switch starts unchecked.
     */
    LockSettings fingerprintInfo;
    // Kept false while the switch is set from code so the listener ignores it
    boolean listening = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acivity_set_unlock_method);
        AppEventsLogger.newLogger(this).logEvent(AnalyticsEvents.SET_UNLOCK_METHOD_SCREEN);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        pinButton = (Button) findViewById(R.id.b_set_pin);
        patternButton = (Button) findViewById(R.id.b_set_pattern);
        patternButton.setOnClickListener(this);
        pinButton.setOnClickListener(this);
        fingerprintSwitch = (Switch) findViewById(R.id.sw_useFingerprint);
        fingerprintSwitch.setOnCheckedChangeListener(this);
        fingerprintInfo = LockManager.getInstance(this).getLockSettings();
        // A useFingerprint value greater than 0 counts as enabled. Restoring the saved value
        // therefore calls neither setUseFingerprint nor the event logger.
        if (fingerprintInfo != null && fingerprintInfo.useFingerprint > 0) {
            listening = false;
            fingerprintSwitch.setChecked(true);
            listening = true;
        } else {
            listening = false;
            fingerprintSwitch.setChecked(false);
            listening = true;
        }
        // The switch is hidden first and becomes visible only when both calls in the condition
        // below return true.
        com.github.ajalt.reprint.a.c.a(this);
        fingerprintSwitch.setVisibility(View.GONE);
        if (com.github.ajalt.reprint.a.c.a() && com.github.ajalt.reprint.a.c.b()) {
            fingerprintSwitch.setVisibility(View.VISIBLE);
        }
    }



    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // Only changes made after onCreate restores the saved value reach LockManager, and each
        // one is also logged.
        if (compoundButton.getId() == R.id.sw_useFingerprint) {
            if (listening) {
                LockManager.getInstance(this).setUseFingerprint(isChecked);
                AppEventsLogger.newLogger(this).logEvent(AnalyticsEvents.FINGERPRINT_TOGGLED);
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Either choice finishes this screen, so it does not stay in the back stack behind the
        // chosen setup screen.
        if (view.getId() == R.id.b_set_pattern) {
            Intent intent = new Intent(SetUnlockMethodActivity.this, SetPatternActivity.class);
            startActivity(intent);
            finish();
        } else if (view.getId() == R.id.b_set_pin) {
            Intent intent = new Intent(SetUnlockMethodActivity.this, SetPinActivity.class);
            startActivity(intent);
            finish();
        }
    }
}
