/*
 * Hosts the app list and settings tabs behind a lock screen that asks for a PIN, a pattern or a
 * fingerprint before the tabs are shown. onCreate wires the toolbar, navigation spinner, pager and
 * the lock view's widgets. onResume then either shows the tabs directly or calls refreshLockState,
 * which hides them and sets up the lock view from the stored LockSettings. Each unlock path
 * (onTextChanged for the PIN, onPatternComplete, and the fingerprint listener) ends in
 * showAppList, which swaps the visibility back. The needsLock flag comes from the "lock" intent
 * extra and is set true on every pause, and it decides which path onResume takes.
 */
package com.galberia.applocker;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.w;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.appevents.AppEventsLogger;
import com.galberia.applocker.analytics.AnalyticsEvents;
import com.github.ajalt.reprint.core.AuthenticationFailureReason;
import com.github.ajalt.reprint.core.AuthenticationListener;
import com.github.ajalt.reprint.core.Reprint;
import com.miguelcatalan.materialsearchview.MaterialSearchView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * The activity is its own listener for the tabs, the PIN field, the alternate-lock button, the
 * spinner, the pattern view and the search view, so these callbacks share the fields below.
 */
public class AppListActivity extends AppCompatActivity implements TabLayout.OnTabSelectedListener, TextWatcher,
        View.OnClickListener, AdapterView.OnItemSelectedListener,
        MaterialLockView.PatternListener,
        MaterialSearchView.OnQueryTextListener {
    LinearLayout titleLayout;
    LinearLayout controlLayout;
    /**
     * Root of the lock screen; bindViews looks up every lock widget inside it, so it must be
     * assigned first.
     */
    View lockView;
    /**
     * Reloaded from LockManager on each refreshLockState; the PIN and pattern checks compare input
     * against it.
     */
    LockSettings lockState;
    LinearLayout patternLayout;
    LinearLayout pinLayout;
    TextView titleText;
    TextView fingerprintText;
    ImageButton otherButton;
    ImageView appIcon;
    ImageView fingerprintIcon;
    EditText pinEdit;
    MaterialLockView lockPattern;
    LinearLayout mainLayout;
    AppBarLayout appBarLayout;
    Toolbar toolbar;
    MenuItem searchMenuItem;
    TabPagerAdapter pagerAdapter;
    AppListFragment appListFragment;
    SettingsFragment settingsFragment;
    MaterialSearchView searchView;
    AppCompatSpinner navSpinner;
    /**
     * True means the next onResume shows the lock screen instead of the tabs.
     */
    boolean needsLock = false;
    private TabLayout tabLayout;
    private CustomViewPager viewPager;
    /**
     * Built in onCreate with AppIconRequestHandler registered, so icon URIs from that handler can
     * be loaded.
     */
    private Picasso picasso;

    /**
     * Page order follows the addFragment calls: index 0 is the app list and index 1 is settings.
     * The tab callback and the search UI rely on index 0 being the app list.
     */
    private void setupPager(ViewPager pager) {
        pagerAdapter = new TabPagerAdapter(this.e());
        appListFragment = new AppListFragment();
        settingsFragment = new SettingsFragment();
        pagerAdapter.addFragment(appListFragment, getResources().getString(R.string.applist));
        pagerAdapter.addFragment(settingsFragment, getResources().getString(R.string.settings));
        pager.setAdapter(pagerAdapter);
    }

    // 0 for landscape, 1 for portrait
    private int getOrientationMode() {
        // Works out the device's natural orientation from rotation and size, then maps the current
        // rotation onto it. Example: rotation 90 with 1920x1080 takes the first branch and returns
        // 0. Rotation 0 with 1280x800 takes the else branch and also returns 0.
        int mode = 1;

        int rotation = this.getWindowManager().getDefaultDisplay().getRotation();
        DisplayMetrics dm=new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width=dm.widthPixels;
        int height=dm.heightPixels;
        // This branch means the device's natural orientation is portrait, so only a quarter turn
        // gives landscape.
        if ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && height > width ||
                (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && width > height) {
            switch(rotation) {
                case Surface.ROTATION_0:
                case Surface.ROTATION_180:
                    break;
                case Surface.ROTATION_90:
                    mode = 0;
                    break;
                case Surface.ROTATION_270:
                    mode = 0;
                    break;
                default:
                    Log.e("Error", "Unknown screen orientation. Defaulting to portrait.");
                    break;
            }
        }
        else {
            // Here the natural orientation is landscape, so rotation 0 or 180 is landscape and a
            // quarter turn is portrait.
            switch(rotation) {
                case Surface.ROTATION_0:
                    mode = 0;
                    break;
                case Surface.ROTATION_90:
                case Surface.ROTATION_270:
                    break;
                case Surface.ROTATION_180:
                    mode = 0;
                    break;
                default:
                    Log.e("Error", "Unknown screen orientation. Defaulting to landscape.");
                    mode = 0;
                    break;
            }
        }
        return mode;
    }

    /**
     * Moves the pager to the index from tab.c(). Search and the spinner are shown only on page 0,
     * the app list, and any open search view is dismissed on every tab change.
     */
    @Override
    public void a(TabLayout.Tab tab) {
        viewPager.setCurrentItem(tab.c());
        // searchView and searchMenuItem are assigned in onCreateOptionsMenu, which may not have
        // run yet when the first tab event arrives.
        if (searchView != null && navSpinner != null) {
            if (viewPager.getCurrentItem() == 0) {
                searchMenuItem.setVisible(true);
                navSpinner.setVisibility(View.VISIBLE);
                try {
                    f().c(false);
                } catch (Exception e1) {

                }
            } else {
                Log.d("inv", "onTabSelected: ");
                searchMenuItem.setVisible(false);
                navSpinner.setVisibility(View.GONE);
                try {
                    f().c(true);
                } catch (Exception e2) {

                }
            }
            if (searchView.c()) {
                searchView.e();
            }
        }
    }

    @Override
    public void onPatternStart(List<MaterialLockView.PatternCell> pattern, String in) {

    }

    @Override
    public boolean a(String query) {
        return false;
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void b(TabLayout.Tab tab) {

    }

    /**
     * The pattern arrives as a string and is compared with the stored pattern. It is cleared in
     * both cases so the user can draw again.
     */
    @Override
    public void onPatternComplete(List<MaterialLockView.PatternCell> pattern, String in) {
        if (lockState.pattern.equalsIgnoreCase(in)) {
            showAppList();
        } else {
            titleText.setText(getResources().getString(R.string.patternError2));
        }
        lockPattern.clearPattern();
    }

    /**
     * Each text given to this callback is forwarded to the app list fragment's filter. Returning
     * false leaves the search view's own handling in place.
     */
    @Override
    public boolean b(String newText) {
        appListFragment.filter(newText);
        return false;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void c(TabLayout.Tab tab) {

    }

    /**
     * The pattern and PIN containers are found by the tags "2" and "3", which are the same values
     * refreshLockState tests in lockType and altLockType.
     */
    void bindViews() {
        patternLayout = (LinearLayout) lockView.findViewWithTag(Integer.toString(2));
        pinLayout = (LinearLayout) lockView.findViewWithTag(Integer.toString(3));
        titleLayout = (LinearLayout) lockView.findViewById(R.id.view_title);
        controlLayout = (LinearLayout) lockView.findViewById(R.id.view_control);
        appIcon = (ImageView) lockView.findViewById(R.id.iv_app_icon);
        fingerprintIcon = (ImageView) lockView.findViewById(R.id.iv_fp);
        fingerprintText = (TextView) lockView.findViewById(R.id.tv_fp);
        otherButton = (ImageButton) lockView.findViewById(R.id.view_lock_btn_other);
        // The activity itself handles the alternate button, PIN text changes and pattern events.
        // The digit and back keys use PinPadListener.
        otherButton.setOnClickListener(this);
        pinEdit = (EditText) lockView.findViewById(R.id.view_lock_et_pin);
        pinEdit.addTextChangedListener(this);
        lockPattern = (MaterialLockView) lockView.findViewById(R.id.view_lock_pattern);
        lockPattern.setOnPatternListener(this);
        titleText = (TextView) lockView.findViewById(R.id.tv_title);
        PinPadListener pinPadListener = new PinPadListener();
        lockView.findViewById(R.id.view_lock_btn_0).setOnClickListener(pinPadListener);
        lockView.findViewById(R.id.view_lock_btn_1).setOnClickListener(pinPadListener);
        lockView.findViewById(R.id.view_lock_btn_2).setOnClickListener(pinPadListener);
        lockView.findViewById(R.id.view_lock_btn_3).setOnClickListener(pinPadListener);
        lockView.findViewById(R.id.view_lock_btn_4).setOnClickListener(pinPadListener);
        lockView.findViewById(R.id.view_lock_btn_5).setOnClickListener(pinPadListener);
        lockView.findViewById(R.id.view_lock_btn_6).setOnClickListener(pinPadListener);
        lockView.findViewById(R.id.view_lock_btn_7).setOnClickListener(pinPadListener);
        lockView.findViewById(R.id.view_lock_btn_8).setOnClickListener(pinPadListener);
        lockView.findViewById(R.id.view_lock_btn_9).setOnClickListener(pinPadListener);
        lockView.findViewById(R.id.view_lock_btn_pin_back).setOnClickListener(pinPadListener);
        lockView.findViewById(R.id.view_lock_btn_pin_back).setOnLongClickListener(pinPadListener);

        // The ad view inside the lock layout is always hidden on this screen.
        lockView.findViewById(R.id.adView).setVisibility(View.GONE);
        mainLayout = (LinearLayout) lockView.findViewById(R.id.main_view);
    }

    /**
     * Hides every part of the main UI and shows the lock view, clears any half-typed PIN, and then
     * picks the lock mode from lockType. lockType 2 means pattern and 3 means PIN. A lockType
     * other than 2 or 3 leaves both containers as they were.
     */
    synchronized void refreshLockState() {
        lockState = LockManager.getInstance(this).getLockSettings();
        appBarLayout.setVisibility(View.GONE);
        toolbar.setVisibility(View.GONE);
        tabLayout.setVisibility(View.GONE);
        viewPager.setVisibility(View.GONE);
        lockView.setVisibility(View.VISIBLE);
        clearPin();

        // The layout direction is set here from the display itself, because onConfigurationChanged
        // only fires on later changes.
        if (getOrientationMode() == 0) {
            setHorizontalLayout();
        } else {
            setVerticalLayout();
        }

        if (lockState.lockType == 2) {
            patternLayout.setVisibility(View.VISIBLE);
            pinLayout.setVisibility(View.GONE);
            titleText.setText(getResources().getString(R.string.drawPattern));
        } else if (lockState.lockType == 3) {
            patternLayout.setVisibility(View.GONE);
            pinLayout.setVisibility(View.VISIBLE);
            titleText.setText(getResources().getString(R.string.enterPinCode));
        }

        // The switch button appears only when an alternate lock is set. Its icon shows the mode it
        // switches to.
        if (lockState.altLockType <= 0) {
            otherButton.setVisibility(View.GONE);
        } else {
            otherButton.setVisibility(View.VISIBLE);
        }

        if (lockState.altLockType == 3) {
            otherButton.setImageResource(R.drawable.pin);
        } else if (lockState.altLockType == 2) {
            otherButton.setImageResource(R.drawable.pattern);
        }

        // The fingerprint prompt starts only when the setting is 1 and Reprint.b() is true.
        // Otherwise the fingerprint hint is hidden.
        if (lockState.fingerprintEnabled == 1 && Reprint.b()) {
            startFingerprint();
            fingerprintIcon.setVisibility(View.VISIBLE);
            fingerprintText.setVisibility(View.VISIBLE);
        } else {
            fingerprintIcon.setVisibility(View.GONE);
            fingerprintText.setVisibility(View.GONE);
        }

        try {
            mainLayout.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Loads this app's own icon through the icon handler registered in onCreate. Any exception
        // leaves the icon view as it is.
        try {
            picasso.a(AppIconRequestHandler.getIconUri(getPackageName())).a(R.mipmap.ic_launcher).a(appIcon);
        } catch (Exception e) {

        }

    }

    void clearPin() {
        pinEdit.setText("");
    }

    @Override
    public void onPatternCleared() {

    }

    @Override
    public void onPatternDetected() {

    }

    /**
     * Reverses refreshLockState's visibility changes and then calls Reprint.c(). Every unlock path
     * leads here.
     */
    void showAppList() {
        lockView.setVisibility(View.GONE);
        appBarLayout.setVisibility(View.VISIBLE);
        toolbar.setVisibility(View.VISIBLE);
        tabLayout.setVisibility(View.VISIBLE);
        viewPager.setVisibility(View.VISIBLE);
        Reprint.c();
    }

    @Override
    public void onBackPressed() {
        // An open search view is closed first, so the back press does not leave the activity.
        if (searchView != null && searchView.c()) {
            searchView.e();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        // Toggles between the PIN pad and the pattern grid. The button icon always names the other
        // mode, and the PIN is cleared so partial input does not carry over.
        if (v.getId() == R.id.view_lock_btn_other) {
            if (pinLayout.getVisibility() == View.VISIBLE) {
                pinLayout.setVisibility(View.GONE);
                patternLayout.setVisibility(View.VISIBLE);
                otherButton.setImageResource(R.drawable.pin);
                titleText.setText(getResources().getString(R.string.drawPattern));
            } else if (patternLayout.getVisibility() == View.VISIBLE) {
                pinLayout.setVisibility(View.VISIBLE);
                patternLayout.setVisibility(View.GONE);
                otherButton.setImageResource(R.drawable.pattern);
                titleText.setText(getResources().getString(R.string.enterPinCode));
            }
            clearPin();
        }
    }

    /**
     * Only landscape and portrait change the layout. Any other orientation value leaves it as it
     * was.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setHorizontalLayout();
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            setVerticalLayout();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("AppListActivity", "onCreate: ");
        setContentView(R.layout.activity_applist);
        AppEventsLogger.newLogger(this).logEvent(AnalyticsEvents.APP_LIST_OPENED);

        // The lock defaults to on when the intent has no "lock" extra.
        needsLock = getIntent().getBooleanExtra("lock", true);

        Picasso.Builder builder = new Picasso.Builder(this);
        builder.a(new AppIconRequestHandler(this));
        picasso = builder.a();

        navSpinner = (AppCompatSpinner) findViewById(R.id.spinner_nav);
        String[] spinnerItems = new String[]{
                getResources().getString(R.string.all_apps),
                getResources().getString(R.string.locked_apps)
        };
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.spinner_item, spinnerItems);
        navSpinner.setAdapter(adapter);
        navSpinner.setOnItemSelectedListener(this);
        // Tints the spinner's dropdown arrow background white.
        navSpinner.getBackground().setColorFilter(Color.parseColor("#FFFFFF"), PorterDuff.Mode.SRC_ATOP);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        try {
            f().c(false);
        } catch (Exception e) {

        }
        tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        tabLayout.setTabGravity(0);
        viewPager = (CustomViewPager) findViewById(R.id.pager);
        // Swiping between the pages stays enabled.
        viewPager.setPagingEnabled(true);

        setupPager(viewPager);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.a(this);

        // The lock view is part of the same layout as the tabs, and the two are shown in turn by
        // switching visibility.
        lockView = findViewById(R.id.view_lock);
        lockState = LockManager.getInstance(this).getLockSettings();

        appBarLayout = (AppBarLayout) findViewById(R.id.appBarLayout);
        toolbar = (Toolbar) findViewById(R.id.toolbar);

        // Must run after lockView is assigned, since every lookup inside it goes through lockView.
        bindViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.main_menu, menu);

        // searchView is only set here, which is why other methods check it for null.
        searchView = (MaterialSearchView) findViewById(R.id.search_view);
        searchMenuItem = menu.findItem(R.id.action_search);
        searchView.setMenuItem(searchMenuItem);
        searchView.setOnQueryTextListener(this);
        return true;
    }

    @Override
    protected void onDestroy() {
        Log.d("AppListActivity", "onDestroy: ");
        super.onDestroy();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Position 0 is "all apps" and 1 is "locked apps", the order of spinnerItems in onCreate.
        if (position == 0) {
            appListFragment.showAllApps();
        } else {
            appListFragment.showLockedApps();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // onNewIntent runs before onResume, so an intent carrying lock=false lets the next resume
        // skip the lock screen.
        needsLock = intent.getBooleanExtra("lock", true);
        setIntent(intent);
        Log.d("AppListActivity", "onNewIntent: ");
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    protected void onPause() {
        Log.d("AppListActivity", "onPause: ");
        super.onPause();
        if (searchView != null) {
            searchView.clearFocus();
            searchView.e();
        }
        Reprint.c();
        // Any return from the background asks for the lock again unless a new intent clears the
        // flag.
        needsLock = true;
    }

    @Override
    protected void onResume() {
        Log.d("AppListActivity", "onResume: ");
        super.onResume();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // When the "firstRun" preference is true, it is set back to false and the tabs are shown
        // without a lock this one time.
        if (sharedPreferences.getBoolean("firstRun", false)) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("firstRun", false);
            editor.apply();
            editor.commit();
            showAppList();
        } else if (!needsLock) {
            showAppList();
        } else {
            refreshLockState();
        }
        // The background service runs only while DeviceUtils reports it enabled and not paused.
        // Otherwise it is stopped, on every resume.
        if (!DeviceUtils.isServiceEnabled(this) || DeviceUtils.isServicePaused(this)) {
            stopService(new Intent(this, MyService.class));
        } else {
            startService(new Intent(this, MyService.class));
        }
    }

    /**
     * Checks the PIN on each change to the field. An exact match unlocks the screen.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (lockState.pin.equalsIgnoreCase(s.toString())) {
            showAppList();
        } else if (s.toString().length() >= 4 && !lockState.pin.startsWith(s.toString())) {
            titleText.setText(getResources().getString(R.string.pinError));
            pinEdit.setText("");
        }
    }

    /**
     * Reprint is initialised each time before authenticating. Only success is acted on; a failure
     * leaves the lock screen up for PIN or pattern entry.
     */
    void startFingerprint() {
        Reprint.initialize(this);
        Reprint.authenticate(new AuthenticationListener() {
            @Override
            public void onSuccess(int moduleTag) {
                showAppList();
            }

            @Override
            public void onFailure(AuthenticationFailureReason failureReason, boolean fatal, CharSequence errorMessage, int moduleTag, int errorCode) {
            }
        });
    }

    /**
     * Lays the title and the input side by side. The width along the new orientation is set to 0
     * and the height wraps content.
     */
    void setHorizontalLayout() {
        controlLayout.setOrientation(LinearLayout.HORIZONTAL);
        titleLayout.getLayoutParams().width = 0;
        titleLayout.getLayoutParams().height = WindowManager.LayoutParams.WRAP_CONTENT;
        pinLayout.getLayoutParams().width = 0;
        pinLayout.getLayoutParams().height = WindowManager.LayoutParams.WRAP_CONTENT;
        patternLayout.getLayoutParams().width = 0;
        patternLayout.getLayoutParams().height = WindowManager.LayoutParams.WRAP_CONTENT;
    }

    /**
     * Mirrors setHorizontalLayout for a vertical stack: the height is set to 0 and the width wraps
     * content.
     */
    void setVerticalLayout() {
        controlLayout.setOrientation(LinearLayout.VERTICAL);
        titleLayout.getLayoutParams().width = WindowManager.LayoutParams.WRAP_CONTENT;
        titleLayout.getLayoutParams().height = 0;
        pinLayout.getLayoutParams().width = WindowManager.LayoutParams.WRAP_CONTENT;
        pinLayout.getLayoutParams().height = 0;
        patternLayout.getLayoutParams().width = WindowManager.LayoutParams.WRAP_CONTENT;
        patternLayout.getLayoutParams().height = 0;
    }

    /**
     * Keeps fragments and titles in two parallel lists, so the same index gives a page and its tab
     * label.
     */
    class TabPagerAdapter extends w {
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();


        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        public void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }
    }

    /**
     * Drives the on-screen PIN pad. Each key writes into pinEdit, which then triggers the
     * activity's onTextChanged check.
     */
    class PinPadListener implements View.OnClickListener, View.OnLongClickListener {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.view_lock_btn_pin_back) {
                // Removes the last character. With an empty field nothing happens, so no negative
                // substring index can occur.
                if (pinEdit.getText().toString().length() >= 1) {
                    pinEdit.setText(pinEdit.getText().toString().substring(0, pinEdit.getText().toString().length() - 1));
                }
            } else {
                // Digit keys are TextViews whose label is the digit to append.
                pinEdit.setText(pinEdit.getText() + ((TextView) v).getText().toString());
            }
        }

        @Override
        public boolean onLongClick(View v) {
            if (v.getId() == R.id.view_lock_btn_pin_back) {
                pinEdit.setText("");
            }
            // Returning false leaves the long press unconsumed. The back click that follows finds
            // the field empty and does nothing.
            return false;
        }
    }
}
