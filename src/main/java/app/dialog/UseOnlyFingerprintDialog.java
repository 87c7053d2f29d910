/*
 * Shows a non-cancelable dialog with one checkbox for using fingerprint, or biometrics, only. The
 * constructor flags are read in onCreate: one presets the checkbox and the other picks the
 * biometrics or fingerprint wording for the title and description. OK reports the checkbox state
 * through FingerprintListener.onConfirm and leaves the dialog open. Cancel dismisses it without
 * calling the listener.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.galberia.applocker.R;

public class UseOnlyFingerprintDialog extends Dialog implements View.OnClickListener {
    private final boolean fingerprintOnly;
    private CheckBox checkBox;
    private View container;
    private Button okButton, cancelButton;
    /**
     * Picks the biometrics strings over the fingerprint strings. It is read only in onCreate, so
     * changing it after the dialog is created doesn't change the shown text.
     */
    boolean useBiometrics;


    private FingerprintListener listener;

    public UseOnlyFingerprintDialog(Context context, boolean fingerprintOnly, boolean biometrics) {
        super(context);
        this.fingerprintOnly = fingerprintOnly;
        this.useBiometrics = biometrics;
    }



    public UseOnlyFingerprintDialog setListener(FingerprintListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            default:
                break;

            case R.id.container_use_only_fp:
                // Tapping anywhere in the row flips the checkbox, not just tapping the box itself.
                checkBox.toggle();
                break;
            case R.id.btn_ok:
                if (listener != null) {
                    // The dialog stays open after OK, and only Cancel dismisses it in this
                    // handler.
                    listener.onConfirm(checkBox.isChecked());
                }
                break;

            case R.id.btn_cancel:
                dismiss();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_use_only_fingerprint);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        setCancelable(false);


        checkBox = findViewById(R.id.cb_use_only_fp);
        container = findViewById(R.id.container_use_only_fp);
        cancelButton = findViewById(R.id.btn_cancel);
        okButton = findViewById(R.id.btn_ok);
        // The starting check state comes from the fingerprintOnly constructor argument.
        checkBox.setChecked(fingerprintOnly);
        container.setOnClickListener(this);
        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        TextView description = findViewById(R.id.tv_description);
        TextView title = findViewById(R.id.tv_title);

        if (useBiometrics) {
            description.setText(R.string.use_only_biometrics);
            title.setText(R.string.biometrics);
        } else {
            description.setText(R.string.use_only_fingerprint);
            title.setText(R.string.fingerprint);
        }
    }

    public interface FingerprintListener {
        void onConfirm(boolean useOnlyFp);
    }
}
