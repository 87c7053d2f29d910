/*
 * Shows an untitled, non-cancelable dialog with an image, a description and optional OK and Cancel
 * buttons, and passes button taps on to a PermissionDialogListener. Each chained setter saves its
 * value in a field and also pushes it into the view when that view already exists. onCreate
 * inflates the layout, looks up the views and then runs every saved value back through the same
 * setters, so setters work both before and after show(). Neither button dismisses the dialog, so
 * it stays open unless the listener or caller closes it.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.galberia.applocker.R;

public class PermissionDialog extends Dialog {


    private PermissionDialogListener listener;
    /**
     * A null button text hides that button (GONE) once the views exist, and a null description
     * hides the description view the same way.
     */
    private String cancelText = null, okText = null, description;
    /**
     * This image is shown when setImageResource is never called.
     */
    private int imageRes = R.drawable.v_delete;
    private TextView descriptionView, titleView;

    public PermissionDialog(Context context) {
        super(context);
    }

    public PermissionDialog setCancelText(String text) {
        cancelText = text;
        // Views are null until onCreate runs, so before that only the field is saved and onCreate
        // applies it later.
        if (cancelButton != null) {
            if (text != null) {
                cancelButton.setText(text);
                cancelButton.setVisibility(View.VISIBLE);
            } else {
                cancelButton.setVisibility(View.GONE);
            }
        }
        return this;
    }

    public PermissionDialog setOkText(String text) {
        okText = text;
        if (okButton != null) {
            if (text != null) {
                okButton.setText(text);
                okButton.setVisibility(View.VISIBLE);
            } else {
                okButton.setVisibility(View.GONE);
            }
        }
        return this;
    }

    public PermissionDialog setDescription(String description) {
        this.description = description;
        if (descriptionView != null) {
            if (description != null) {
                descriptionView.setText(description);
                descriptionView.setVisibility(View.VISIBLE);
            } else {
                descriptionView.setVisibility(View.GONE);
            }
        }
        return this;
    }

    public PermissionDialog setImageResource(int resourceId) {
        imageRes = resourceId;

        if (imageView != null)
            imageView.setImageResource(resourceId);

        return this;
    }

    public PermissionDialog setListener(PermissionDialogListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run before setContentView, because window features can't be requested once content
        // has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.permission_dialog_with_image);
        if (getWindow() != null)
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Back presses and taps outside don't close the dialog, so the two buttons are the only
        // way to answer.
        setCancelable(false);

        okButton = findViewById(R.id.btn_ok);
        cancelButton = findViewById(R.id.btn_cancel);
        titleView = findViewById(R.id.tv_title);
        imageView = findViewById(R.id.image_view);
        descriptionView = findViewById(R.id.tv_description);

        // Both buttons share one listener that branches on the view id.
        okButton.setOnClickListener(clickListener);
        cancelButton.setOnClickListener(clickListener);

        // Apply values that were set before the views existed
        setCancelText(cancelText);
        setOkText(okText);
        setDescription(description);
        setImageResource(imageRes);

    }

    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Taps are ignored when no listener has been set.
            switch (v.getId()) {

                case R.id.btn_cancel:
                    if (listener != null)
                        listener.onCancel();
                    break;
                case R.id.btn_ok:
                    if (listener != null)
                        listener.onOk();
                    break;

            }
        }
    };

    private Button okButton, cancelButton;
    private ImageView imageView;

    public interface PermissionDialogListener {
        void onOk();

        void onCancel();
    }

}
