/*
 * Edits the stored user email in a dialog that cannot be cancelled, with Cancel, OK and Remove
 * buttons. On creation it fills the field from the settings store and shows Remove only when an
 * email is already saved. OK trims and validates the text and hands a valid address to the
 * EmailListener. Remove reports the removal. Neither of them closes the dialog, so the listener
 * decides when to dismiss.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;

import com.galberia.applocker.R;

import app.locker.store.AppConfig;
import app.validation.AccountNameValidator;

public class ChangeEmailDialog extends Dialog implements View.OnClickListener {
    AppCompatEditText emailInput;
    AppCompatButton cancelButton;
    AppCompatButton okButton;
    AppCompatButton removeButton;
    EmailListener listener;

    public ChangeEmailDialog(Context context) {
        super(context);
    }

    /**
     * The text is trimmed first, so leading or trailing spaces never reach the validator or the
     * listener. Empty or rejected input only marks the field with an error message and leaves the
     * dialog open.
     */
    private void submitEmail() {
        String email = emailInput.getText().toString().trim();
        if (email.isEmpty() || !AccountNameValidator.isValid(email)) {
            emailInput.setError(getContext().getString(R.string.email_is_not_valid));
            return;
        }

        if (listener != null) {
            listener.onEmailSubmitted(email);
        }
    }

    public ChangeEmailDialog setListener(EmailListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btn_cancel) {
            dismiss();
        } else if (id == R.id.btn_ok) {
            submitEmail();
        } else if (id == R.id.btn_remove_email) {
            if (listener != null) {
                listener.onEmailRemoved();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_change_email);
        if (getWindow() != null) {
            getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        }
        // Back and outside taps do nothing, so Cancel is the dialog's only built-in way out.
        setCancelable(false);

        emailInput = findViewById(R.id.edit_txt_email);
        cancelButton = findViewById(R.id.btn_cancel);
        okButton = findViewById(R.id.btn_ok);
        removeButton = findViewById(R.id.btn_remove_email);

        removeButton.setOnClickListener(this);
        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        String email = AppConfig.getInstance(getContext()).getSettingsStore().getUserEmail();
        if (email != null) {
            emailInput.setText(email);
            // Puts the cursor after the pre-filled text.
            emailInput.setSelection(emailInput.getText().length());
            removeButton.setVisibility(View.VISIBLE);
        } else {
            removeButton.setVisibility(View.GONE);
        }
    }

    /**
     * Both callbacks run while the dialog is still showing.
     */
    public interface EmailListener {
        void onEmailSubmitted(String email);

        void onEmailRemoved();
    }
}
