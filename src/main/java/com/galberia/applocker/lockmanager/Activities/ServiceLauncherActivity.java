/*
 * Starts LockEngineService's foreground engine from an activity context. start() opens this
 * activity in a new task, and only when overlay permission is held; onCreate passes the "from"
 * extra to startServiceWhenReady. Below SDK 35 the engine starts at once. On 35+ a transparent
 * overlay view is added first, and the engine starts when that window becomes visible, when adding
 * fails, or after 5 seconds, whichever comes first.
 */
package com.galberia.applocker.lockmanager.Activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import androidx.annotation.Nullable;

import com.galberia.applocker.R;
import com.galberia.applocker.lockmanager.Services.LockEngineService;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.concurrent.atomic.AtomicBoolean;

import app.resources.PermissionHelper;

import app.util2.ImageSize;

public class ServiceLauncherActivity extends Activity {
    public static void start(Context context, String from) {

        // Without overlay permission it returns silently and the activity is not opened.
        if (!PermissionHelper.hasOverlayPermission(context)) {
            return;
        }
        try {
            Intent activityIntent = new Intent(context, ServiceLauncherActivity.class);
            activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activityIntent.putExtra("from", from);
            context.startActivity(activityIntent);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

    }

    void startServiceWhenReady(Context context, String from) {
        // Every start path does compareAndSet(false, true), so only the first of the timeout, the
        // layout listener, the immediate check or the failure branch starts the engine.
        AtomicBoolean launched = new AtomicBoolean(false);

        Handler handler = new Handler(Looper.getMainLooper());
        Runnable timeoutRunnable = () -> {
            if (launched.compareAndSet(false, true)) {
                FirebaseCrashlytics.getInstance().log("Timeout triggered - LockEngineService.start");

                LockEngineService.startForegroundEngine(context, from);
            }
        };

        // Fallback after 5000 ms in case the overlay never reports itself visible.
        handler.postDelayed(timeoutRunnable, 5000);

        // Below 35 the engine starts directly, and the pending timeout is removed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            if (launched.compareAndSet(false, true)) {
                handler.removeCallbacks(timeoutRunnable);

                LockEngineService.startForegroundEngine(context, from);
            }
            return;
        }

        // Here the method returns without an overlay, but the posted timeout still starts the
        // engine 5 seconds later.
        if (!PermissionHelper.hasOverlayPermission(context)) {
            return;
        }
        try {
            View view = new View(context);
            view.setBackgroundColor(Color.TRANSPARENT);
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

            view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    int visibility = view.getWindowVisibility();
                    if (visibility == View.VISIBLE) {
                        // The listener removes itself on the first layout where the window is
                        // visible, so it acts once.
                        view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        if (launched.compareAndSet(false, true)) {
                            handler.removeCallbacks(timeoutRunnable);

                            LockEngineService.startForegroundEngine(context, from);
                        }
                    }
                }
            });

            windowManager.addView(view, ImageSize.createOverlayLayoutParams());

            // The overlay is removed after 15 seconds whether or not the engine started through
            // it; errors on removal are ignored.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                try {
                    windowManager.removeView(view);
                    FirebaseCrashlytics.getInstance().log("ServiceLauncherActivity Overlay removed");

                } catch (Exception ignored) {
                }
            }, 15000);

            // Covers a window that is already visible right after addView, before any layout
            // callback runs.
            if (view.getWindowVisibility() == View.VISIBLE && launched.compareAndSet(false, true)) {
                handler.removeCallbacks(timeoutRunnable);

                FirebaseCrashlytics.getInstance().log("ServiceLauncherActivity Overlay immediately visible");
                LockEngineService.startForegroundEngine(context, from);
            }

        } catch (Exception e) {
            // If creating or adding the overlay fails, the engine starts immediately and the
            // timeout is cancelled.
            FirebaseCrashlytics.getInstance().log("ServiceLauncherActivity Overlay failed: " + e.getMessage());

            if (launched.compareAndSet(false, true)) {
                handler.removeCallbacks(timeoutRunnable);
                LockEngineService.startForegroundEngine(context, from);
            }
        }


    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_dummy);
        FirebaseCrashlytics.getInstance().log("ServiceLauncherActivity start service");
        Intent intent = getIntent();
        String reason;
        try {
            reason = intent.getStringExtra("from");
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            // A failed read passes the string "null", while a missing extra passes a Java null.
            reason = "null";
        }
        startServiceWhenReady(this, reason);
    }
}
