/*
 * Runs a two-step pattern setup: the user draws a pattern, then draws it again to confirm, and a
 * match reports the pattern to ConfirmedListener. onPatternDetected moves the state through NONE,
 * NEED_CONFIRMATION and CONFIRMED. A main-looper handler restores the prompt and clears the view
 * one second after an error. reset attaches this object as the view's listener, and clearPattern
 * detaches it.
 */
package g3;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.TextView;

import com.galberia.applocker.R;
import com.galberia.applocker.enums.PasswordState;
import com.galberia.applocker.lockmanager.Views.MaterialLockView;

import java.util.List;

public class PatternLockHelper implements MaterialLockView.PatternListener {
    private final int resetMessageId = 121;
    private final MaterialLockView lockView;
    private final TextView label;
    private PasswordState state = PasswordState.NONE;
    private ConfirmedListener callback;
    private String firstPattern = "";
    /**
     * Handles the delayed reset message. The label is chosen from the state at delivery time, so
     * after a mismatch, which sets NONE, it shows the create prompt rather than the confirm
     * prompt.
     */
    private final Handler.Callback callbackHandler = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == resetMessageId) {
                label.setText(state == PasswordState.NEED_CONFIRMATION ? R.string.confirm_pattern : R.string.create_pattern);
                lockView.clearPattern();
            }
            return false;
        }
    };
    private final Handler handler;

    public PatternLockHelper(MaterialLockView lockView, TextView label) {
        this.label = label;
        this.lockView = lockView;

        handler = new Handler(Looper.getMainLooper(), callbackHandler);
    }

    @Override
    public void onPatternStart(List<MaterialLockView.Cell> cells, String pattern) {


    }

    @Override
    public void onPatternDetected(List<MaterialLockView.Cell> cells, String pattern) {
        // Patterns of one character or fewer are marked wrong without changing the state or the
        // saved first pattern, so the user can redraw at the same step.
        if (pattern.length() > 1) {
            if (state == PasswordState.NONE) {
                firstPattern = pattern;
                state = PasswordState.NEED_CONFIRMATION;
                label.setText(R.string.confirm_pattern);
                lockView.clearPattern();
            } else if (state == PasswordState.NEED_CONFIRMATION) {
                // The comparison ignores case, so two pattern strings that differ only in letter
                // case count as a match.
                if (firstPattern.equalsIgnoreCase(pattern)) {
                    state = PasswordState.CONFIRMED;
                    if (callback != null)
                        callback.onPatternConfirmed(firstPattern);
                } else {
                    state = PasswordState.NONE;
                    // On a mismatch the state drops back to NONE and the saved pattern is cleared,
                    // so the next drawing is taken as a fresh first entry.
                    lockView.setDisplayMode(MaterialLockView.DisplayMode.Wrong);
                    label.setText(R.string.pattern_does_not_match);
                    handler.sendEmptyMessageDelayed(resetMessageId, 1000);
                    firstPattern = "";
                }
            }
        } else {
            lockView.setDisplayMode(MaterialLockView.DisplayMode.Wrong);
            handler.sendEmptyMessageDelayed(resetMessageId, 1000);

        }

    }

    @Override
    public void onPatternCleared() {

    }

    @Override
    public void onPatternReset() {
        // Cancels any pending delayed reset so it cannot clear the view after this reset has
        // happened.
        handler.removeMessages(resetMessageId);
        if (state == PasswordState.NONE)
            label.setText(R.string.create_pattern);
    }

    public PasswordState getState() {
        return state;
    }

    public void setConfirmListener(ConfirmedListener listener) {
        callback = listener;
    }

    public void reset() {
        label.setText(R.string.create_pattern);
        lockView.clearPattern();
        lockView.setOnPatternListener(this);
        state = PasswordState.NONE;

        firstPattern = "";
    }

    public void clearPattern() {
        lockView.clearPattern();
        lockView.setOnPatternListener(null);
        state = PasswordState.NONE;

        firstPattern = "";
    }

    public interface ConfirmedListener {
        void onPatternConfirmed(String pattern);
    }
}
