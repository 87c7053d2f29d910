/*
 * Shows a full-screen lock for the app described by the "appinfo" intent extra, using a
 * LockScreenView that reports back through LockListener. When the view calls onLockComplete, the
 * activity broadcasts LockManager.ACTION_LOCK_RESULT with that AppInfo and closes. It draws edge
 * to edge and moves the view's action bar and ad container in by the system bar insets. It sizes
 * an adaptive banner from the screen width and switches the view's landscape or portrait layout on
 * rotation. Pausing or pressing back always finishes it, so each lock is shown on a new instance.
 */
package com.galberia.applocker.lockmanager.LockView;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.gms.ads.AdSize;

import q2.Analytics;

import g2.AppInfo;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.galberia.applocker.lockmanager.LockManager;

public class LockViewActivity extends Activity implements LockScreenView.LockListener {
    LockScreenView lockView;
    AppInfo appInfo;

    private int dpToPx(float dp, Context context) {
        // Scales dp by display density and truncates the result, for example 5 dp at density 2.75
        // gives 13.75, which becomes 13 px.
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
        return (int) px;
    }

    private AdSize buildAdSize() {
        // Gives the banner width in dp. In landscape the height is used instead, so the banner
        // follows the shorter side. For example, a 1080x2340 display at density 2.75 gives 1080 /
        // 2.75 = 392 dp in either orientation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        Configuration configuration = getResources().getConfiguration();
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            widthPixels = outMetrics.heightPixels;
        }

        int adWidth = (int) (widthPixels / density);
        return AdSize.getPortraitAnchoredAdaptiveBannerAdSize(this, adWidth);
    }


    /**
     * Both the action bar and the ad container must exist, and both must sit in LinearLayouts, or
     * the casts throw. The action bar is moved clear of the top and side bars. The ad container is
     * moved clear of the bottom bar plus 5 dp. Returning CONSUMED stops child views from applying
     * the same insets again.
     */
    private WindowInsetsCompat applyWindowInsets(View view, WindowInsetsCompat insets) {
        Insets systemBarInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        if (lockView.getAdContainer() != null && lockView.getActionbar() != null) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) lockView.getActionbar().getLayoutParams();
            layoutParams.topMargin = systemBarInsets.top;
            layoutParams.leftMargin = systemBarInsets.left;
            layoutParams.rightMargin = systemBarInsets.right;
            lockView.getActionbar().setLayoutParams(layoutParams);
            LinearLayout.LayoutParams adLayoutParams = (LinearLayout.LayoutParams) lockView.getAdContainer().getLayoutParams();
            adLayoutParams.bottomMargin = systemBarInsets.bottom + dpToPx(5, this);
            lockView.getAdContainer().setLayoutParams(adLayoutParams);
        }
        return WindowInsetsCompat.CONSUMED;
    }

    @Override
    public void onLockComplete(AppInfo appinfo) {
        // Passes the finished AppInfo back to whoever listens for the lock result, then closes the
        // lock screen.
        Intent intent = new Intent(LockManager.ACTION_LOCK_RESULT);
        intent.putExtra("appinfo", appinfo);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        finish();
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Orientations other than landscape or portrait leave the current layout unchanged.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            lockView.setLandscapeLayout();
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            lockView.setPortraitLayout();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Lets content draw under the system bars, which is why the insets listener below has
            // to add the margins itself.
            WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        }

        appInfo = (AppInfo) getIntent().getSerializableExtra("appinfo");
        // A missing extra leads to finish(). That call only schedules the close, so the rest of
        // onCreate still runs.
        if (appInfo == null) {
            finish();
        }

        // The view gets its app info before initialize(), and its orientation layout is chosen
        // before it becomes the content view.
        lockView = new LockScreenView(this, this, null, buildAdSize());
        lockView.setAppInfoSetup(appInfo);
        lockView.initialize();
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            lockView.setLandscapeLayout();
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            lockView.setPortraitLayout();
        }
        setContentView(lockView);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Registered after setContentView, so insets are delivered to the view once it is
            // attached.
            ViewCompat.setOnApplyWindowInsetsListener(lockView, (view, insets) -> applyWindowInsets(view, insets));
        }

        Analytics.logEvent(LockViewActivity.this, "event_create_lock_activity", null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the view's resources when the activity is destroyed.
        if (lockView != null) {
            lockView.release();
        }
        Analytics.logEvent(LockViewActivity.this, "event_destroy_lock_activity", null);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back key sends the user to the home screen
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent home = new Intent(Intent.ACTION_MAIN);
            home.addCategory(Intent.CATEGORY_HOME);
            // Clearing the task removes this lock screen from the back stack while the home screen
            // opens.
            home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(home);
            finish();
        }
        // The event is still passed to the default handler after the home launch.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (lockView != null) {
            // The view is paused before finish(), so leaving the foreground stops its work right
            // away.
            lockView.pause();
        }
        finish();
    }

}
