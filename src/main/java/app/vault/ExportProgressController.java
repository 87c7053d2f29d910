/*
 * Shows a cancellable progress dialog for a batch operation and runs the work on the shared
 * background executor. show() clears the listener and the cancel flag, builds the dialog on the UI
 * thread, then queues the action. The action reports progress through updateProgress, which posts
 * to the UI thread. When progress equals the dialog's total, or the cancel button is pressed, the
 * settings tracker is told the operation ended and the listener is called. Because show() clears
 * the listener, setListener has to be called after show() for either callback to fire.
 */
package app.vault;

import android.view.View;

import com.galberia.applocker.R;
import com.galberia.applocker.activities.TabbedActivity;

import app.dialogs.ProgressDialog;

public class ExportProgressController {

    /**
     * Set only by the dialog's cancel button and reset by show(); the running action can poll it
     * through isCancelled().
     */
    private boolean cancelled = false;
    private OperationListener listener;
    public ProgressDialog dialog;
    /**
     * Copied from the total only when the UI-thread runnable in show() runs, so it can still read
     * 0 just after show() returns.
     */
    private int totalCount = 0;
    private final TabbedActivity activity;

    public ExportProgressController(TabbedActivity activity) {
        this.activity = activity;
    }

    public int getTotalCount(){
        return totalCount;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public interface OperationListener {
        void onComplete();

        void onCancel();
    }

    public void updateProgress(int progress) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (dialog != null) {
                    dialog.setProgress(progress);
                    // Completion needs progress to equal the total exactly: with a total of 10,
                    // updateProgress(10) calls onComplete, while updates that go from 9 to 11 do
                    // not.
                    if (dialog.getTotal() == progress) {
                        if (listener != null) {
                            try {
                                activity.getSettingsTracker().onOperationEnded();
                            } catch (Exception e) {
                            }
                            listener.onComplete();
                        }
                    }
                }
            }
        });
    }

    public void setListener(OperationListener listener) {
        this.listener = listener;
    }

    public void show(final int total, final Runnable action) {
        this.listener = null;
        this.cancelled = false;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (dialog != null) {
                    dialog.cancel();
                }
                dialog = new ProgressDialog(activity);
                dialog.setTotal(total);
                totalCount = total;
                dialog.show();
                dialog.setProgress(0);
                dialog.findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Sets the static flag in FileActions as well as the local cancelled flag.
                        FileActions.cancelRequested = true;
                        if (dialog != null) {
                            dialog.cancel();
                        }
                        dialog = null;
                        cancelled = true;
                        if (listener != null) {
                            try {
                                activity.getSettingsTracker().onOperationEnded();
                            } catch (Exception e) {
                            }
                            listener.onCancel();
                        }
                    }
                });
            }
        });

        // The action is queued after the dialog runnable is only posted, so it may start before
        // the dialog exists; updateProgress tolerates this through its null check.
        if (action != null) {
            BackgroundExecutors.getExecutor().execute(action);
        }
    }
}
