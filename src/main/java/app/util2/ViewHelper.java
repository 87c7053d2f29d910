/*
 * Toggles a view's enabled state together with a matching dim, optionally for a fixed time, and
 * tints image views.
 */
package app.util2;

import android.graphics.PorterDuff;
import android.view.View;
import android.widget.ImageView;

public class ViewHelper {
    /**
     * Restores input and full opacity after durationMillis through a runnable posted to the view's
     * queue.
     */
    public static void disableForDuration(final View view, long durationMillis) {
        setEnabledWithAlpha(view, false);
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                setEnabledWithAlpha(view, true);
            }
        }, durationMillis);
    }

    public static void setEnabledWithAlpha(View view, boolean enabled) {
        view.setEnabled(enabled);
        float alpha = enabled ? 1.0f : 0.3f;
        view.setAlpha(alpha);
    }


    /**
     * The int is passed to setColorFilter as a color with SRC_IN, so opaque pixels take that color
     * while transparency is kept.
     */
    public static void setTint(ImageView imageView, int color) {
        imageView.setColorFilter(color,
                android.graphics.PorterDuff.Mode.SRC_IN);
    }
}
