/*
 * Keeps the showing flag in step with the overlay window and the home-key receiver. The first
 * refresh adds the view and registers the receiver together. Later calls only reapply the app info
 * and the layout, and dismiss undoes both steps. Errors while showing or removing the view are
 * sent to Crashlytics and never thrown. On an unlock the session dismisses first and then tells
 * the callback.
 */
package session;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.galberia.applocker.lockmanager.LockEngine;
import com.galberia.applocker.lockmanager.Views.LockScreenView;
import com.google.android.gms.ads.AdSize;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.resources.AppInfo;
import helpers.CompatHelper;
import model.LockTheme;

/**
 * The lock screen shown over other apps: hosts one LockScreenView in an overlay window, shows it
 * for the app its view was set up with (refresh) and takes it away (dismiss). It is the view's
 * listener and reports an unlock to the engine; a press on the home key while it shows resets the
 * engine's session.
 */
public class LockSession implements LockScreenView.LockActionListener {
    private final Context context;
    private final Callback callback;
    private final SessionListener sessionListener;
    private final WindowManager windowManager;
    private final LockScreenView lockView;
    private LockTheme theme;
    /**
     * volatile, so a write made in refresh or dismiss is seen by any thread that reads isShowing
     * or runs the receiver.
     */
    private volatile boolean showing = false;

    private final BroadcastReceiver homeKeyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // ACTION_CLOSE_SYSTEM_DIALOGS comes with several reasons, and every reason other than
            // "homekey" is ignored. A broadcast that arrives while the lock is hidden is ignored
            // as well.
            if (showing && intent != null && "homekey".equals(intent.getStringExtra("reason")))
                sessionListener.onSessionReset();
        }
    };

    public LockSession(Context context, Callback callback, SessionListener sessionListener, LockEngine.EngineStartedFrom startedFrom, LockTheme theme) {
        this.context = context;
        this.callback = callback;
        this.sessionListener = sessionListener;
        this.theme = theme;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // The view is built once here and reused for each app; refresh only reapplies the app info
        // and the layout to it.
        lockView = new LockScreenView(context, this, null, getAdSize(), theme);
    }

    private AdSize getAdSize() {
        DisplayMetrics outMetrics = context.getResources().getDisplayMetrics();
        // The banner width is given in dp. Example: a 1080-pixel-wide screen at density 2.625
        // gives 1080 / 2.625, about 411 dp.
        return AdSize.getPortraitAnchoredAdaptiveBannerAdSize(context, (int) (outMetrics.widthPixels / outMetrics.density));
    }

    private WindowManager.LayoutParams createLayoutParams() {
        // From Android O on, overlay windows must use TYPE_APPLICATION_OVERLAY; older versions get
        // the system alert type.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        // Fills the whole screen. No not-focusable flag is set, so the window can take key and
        // touch input for the PIN or pattern.
        return new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT, type,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, PixelFormat.TRANSLUCENT);
    }

    /** Shows the lock for the app the view was set up with (LockScreenView.setAppInfoSetup). */
    public void refresh() {
        try {
            lockView.applyAppInfo();
            // The layout is chosen on every refresh because the device may have rotated while the
            // lock was hidden.
            if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                lockView.setLandscapeLayout();
            else
                lockView.setPortraitLayout();
            // The guard keeps repeated refresh calls harmless: adding the same view twice would
            // throw, and the receiver would be registered twice.
            if (!showing) {
                windowManager.addView(lockView, createLayoutParams());
                // Set only after addView succeeds. If addView throws, the catch leaves showing
                // false and no receiver registered, so the next refresh tries again.
                showing = true;
                // Exported so that the system broadcast reaches the receiver on versions that
                // require an explicit export flag.
                CompatHelper.registerReceiver(context, homeKeyReceiver,
                        new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS), CompatHelper.RECEIVER_EXPORTED);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    public void dismiss() {
        if (showing) {
            // Cleared before both removals, so a failing unregister or removeView still leaves the
            // session marked hidden.
            showing = false;
            try {
                // A failure here is swallowed so that the view is still removed below.
                context.unregisterReceiver(homeKeyReceiver);
            } catch (Exception ignored) {
            }
            try {
                windowManager.removeView(lockView);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        // Runs even when nothing was showing, so every dismiss clears the app icon.
        lockView.hideAppIcon();
    }

    public boolean isShowing() {
        return showing;
    }

    public AppInfo getAppInfo() {
        return lockView.getAppInfoSetup();
    }

    public LockTheme getTheme() {
        return theme;
    }

    /**
     * Updates both the stored theme and the view; getTheme returns the new theme from then on.
     */
    public void setTheme(LockTheme theme) {
        this.theme = theme;
        lockView.setThemeModel(theme);
    }

    /** The screen turned to landscape. */
    public void setLandscapeLayout() {
        lockView.setLandscapeLayout();
    }

    /** The screen turned to portrait. */
    public void setPortraitLayout() {
        lockView.setPortraitLayout();
    }

    public LockScreenView getLockView() {
        return lockView;
    }

    @Override
    public void onUnlocked(AppInfo appInfo) {
        // Dismissed first, so the callback runs with the overlay already gone.
        dismiss();
        callback.onAppUnlocked(appInfo);
    }

    public interface Callback {
        void onAppUnlocked(AppInfo appInfo);

        void setSkipNextCheck(boolean skipNextCheck);
    }

    public interface SessionListener {
        void onSessionReset();
    }
}
