/*
 * Collects a numeric PIN from an on-screen keypad, asks for it a second time, and saves it once
 * both entries match. Digit keys append their label to pinField. The back key removes one
 * character on a tap and clears the field on a long press. OK passes the text into the NON,
 * NEED_CONFORMATION, CONFORMED flow through setState. On a match, saveAndFinish passes confirmPin
 * to LockManager, sets the firstRun preference and opens LauncherActivity. The layout containers
 * are arranged for the orientation in onCreate and again on configuration changes.
 */
package com.galberia.applocker;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.appevents.AppEventsLogger;
import com.galberia.applocker.analytics.AnalyticsEvents;

public class SetPinActivity extends AppCompatActivity {
    /**
     * Holds the digits typed so far. Its text is the only copy of the PIN in progress until OK
     * copies it into firstPin or confirmPin.
     */
    EditText pinField;
    TextView titleView;

    LinearLayout mainLayout, titleLayout, pinLayout;

    public enum PinState {
        NON,
        NEED_CONFORMATION,
        CONFORMED,
    }

    PinState state = PinState.NON;

    /**
     * This is the only place where the title follows the state. CONFORMED saves and finishes at
     * once, so the code after setState(PinState.CONFORMED) in onClick still runs, on an activity
     * that is finishing.
     */
    void setState(PinState state) {
        this.state = state;
        if (this.state == PinState.NON) {
            titleView.setText(getResources().getString(R.string.enterPinCode));
        } else if (this.state == PinState.NEED_CONFORMATION) {
            titleView.setText(getResources().getString(R.string.confirmPinCode));
        } else if (this.state == PinState.CONFORMED) {
            saveAndFinish();
        }
    }

    /**
     * The title fills the width, while the keypad container keeps its wrap-content width. Heights
     * are set to 0 for the vertical stack.
     */
    void setPortraitLayout() {
        mainLayout.setOrientation(LinearLayout.VERTICAL);

        titleLayout.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        titleLayout.getLayoutParams().height = 0;
        pinLayout.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
        pinLayout.getLayoutParams().height = 0;
    }

    /**
     * Side by side: the title fills the height, the keypad keeps its wrap-content height, and both
     * widths are set to 0.
     */
    void setLandscapeLayout() {
        mainLayout.setOrientation(LinearLayout.HORIZONTAL);
        titleLayout.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        titleLayout.getLayoutParams().width = 0;
        pinLayout.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        pinLayout.getLayoutParams().width = 0;
    }


    /**
     * Rearranges only the containers; the field text and state are kept, so a half-entered PIN
     * survives rotation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setLandscapeLayout();
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            setPortraitLayout();
        } else {
            setPortraitLayout();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_pin);
        AppEventsLogger.newLogger(this).logEvent(AnalyticsEvents.SET_PIN_SCREEN);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        titleView = (TextView) findViewById(R.id.tv_title);
        pinField = (EditText) findViewById(R.id.et_pin);
        // Starts with an empty field, so OK does nothing until at least one digit is entered.
        pinField.setText("");
        // One listener instance serves every keypad button and tells them apart by view id in
        // onClick.
        PinKeyListener keyListener = new PinKeyListener();
        findViewById(R.id.view_lock_btn_0).setOnClickListener(keyListener);
        findViewById(R.id.view_lock_btn_1).setOnClickListener(keyListener);
        findViewById(R.id.view_lock_btn_2).setOnClickListener(keyListener);
        findViewById(R.id.view_lock_btn_3).setOnClickListener(keyListener);
        findViewById(R.id.view_lock_btn_4).setOnClickListener(keyListener);
        findViewById(R.id.view_lock_btn_5).setOnClickListener(keyListener);
        findViewById(R.id.view_lock_btn_6).setOnClickListener(keyListener);
        findViewById(R.id.view_lock_btn_7).setOnClickListener(keyListener);
        findViewById(R.id.view_lock_btn_8).setOnClickListener(keyListener);
        findViewById(R.id.view_lock_btn_9).setOnClickListener(keyListener);
        findViewById(R.id.view_lock_btn_pin_back).setOnClickListener(keyListener);
        // The back key gets both listeners: a tap deletes one character and a long press clears
        // the field.
        findViewById(R.id.view_lock_btn_pin_back).setOnLongClickListener(keyListener);
        findViewById(R.id.view_lock_btn_ok).setOnClickListener(keyListener);

        mainLayout = (LinearLayout) findViewById(R.id.main_layout);
        titleLayout = (LinearLayout) findViewById(R.id.title_layout);
        pinLayout = (LinearLayout) findViewById(R.id.pin_layout);
        // Any orientation other than landscape falls back to the portrait arrangement.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setLandscapeLayout();
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            setPortraitLayout();
        } else {
            setPortraitLayout();
        }
    }

    /**
     * firstPin holds the first entry and confirmPin the second. saveAndFinish stores confirmPin.
     */
    String firstPin, confirmPin;

    class PinKeyListener implements View.OnClickListener, View.OnLongClickListener {
        @Override
        public void onClick(View view) {
            // Drops the last character. On an empty field the length check skips the substring
            // call, so nothing changes.
            if (view.getId() == R.id.view_lock_btn_pin_back) {

                if (pinField.getText().toString().length() >= 1) {
                    pinField.setText(pinField.getText().toString().substring(0, pinField.getText().toString().length() - 1));
                }
            } else if (view.getId() == R.id.view_lock_btn_ok) {
                // An empty field on OK is ignored. Example: "1234" then OK moves to
                // NEED_CONFORMATION and empties the field. "1234" again reaches CONFORMED and
                // saves. "1235" instead returns to NON and shows the mismatch text.
                if (!pinField.getText().toString().equals("")) {
                    if (state == PinState.NON) {
                        firstPin = pinField.getText().toString();
                        setState(PinState.NEED_CONFORMATION);
                        pinField.setText("");
                    } else if (state == PinState.NEED_CONFORMATION) {
                        confirmPin = pinField.getText().toString();
                        if (confirmPin.equalsIgnoreCase(firstPin)) {
                            setState(PinState.CONFORMED);
                        } else {
                            setState(PinState.NON);
                            // Written after setState(NON) so the mismatch message replaces the
                            // enter-PIN prompt that setState has just set.
                            titleView.setText(getResources().getString(R.string.pin_not_match));
                        }
                        pinField.setText("");
                    } else if (state == PinState.CONFORMED) {
                        // OK pressed in CONFORMED treats the entry as a new first PIN and asks for
                        // confirmation again.
                        firstPin = pinField.getText().toString();
                        setState(PinState.NEED_CONFORMATION);
                        pinField.setText("");
                    }

                }
            } else {
                // Any other clicked view is treated as a digit key and its label is appended.
                // Every registered view except back and OK must therefore be a TextView whose text
                // is the digit to add.
                pinField.setText(pinField.getText() + ((TextView) view).getText().toString());
            }
        }

        @Override
        public boolean onLongClick(View view) {
            // Returns false, so the long press is not marked as consumed and the tap handler may
            // run afterwards. On the field that was just cleared, that tap changes nothing.
            if (view.getId() == R.id.view_lock_btn_pin_back) {
                pinField.setText("");
            }
            return false;
        }
    }

    /**
     * Saves confirmPin, which matched firstPin ignoring case. The lock type written here is 3,
     * while the pattern screen writes 2.
     */
    void saveAndFinish() {
        LockManager.getInstance(this).savePin(confirmPin);
        LockManager.getInstance(this).setLockType(3);

        Intent intent = new Intent(SetPinActivity.this, LauncherActivity.class);

        // Sets the firstRun flag to true in the default shared preferences before the launcher
        // opens.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SetPinActivity.this).edit();
        editor.putBoolean("firstRun", true);
        editor.apply();
        editor.commit();

        AppEventsLogger.newLogger(this).logEvent(AnalyticsEvents.PIN_SAVED);
        startActivity(intent);
        finish();
    }


    /**
     * Going back saves nothing: the activity opens LauncherActivity and finishes.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Intent i = new Intent(this, LauncherActivity.class);
        startActivity(i);
        finish();
    }

}
