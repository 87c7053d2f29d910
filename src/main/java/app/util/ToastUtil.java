/*
 * Shows a toast unless the context is null, as a detached fragment's getContext() gives.
 */
package app.util;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {

    public static void show(Context context, CharSequence text, int duration) {
        if (context == null) return;
        Toast.makeText(context, text, duration).show();
    }
}
