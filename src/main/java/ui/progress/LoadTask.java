/*
 * Shows a styled dialog holding only a wrap-content ProgressBar. The static factories return null
 * instead of failing when the activity is gone or showing throws, so callers must check the result
 * before dismissing it.
 */
package ui.progress;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.galberia.applocker.R;

public class LoadTask extends Dialog {
    private LoadTask(Activity activity) {
        super(activity, R.style.ThemeProgressDialog);
    }

    public static LoadTask show(Activity activity, boolean indeterminate, boolean cancelable) {
        return showWithCancelListener(activity, indeterminate, cancelable, null);
    }

    public static LoadTask showWithCancelListener(Activity activity, boolean indeterminate, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        // Showing a dialog on a finishing or destroyed activity would throw, so those cases return
        // null before any dialog is built.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return null;
        }
        LoadTask dialog = new LoadTask(activity);
        dialog.setCancelable(cancelable);
        dialog.setOnCancelListener(cancelListener);

        ProgressBar view = new ProgressBar(activity);

        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.addContentView(view, lp);
        try {
            dialog.show();
        } catch (Exception throwable) {
            return null;
        }

        return dialog;
    }
}
