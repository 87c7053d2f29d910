/*
 * Runs a two-step PIN setup in which a first PIN of at least two characters must be entered again
 * to confirm it. IndicatorDots and a prompt label are updated as digits arrive. The inner
 * PinViewListener carries the whole NONE, NEED_CONFIRMATION, CONFIRMED flow, and a main-looper
 * handler restores the create prompt one second after an error. reset attaches that listener to
 * the PinView and clear detaches it, so input only has an effect between those two calls.
 */
package g3;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.TextView;

import com.galberia.applocker.R;
import com.galberia.applocker.enums.PasswordState;
import com.galberia.applocker.view.pinView.PinView;
import com.galberia.indicatordots.IndicatorDots;

import f4.PinViewListener;

public class PinLockHelper {
    private final int resetMessageId = 212;
    private final IndicatorDots indicator;
    private final TextView label;
    private final Handler handler;
    private String pin = "";
    private PasswordState state = PasswordState.NONE;
    private PinConfirmListener confirmListener;
    private final PinViewListener listener = new PinViewListener() {
        @Override
        public void onDigitEntered(String digit) {
            indicator.onDigitEntered();
        }

        @Override
        public void onEmpty() {
            indicator.onEmpty();
        }

        @Override
        public void onComplete(String enteredPin) {
            if (state == PasswordState.NONE) {
                // Every completed entry cancels any pending delayed message, so an older error
                // cannot overwrite the new prompt.
                handler.removeMessages(resetMessageId);
                // A PIN needs at least two characters. For example, "7" is rejected and the state
                // stays NONE, while "74" is saved and confirmation is requested.
                if (!enteredPin.isEmpty() && enteredPin.length() >= 2) {
                    pin = enteredPin;
                    pinView.resetPin();
                    indicator.reset();
                    state = PasswordState.NEED_CONFIRMATION;
                    label.setText(R.string.confirm_pin);
                } else {
                    indicator.reset();
                    pinView.resetPin();
                    label.setText(R.string.pin_length_not_match);
                    handler.sendEmptyMessageDelayed(resetMessageId, 1000);
                }
            } else if (state == PasswordState.NEED_CONFIRMATION) {
                handler.removeMessages(resetMessageId);
                // The comparison is exact and case-sensitive. On a mismatch the saved PIN is
                // dropped, so the user must enter a new first PIN.
                if (enteredPin.equals(pin)) {
                    state = PasswordState.CONFIRMED;
                    if (confirmListener != null)
                        confirmListener.onPinConfirmed(enteredPin);
                } else {
                    label.setText(R.string.pin_not_match);
                    indicator.reset();
                    handler.sendEmptyMessageDelayed(resetMessageId, 1000);
                    pinView.resetPin();
                    pin = "";
                    state = PasswordState.NONE;
                }
            }
        }

        @Override
        public void onPinChange(int pinLength, String enteredPin) {
            indicator.onPinChange();
        }
    };
    /**
     * Always restores the create prompt, which matches the NONE state that both error paths leave
     * behind.
     */
    private final Handler.Callback callbackHandler = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == resetMessageId) {
                label.setText(R.string.create_pin);
            }
            return false;
        }
    };
    private final PinView pinView;

    public PinLockHelper(PinView pinView, TextView label, IndicatorDots indicator) {
        this.pinView = pinView;
        this.label = label;
        this.indicator = indicator;
        handler = new Handler(Looper.getMainLooper(), callbackHandler);
    }

    public PasswordState getCurrentState() {
        return state;
    }

    public void setConfirmListener(PinConfirmListener confirmListener) {
        this.confirmListener = confirmListener;
    }

    public void reset() {
        state = PasswordState.NONE;
        pin = "";
        indicator.reset();
        pinView.resetPin();
        pinView.setListener(listener);
        label.setText(R.string.create_pin);
    }

    /**
     * Unlike reset, this leaves the label text unchanged.
     */
    public void clear() {
        state = PasswordState.NONE;
        pin = "";
        pinView.setListener(null);
        indicator.reset();
        pinView.resetPin();
    }

    public interface PinConfirmListener {
        void onPinConfirmed(String pin);
    }
}
