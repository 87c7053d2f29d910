/*
 * Lets the user draw and confirm a new lock pattern in a dialog that cannot be cancelled. onCreate
 * hands the pattern view and the error label to a PatternLockHelper, which reports back through
 * onPatternConfirmed. The dialog then swaps the pattern view for a tick animation and passes the
 * pattern to the PasswordChangeCallback. The OK button reports the helper's current state to the
 * callback, and an optional action button forwards its click.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.galberia.applocker.R;
import com.galberia.applocker.enums.PasswordState;
import com.galberia.applocker.lockmanager.Views.MaterialLockView;

import callbacks.PasswordChangeCallback;
import g3.PatternLockHelper;

public class PatternChangeDialog extends Dialog implements View.OnClickListener, PatternLockHelper.ConfirmedListener {
    private PatternLockHelper patternController;
    private Button okButton;
    private LottieAnimationView tickAnimation;
    private MaterialLockView patternView;
    private TextView errorText;
    private PasswordChangeCallback callback;
    private Button actionButton;
    /**
     * Remembers the requested visibility of the action button so onCreate can apply it once the
     * button exists.
     */
    private boolean showAction = false;

    public PatternChangeDialog(Context context) {
        super(context);
    }

    public PatternChangeDialog setCallback(PasswordChangeCallback callback) {
        this.callback = callback;
        return this;
    }

    public PatternChangeDialog setActionVisible(boolean visible) {
        showAction = visible;
        if (actionButton != null) {
            actionButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        return this;
    }

    /**
     * The error label is reused for the success message. The action button is also hidden, so
     * after success only OK remains.
     */
    @Override
    public void onPatternConfirmed(String pattern) {
        errorText.setText(R.string.pattern_changed);

        okButton.setText(R.string.ok);
        patternView.setVisibility(View.INVISIBLE);
        tickAnimation.setVisibility(View.VISIBLE);
        tickAnimation.playAnimation();
        actionButton.setVisibility(View.GONE);

        if (callback != null) {
            callback.onPasswordChanged(pattern);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_ok) {
            if (callback != null) {
                // The helper is created in onCreate, so until then the state reported is NONE.
                if (patternController == null) {
                    callback.onOkClicked(PasswordState.NONE);
                } else {
                    // onOkClicked always comes first, then a follow-up call that depends on the
                    // state. For example, in NEED_CONFIRMATION the callback receives
                    // onOkClicked(NEED_CONFIRMATION) and then onNotConfirmed(). A state not listed
                    // gets only the onOkClicked call.
                    callback.onOkClicked(patternController.getState());
                    switch (patternController.getState()) {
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
        } else if (v.getId() == R.id.btn_action) {
            if (callback != null) {
                callback.onActionClicked();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_change_pattern_2);
        getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        setCancelable(false);

        patternView = (MaterialLockView) findViewById(R.id.pattern_view);
        errorText = (TextView) findViewById(R.id.tv_error);
        tickAnimation = (LottieAnimationView) findViewById(R.id.animation_view_tick);
        okButton = (Button) findViewById(R.id.btn_ok);
        actionButton = (Button) findViewById(R.id.btn_action);

        patternController = new PatternLockHelper(patternView, errorText);
        patternController.reset();
        patternController.setConfirmListener(this);

        okButton.setOnClickListener(this);
        actionButton.setOnClickListener(this);
        // Applies any setActionVisible call made before the dialog was created.
        setActionVisible(showAction);
    }
}
