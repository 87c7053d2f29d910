/*
 * Lets the user enter and confirm a new PIN in a dialog that cannot be cancelled. onCreate wires
 * the PIN keypad, the error label and the indicator dots into a PinLockHelper and listens for its
 * confirmation. On confirmation the entry views are hidden, a tick animation plays and the PIN
 * goes to the PasswordChangeCallback. The OK button reports the helper's current state, and an
 * optional action button forwards its click. Both buttons do nothing without a callback.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.galberia.applocker.R;
import com.galberia.applocker.enums.PasswordState;
import com.galberia.applocker.view.pinView.PinView;
import com.galberia.indicatordots.IndicatorDots;

import callbacks.PasswordChangeCallback;
import g3.PinLockHelper;

public class PinChangeDialog extends Dialog implements View.OnClickListener {
    private IndicatorDots indicator;
    private PinView pinView;
    private PinLockHelper controller;
    private Button okButton;
    private TextView errorText;
    private LottieAnimationView tickAnimation;
    private PasswordChangeCallback callback;
    private Button actionButton;
    /**
     * Kept so that a setActionVisible call made before onCreate still applies. onCreate replays it
     * at the end.
     */
    private boolean showAction = false;

    public PinChangeDialog(Context context) {
        super(context);
    }

    public PinChangeDialog setCallback(PasswordChangeCallback callback) {
        this.callback = callback;
        return this;
    }

    public PinChangeDialog setActionVisible(boolean visible) {
        showAction = visible;
        if (actionButton != null) {
            actionButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        return this;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_ok) {
            if (callback != null) {
                // The controller is created in onCreate, so before that the state reported is
                // NONE.
                if (controller == null) {
                    callback.onOkClicked(PasswordState.NONE);
                } else {
                    // onOkClicked always comes first, then a follow-up call that depends on the
                    // state. NEED_CONFIRMATION or NONE adds onNotConfirmed, CONFIRMED adds
                    // onConfirmed, and any other state gets no follow-up. For example, in
                    // CONFIRMED the callback sees onOkClicked(CONFIRMED) and then onConfirmed().
                    callback.onOkClicked(controller.getCurrentState());
                    switch (controller.getCurrentState()) {
                        case NEED_CONFIRMATION:
                        case NONE:
                            callback.onNotConfirmed();
                            break;

                        case CONFIRMED:
                            callback.onConfirmed();
                            break;
                    }
                }
            }
        } else if (view.getId() == R.id.btn_action) {
            if (callback != null) {
                callback.onActionClicked();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_change_pin);
        if (getWindow() != null)
            getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        setCancelable(false);

        pinView = (PinView) findViewById(R.id.pin_view);
        errorText = (TextView) findViewById(R.id.tv_error);
        indicator = (IndicatorDots) findViewById(R.id.indicator_dots);
        tickAnimation = (LottieAnimationView) findViewById(R.id.animation_view_tick);
        okButton = (Button) findViewById(R.id.btn_ok);
        actionButton = (Button) findViewById(R.id.btn_action);
        okButton.setOnClickListener(this);
        actionButton.setOnClickListener(this);

        controller = new PinLockHelper(pinView, errorText, indicator);
        controller.reset();
        controller.setConfirmListener(new PinLockHelper.PinConfirmListener() {
            @Override
            public void onPinConfirmed(String pin) {
                // The error label is reused for the success text. The keypad and dots are made
                // INVISIBLE rather than GONE, so they keep their space and the dialog does not
                // resize while the tick plays.
                errorText.setText(R.string.pin_changed);

                okButton.setText(R.string.ok);

                pinView.setVisibility(View.INVISIBLE);
                indicator.setVisibility(View.INVISIBLE);

                tickAnimation.setVisibility(View.VISIBLE);
                tickAnimation.playAnimation();
                // Removing the action button leaves OK as the only control after success.
                actionButton.setVisibility(View.GONE);

                if (callback != null) {
                    callback.onPasswordChanged(pin);
                }

            }
        });
        pinView.setOnConfigurationChangedListener(new PinView.OnConfigurationChangedListener() {
            @Override
            public void onConfigurationChanged(Configuration configuration) {
                // Reads the text size from resources again on each configuration change, such as
                // an orientation change, so the keypad buttons get the value for the new
                // configuration.
                pinView.setPinButtonTextSize(getContext().getResources().getInteger(R.integer.dialog_pin_view_txt_size));
            }
        });
        setActionVisible(showAction);
    }

}
