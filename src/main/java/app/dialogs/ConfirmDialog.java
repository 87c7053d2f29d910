/*
 * Shows a yes/no AlertDialog for an Activity and tells a Callback which button was pressed,
 * passing back the integer given at construction so that one callback can serve many list rows.
 * Construct it, optionally call setCancelable, then call show; dismiss closes whatever dialog show
 * built most recently.
 */
package app.dialogs;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.galberia.applocker.R;

public class ConfirmDialog {
    private Activity activity;
    private AlertDialog dialog;
    private String title, message, positiveText, negativeText;
    private Callback listener;
    /**
     * Passed unchanged to onPositive or onNegative; the dialog itself never reads it.
     */
    private int itemPosition;
    /**
     * Applied only when show builds the dialog, so changing it after show has no effect on a
     * dialog already on screen.
     */
    private boolean cancelable = true;

    /**
     * @param activity activity that hosts the dialog
     * @param title    title of dialog
     * @param message  message of dialog
     * @param listener {@link ConfirmDialog.Callback} listener, called when an action button is clicked
     * @param position value passed back to the listener
     */
    public ConfirmDialog(Activity activity, String title, String message, Callback listener, int position) {
        this.activity = activity;
        this.title = title;
        this.message = message;
        this.listener = listener;
        this.itemPosition = position;
        // Default button labels come from string resources; the seven-argument constructor takes
        // the caller's labels instead.
        this.positiveText = activity.getString(R.string.btn_yes);
        this.negativeText = activity.getString(R.string.btn_no);
    }

    public ConfirmDialog(Activity activity, String title, String message, Callback listener, int position, String positiveText, String negativeText) {
        this.activity = activity;
        this.title = title;
        this.message = message;
        this.listener = listener;
        this.itemPosition = position;
        this.positiveText = positiveText;
        this.negativeText = negativeText;
    }

    public void dismiss(){
        // Does nothing before the first show, or when show returned early or failed before
        // assigning the dialog.
        if (dialog!=null) dialog.cancel();
    }

    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }

    public void show() {
        // A dialog cannot be attached to a finishing or destroyed activity, so show returns
        // without a dialog and neither callback will run.
        if(activity ==null || activity.isFinishing() || activity.isDestroyed()){
            return;
        }

        try{
            // Each call builds a new dialog and replaces the reference, so dismiss only reaches
            // the latest one; any exception while building or showing is caught, and nothing
            // appears.
            dialog = new AlertDialog.Builder(activity)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // The callback runs before the dialog closes. Closing by back press or
                            // outside touch, when cancelable, calls neither callback method.
                            listener.onPositive(itemPosition);
                            dialogInterface.dismiss();
                        }
                    })
                    .setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            listener.onNegative(itemPosition);
                            dialogInterface.dismiss();
                        }
                    }).create();
            dialog.setCancelable(cancelable);
            dialog.show();
        }catch (Exception e){
        }
    }

    public interface Callback {
        void onPositive(int position);

        void onNegative(int position);
    }
}
