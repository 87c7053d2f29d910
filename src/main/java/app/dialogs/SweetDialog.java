/*
 * Builds a simple confirmation dialog with an icon, title, body and up to two buttons, configured
 * through chainable setters. Each setter stores its value and, once onCreate has found the views,
 * also updates the matching view. onCreate then replays the stored values through those same
 * setters, so configuration works before or after the dialog is shown. Buttons without text stay
 * hidden, and clicks are reported to an optional SweetDialogListener.
 */
package app.dialogs;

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

public class SweetDialog extends Dialog implements View.OnClickListener {

    private Button cancelButton;
    private Button confirmButton;

    private TextView contentText;
    private ImageView warningImage;
    private TextView titleText;

    private String cancelText;
    private String confirmText;

    private SweetDialogListener listener;

    private boolean imageVisible = true;
    private boolean buttonsAllCaps = false;
    /**
     * Placeholder texts shown unless setTitleText or setBody replaces them.
     */
    private String title = "Title";
    private String body = "Body";
    private int buttonColor = R.color.red_btn_bg_color;
    private int iconRes = R.drawable.pin_pad_icon;
    // 1 = centered, 2 = start, 3 = end
    private int contentAlignment = 2;

    public SweetDialog(Context context) {
        super(context);
    }

    private void applyContentAlignment() {
        // Values other than 1, 2 or 3 match no case, leaving the alignment the layout defines.
        switch (contentAlignment) {
            case 1:
                contentText.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                break;
            case 2:
                contentText.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
                break;
            case 3:
                contentText.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
                break;
        }
    }

    public SweetDialog setButtonsAllCaps(boolean buttonsAllCaps) {
        this.buttonsAllCaps = buttonsAllCaps;
        // Both buttons are found together in onCreate, so this check skips the view update until
        // then while still keeping the flag.
        if (confirmButton != null && cancelButton != null) {
            confirmButton.setAllCaps(buttonsAllCaps);
            cancelButton.setAllCaps(buttonsAllCaps);
        }
        return this;
    }

    public SweetDialog setBody(String body) {
        this.body = body;
        if (this.contentText != null) {
            contentText.setText(body);
        }
        return this;
    }

    public SweetDialog setContentAlignment(int contentAlignment) {
        this.contentAlignment = contentAlignment;
        if (contentText != null) {
            applyContentAlignment();
        }
        return this;
    }

    public SweetDialog setIconRes(int iconRes) {
        this.iconRes = iconRes;
        if (warningImage != null) {
            warningImage.setImageResource(iconRes);
        }
        return this;
    }

    public SweetDialog setListener(SweetDialogListener listener) {
        this.listener = listener;
        return this;
    }

    public SweetDialog setConfirmText(String confirmText) {
        this.confirmText = confirmText;
        // Setting text also reveals the button, which onCreate hides while its text is null.
        if (confirmButton != null) {
            confirmButton.setText(confirmText);
            confirmButton.setVisibility(View.VISIBLE);
        }
        return this;
    }

    public SweetDialog setCancelText(String cancelText) {
        this.cancelText = cancelText;
        if (cancelButton != null) {
            cancelButton.setText(cancelText);
            cancelButton.setVisibility(View.VISIBLE);
        }
        return this;
    }

    public SweetDialog setImageVisible(boolean visible) {
        this.imageVisible = visible;
        if (warningImage != null) {
            warningImage.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        return this;
    }

    public SweetDialog setTitleText(String title) {
        this.title = title;
        if (this.titleText != null) {
            this.titleText.setText(title);
        }
        return this;
    }

    public SweetDialog setWarningIcon() {
        // Replaces the icon with the warning drawable through setIconRes, so it also takes effect
        // on an already created dialog.
        setIconRes(R.drawable.waring_icon_white);
        return this;
    }

    public void onClick(View v) {
        // Dispatches by button id to the listener's onCancel or onConfirm; with no listener set, a
        // click has no effect.
        switch (v.getId()) {
            case R.id.cancel_button:
                if (listener != null) {
                    listener.onCancel();
                    break;
                }
            case R.id.confirm_button:
                if (listener != null) {
                    listener.onConfirm();
                    break;
                }
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        // The title feature must be requested before any content is set, so this comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sweet_dialog);
        if (getWindow() != null) {
            // Stretches the dialog to the screen width while its height follows the content.
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        this.warningImage = (ImageView) findViewById(R.id.warning_image);
        this.titleText = (TextView) findViewById(R.id.title_text);
        this.contentText = (TextView) findViewById(R.id.content_text);
        this.confirmButton = (Button) findViewById(R.id.confirm_button);
        this.cancelButton = (Button) findViewById(R.id.cancel_button);

        this.confirmButton.setOnClickListener(this);
        this.cancelButton.setOnClickListener(this);

        // Buttons whose text was never set stay hidden; otherwise the setter applies the text and
        // shows the button.
        if (this.confirmText == null) {
            confirmButton.setVisibility(View.GONE);
        } else {
            setConfirmText(this.confirmText);
        }
        if (this.cancelText == null) {
            cancelButton.setVisibility(View.GONE);
        } else {
            setCancelText(this.cancelText);
        }
        // Replays the stored settings now that the views exist; from here on, each setter's null
        // check passes and updates the view directly.
        applyContentAlignment();
        setTitleText(this.title);
        setBody(this.body);
        setIconRes(this.iconRes);
        setImageVisible(this.imageVisible);
        setButtonsAllCaps(this.buttonsAllCaps);
    }

    public interface SweetDialogListener {
        void onCancel();

        void onConfirm();
    }
}
