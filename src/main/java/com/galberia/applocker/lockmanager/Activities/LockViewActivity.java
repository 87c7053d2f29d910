/*
 * Shows a LockScreenView for the app described by the intent's "appinfo" and "theme" extras and
 * acts as that view's listener. When the view reports an unlock, the activity sends LockEngine a
 * LOCK_SCREEN_CLOSED_ACTION local broadcast carrying the AppInfo and then finishes. A back press
 * goes home or to ReLockActivity, system-bar insets become view margins, and orientation changes
 * switch the view between landscape and portrait layouts.
 */
package com.galberia.applocker.lockmanager.Activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.FrameMetrics;
import android.view.View;
import android.view.WindowManager;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.OnBackPressedDispatcher;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import g3.AnalyticsLogger;
import constants.AppConstants;
import app.resources.AppInfo;
import model.LockTheme;

import com.galberia.applocker.lockmanager.LockEngine;
import com.galberia.applocker.lockmanager.Views.LockScreenView;
import com.google.android.gms.ads.AdSize;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class LockViewActivity extends AppCompatActivity implements LockScreenView.LockActionListener {
    public static final String className = LockViewActivity.class.getName();

    AppInfo appInfo;
    LockTheme theme;
    LockScreenView lockView;
    OnBackPressedDispatcher backPressedDispatcher;
    FrameMetrics frameMetrics = null;


    OnBackPressedCallback backCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            // Disabled on first use, so repeated presses do nothing more here. If the early return
            // below is taken, no enabled callback remains, and the next press falls through to the
            // default back handling.
            if (isEnabled()) {
                setEnabled(false);
                try {
                    // With no AppInfo, or for this app's own package, the press only disables this
                    // callback and the lock screen stays open.
                    if (appInfo == null || appInfo.packageName.equals(AppConstants.PACKAGE_NAME))
                        return;

                    // backAction 1 or a shown crash view sends the user home. Otherwise the lock
                    // is reopened through ReLockActivity with the same extras.
                    if (appInfo.backAction == 1 || lockView.isCrashViewShown()) {
                        Intent home = new Intent(Intent.ACTION_MAIN);
                        home.addCategory(Intent.CATEGORY_HOME);
                        home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        home.putExtra("WaitForResult", Boolean.FALSE);
                        startActivity(home);
                        finish();
                    } else {
                        Intent relockIntent = new Intent(LockViewActivity.this, ReLockActivity.class);
                        relockIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        relockIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        relockIntent.putExtra("appinfo", appInfo);
                        relockIntent.putExtra("theme", theme);
                        startActivity(relockIntent);
                        finish();
                        AnalyticsLogger.logEvent(LockViewActivity.this, "event_relock_activity_from_lock_activity", null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }

            }

        }
    };

    /**
     * Converts the screen size from pixels to density-independent pixels for an anchored adaptive
     * banner, using the height instead of the width in landscape. For example, a screen 1080 px
     * wide at density 2.625 gives 1080 / 2.625 = 411.4, which truncates to 411 dp.
     */
    private AdSize getAdSize() {
        // Determine the screen width to use for the ad width; in landscape the height is used.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;

        float density = outMetrics.density;

        int adWidth;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            adWidth = (int) (outMetrics.heightPixels / density);
        else
            adWidth = (int) (widthPixels / density);

        // Get the adaptive ad size for that width.
        return AdSize.getPortraitAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Called by LockScreenView. The broadcast goes out before finish, so LockEngine learns of the
     * unlock together with the AppInfo while this activity closes.
     */
    @Override
    public void onUnlocked(AppInfo info) {
        Intent intent = new Intent(LockEngine.LOCK_SCREEN_CLOSED_ACTION);
        intent.putExtra("appinfo", info);
        LocalBroadcastManager.getInstance(LockViewActivity.this).sendBroadcast(intent);
        finish();

    }

    private WindowInsetsCompat applyWindowInsets(View v, WindowInsetsCompat windowInsets) {

        // Only system-bar insets are used. Returning CONSUMED stops them from reaching child
        // views, so the margins set on LockScreenView alone keep its content clear of the bars.
        Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
        lockView.setBottomMargin(insets.bottom);
        lockView.setTopMargin(insets.top);
        return WindowInsetsCompat.CONSUMED;
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // Any other orientation value leaves the current layout unchanged.
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE)
            lockView.setLandscapeLayout();
        else if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT)
            lockView.setPortraitLayout();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Registered before super.onCreate and bound to this activity's lifecycle, so it is
        // removed when the activity is destroyed.
        backPressedDispatcher = getOnBackPressedDispatcher();
        backPressedDispatcher.addCallback(this, backCallback);


        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        super.onCreate(savedInstanceState);


        Intent intentData = getIntent();
        appInfo = intentData.getParcelableExtra("appinfo");
        theme = intentData.getParcelableExtra("theme");

        if ((appInfo != null) && (theme != null)) {

            // The view receives this activity as both context and listener. The layout is chosen
            // before setContentView, so the first frame already matches the current orientation.
            lockView = new LockScreenView(this, this, null, getAdSize(), theme);
            lockView.setAppInfoSetup(appInfo);
            lockView.applyAppInfo();
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                lockView.setLandscapeLayout();
            else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                lockView.setPortraitLayout();

            setContentView(lockView);

            // Every inset dispatch calls applyWindowInsets again, so the margins follow changes in
            // the system bars.
            ViewCompat.setOnApplyWindowInsetsListener(lockView, (v, windowInsets) -> applyWindowInsets(v, windowInsets));

            AnalyticsLogger.logEvent(this, "event_create_lock_activity", null);

        } else {
            // Missing extras close the activity before any view is built, so lockView stays null.
            finish();
            return;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check skips release when onCreate finished early without building the view.
        if (lockView != null)
            lockView.release();
        AnalyticsLogger.logEvent(this, "event_destroy_lock_activity", null);

    }


    @Override
    protected void onStop() {
        super.onStop();
    }
}
