/*
 * A reusable dialog with a title, a description, OK and Cancel, whose texts can be set before or
 * after it is shown. Each setter stores its value and, once onCreate has bound the views, also
 * updates the view at once. onCreate then replays the stored values, so values set earlier still
 * take effect. A null value hides the matching view, so passing null to setOkText or setCancelText
 * removes that button. Button clicks only forward to the ConfirmListener and never dismiss the
 * dialog.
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

import com.galberia.applocker.R;

public class ConfirmDialog extends Dialog {
    private Button okButton;
    private Button cancelButton;
    private TextView titleText;
    private TextView descriptionText;
    private String description;
    private String title;
    private ConfirmListener listener;
    /**
     * Null by default, so both buttons start hidden unless setOkText and setCancelText are called.
     */
    private String okText = null;
    private String cancelText = null;

    /**
     * One handler serves both buttons and chooses the callback by view id. With no listener set,
     * clicks do nothing.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_ok:
                    if (listener != null)
                        listener.onOk();
                    break;
                case R.id.btn_cancel:
                    if (listener != null)
                        listener.onCancel();
                    break;
            }
        }
    };

    public ConfirmDialog(Context context) {
        super(context);
    }


    public ConfirmDialog setCancelText(String cancelText) {
        this.cancelText = cancelText;

        // Before onCreate the button is still null, so only the field is stored and onCreate
        // applies it later.
        if (cancelButton != null) {
            if (cancelText != null) {
                cancelButton.setText(cancelText);
                cancelButton.setVisibility(View.VISIBLE);
            } else cancelButton.setVisibility(View.GONE);
        }
        return this;
    }


    public ConfirmDialog setOkText(String okText) {
        this.okText = okText;

        if (okButton != null) {
            if (okText != null) {
                okButton.setText(okText);
                okButton.setVisibility(View.VISIBLE);
            } else okButton.setVisibility(View.GONE);
        }
        return this;
    }

    public ConfirmDialog setDescription(String description) {
        this.description = description;
        if (descriptionText != null) {
            if (description != null) {
                descriptionText.setText(description);
                descriptionText.setVisibility(View.VISIBLE);
            } else descriptionText.setVisibility(View.GONE);
        }
        return this;
    }

    public ConfirmDialog setListener(ConfirmListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * This takes a String and writes into the layout's title view, because onCreate removes the
     * window's own title bar.
     */
    public ConfirmDialog setTitle(String title) {
        this.title = title;
        if (titleText != null) {
            if (title != null) {
                titleText.setText(title);
                titleText.setVisibility(View.VISIBLE);
            } else titleText.setVisibility(View.GONE);
        }
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.permission_dialog);
        getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        okButton = (Button) findViewById(R.id.btn_ok);
        cancelButton = (Button) findViewById(R.id.btn_cancel);
        titleText = (TextView) findViewById(R.id.tv_title);
        descriptionText = (TextView) findViewById(R.id.tv_description);

        okButton.setOnClickListener(clickListener);
        cancelButton.setOnClickListener(clickListener);


        // Replays values set before the views existed. Without this, anything set before the
        // dialog is shown would be lost, and the null defaults would not hide the unused views.
        setCancelText(cancelText);
        setOkText(okText);
        setTitle(title);
        setDescription(description);

    }


    public interface ConfirmListener {
        void onOk();

        void onCancel();
    }
}
