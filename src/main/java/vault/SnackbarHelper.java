package vault;

import android.view.View;

import com.google.android.material.snackbar.Snackbar;

/**
 * Shows a short message at the bottom of a screen; duration is a Snackbar length (-1 short).
 */
public class SnackbarHelper {

    public static void show(View view, String text, int duration) {
        if (view == null) {
            return;
        }
        Snackbar.make(view, text, duration).show();
    }
}
