/*
 * Collects a lock pattern twice and saves it once both drawings match. Each finished drawing from
 * the lock view arrives in onPatternComplete, which stores it in firstPattern or confirmPattern
 * according to the current state and then calls setState. setState either updates the title or, on
 * CONFORMED, calls saveAndFinish, which passes confirmPattern to LockManager, sets a preference
 * flag and opens LauncherActivity. The three layout containers are arranged for the current
 * orientation in onCreate and again on each configuration change.
 */
package com.galberia.applocker;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.appevents.AppEventsLogger;
import com.galberia.applocker.analytics.AnalyticsEvents;

import java.util.List;

public class SetPatternActivity extends AppCompatActivity implements MaterialLockView.PatternListener {
    MaterialLockView patternView;
    TextView titleView;

    public enum PatternState {
        NON,
        NEED_CONFORMATION,
        CONFORMED,
    }

    PatternState state = PatternState.NON;

    /**
     * Every step change goes through here, so the title always matches the step. Reaching
     * CONFORMED saves and finishes at once, so any code after a setState(CONFORMED) call still
     * runs, but on an activity that is finishing.
     */
    void setState(PatternState state) {
        this.state = state;
        if (this.state == PatternState.NON) {
            titleView.setText(getResources().getString(R.string.drawPattern));
        } else if (this.state == PatternState.NEED_CONFORMATION) {
            titleView.setText(getResources().getString(R.string.confirmPattern));
        } else if (this.state == PatternState.CONFORMED) {
            saveAndFinish();
        }
    }

    /**
     * firstPattern holds the first drawing and confirmPattern the second. When saveAndFinish runs,
     * confirmPattern equals firstPattern apart from letter case.
     */
    String firstPattern, confirmPattern;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_pattern);
        AppEventsLogger.newLogger(this).logEvent(AnalyticsEvents.SET_PATTERN_SCREEN);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        patternView = (MaterialLockView) findViewById(R.id.patternview);
        patternView.setOnPatternListener(this);
        titleView = (TextView) findViewById(R.id.tv_title);
        mainLayout = (LinearLayout) findViewById(R.id.main_layout);
        titleLayout = (LinearLayout) findViewById(R.id.title_layout);
        patternLayout = (LinearLayout) findViewById(R.id.pattern_layout);
        // Any orientation other than landscape, including an undefined one, falls back to the
        // portrait arrangement.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setLandscapeLayout();
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            setPortraitLayout();
        } else {
            setPortraitLayout();
        }
    }


    /**
     * Assigned in onCreate before either layout method is called; both methods dereference all
     * three fields.
     */
    LinearLayout mainLayout, titleLayout, patternLayout;

    /**
     * Stacks the title above the pattern: widths fill the parent and the height along the stacking
     * axis is set to 0.
     */
    void setPortraitLayout() {
        mainLayout.setOrientation(LinearLayout.VERTICAL);

        titleLayout.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        titleLayout.getLayoutParams().height = 0;
        patternLayout.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        patternLayout.getLayoutParams().height = 0;
    }

    /**
     * Mirror of setPortraitLayout: the children sit side by side, so width is the dimension set to
     * 0 and height fills the parent.
     */
    void setLandscapeLayout() {
        mainLayout.setOrientation(LinearLayout.HORIZONTAL);
        titleLayout.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        titleLayout.getLayoutParams().width = 0;
        patternLayout.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        patternLayout.getLayoutParams().width = 0;
    }

    @Override
    public void onPatternStart(List<MaterialLockView.PatternCell> pattern, String stringPattern) {

    }

    @Override
    public void onPatternCleared() {

    }

    /**
     * Example: a first drawing "123" moves to NEED_CONFORMATION and clears the view. A second
     * "123" reaches CONFORMED and saves. A second "124" instead returns to NON and shows the error
     * text.
     */
    @Override
    public void onPatternComplete(List<MaterialLockView.PatternCell> pattern, String stringPattern) {
        // Drawings whose string form has 0 or 1 characters are ignored; the state stays the same
        // and the view is not cleared.
        if (stringPattern.length() > 1) {
            if (state == PatternState.NON) {
                firstPattern = stringPattern;
                setState(PatternState.NEED_CONFORMATION);
                patternView.clearPattern();
            } else if (state == PatternState.NEED_CONFORMATION) {
                confirmPattern = stringPattern;
                if (confirmPattern.equalsIgnoreCase(firstPattern)) {
                    setState(PatternState.CONFORMED);
                } else {
                    setState(PatternState.NON);
                    // Set after setState(NON) so the mismatch message overwrites the draw prompt
                    // that setState has just written.
                    titleView.setText(getResources().getString(R.string.patternError));
                }
                patternView.clearPattern();
            } else if (state == PatternState.CONFORMED) {
                firstPattern = stringPattern;
                setState(PatternState.NEED_CONFORMATION);
                patternView.clearPattern();
            }
        }
    }

    @Override
    public void onPatternReset() {

    }

    /**
     * Both LockManager calls use confirmPattern. The lock type written here is 2, while
     * SetPinActivity writes 3.
     */
    void saveAndFinish() {
        LockManager.getInstance(this).savePattern(confirmPattern);
        LockManager.getInstance(this).setLockType(2);

        Intent intent = new Intent(SetPatternActivity.this, LauncherActivity.class);
        // Sets the firstRun flag to true in the default shared preferences before the launcher is
        // started.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SetPatternActivity.this).edit();
        editor.putBoolean("firstRun", true);
        editor.apply();
        editor.commit();
        AppEventsLogger.newLogger(this).logEvent(AnalyticsEvents.PATTERN_SAVED);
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


    /**
     * The platform calls this when the activity handles a configuration change itself. The views
     * and the flow state are kept, and only the containers are rearranged, using the same
     * orientation choice as onCreate.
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


}
