/*
 * Offers three background choices as radio buttons: default, solid color or image. It pre-checks
 * the choice that matches the theme's backgroundType. Each choice acts as soon as it is tapped.
 * Default reports null to the ColorPickedListener. Color opens a color-picker dialog whose OK
 * button reports the chosen color. Image starts the supplied launcher with an image MIME filter,
 * and the result of that pick arrives wherever the launcher was registered, not through this
 * dialog.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;

import com.flask.colorpicker.ColorPickerView;
import com.flask.colorpicker.builder.ColorPickerClickListener;
import com.flask.colorpicker.builder.ColorPickerDialogBuilder;
import com.galberia.applocker.R;
import com.galberia.applocker.view.MyRadioGroup;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.util.ToastUtil;
import model.LockTheme;

public class SetBackgroundDialog extends Dialog implements View.OnClickListener {
    private Context context;
    /**
     * Takes an array of MIME types. It is supplied by the caller, which also handles its result.
     */
    private ActivityResultLauncher<String[]> pickBackgroundLauncher;
    private ColorPickedListener listener;
    /**
     * Read only once, in onCreate, to pre-check the current background mode.
     */
    private LockTheme settings;
    private MyRadioGroup radioGroup;
    private RadioButton imageRadio;
    private RadioButton colorRadio;
    private RadioButton defaultRadio;
    private Button cancelButton;


    /**
     * All four arguments are kept as given. The listener is called without a null check, so it
     * must not be null.
     */
    public SetBackgroundDialog(Context context, ActivityResultLauncher<String[]> pickBackgroundLauncher, ColorPickedListener listener, LockTheme settings) {
        super(context);
        this.context = context;
        this.pickBackgroundLauncher = pickBackgroundLauncher;
        this.listener = listener;
        this.settings = settings;

    }


    @Override
    public void onClick(View v) {

        // Every branch dismisses this dialog first, so the follow-up (color picker, image picker
        // or listener call) runs with it already closed.
        if (v.getId() == R.id.btn_cancel) {
            dismiss();
        } else if (v.getId() == R.id.rb_default) {
            dismiss();
            listener.onColorPicked(null);
        } else if (v.getId() == R.id.rb_color) {
            dismiss();
            Dialog colorPickerDialog = ColorPickerDialogBuilder.with(context)
                    .setTitle(context.getResources().getString(R.string.select_color))
                    .lightnessSliderOnly()
                    .wheelType(ColorPickerView.WHEEL_TYPE.FLOWER)
                    .density(16)
                    .setPositiveButton(context.getResources().getString(R.string.ok), new ColorPickerClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int lastSelectedColor, Integer[] allColors) {
                            // The picked color arrives as an int and is boxed to a non-null
                            // Integer, which the listener can tell apart from the null sent by the
                            // default choice.
                            listener.onColorPicked(lastSelectedColor);
                            dialog.dismiss();
                            dismiss();
                        }

                    })
                    .setNegativeButton(context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    })
                    .build();
            try {
                colorPickerDialog.show();
            } catch (Exception e) {

            }

        }
         else if (v.getId() == R.id.rb_image) {
             dismiss();
             try {
                 // The wildcard MIME type lets the picker offer any image subtype.
                 pickBackgroundLauncher.launch(new String[]{"image/*"});
             } catch (Exception e) {
                 ToastUtil.show(context, "Error", Toast.LENGTH_SHORT);
                 FirebaseCrashlytics.getInstance().recordException(e);
                 e.printStackTrace();
             }
        }

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);


        setContentView(R.layout.dialog_set_background);

        if (getWindow() != null)
            getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        // Back and outside taps close the dialog without reporting any choice.
        setCancelable(true);
        radioGroup = findViewById(R.id.rg_setBG);
        imageRadio = findViewById(R.id.rb_image);
        colorRadio = findViewById(R.id.rb_color);
        defaultRadio = findViewById(R.id.rb_default);

        // The listeners are set on each radio button rather than on the group's checked change, so
        // tapping the option that is already checked still acts. For example, choosing Color again
        // reopens the picker.
        imageRadio.setOnClickListener(this);
        colorRadio.setOnClickListener(this);
        defaultRadio.setOnClickListener(this);

        // 1 = default, 2 = color, 3 = image
        int backgroundMode = settings.backgroundType;
        // Any other backgroundType leaves all three radio buttons unchecked.
        if (backgroundMode == 1) {
            defaultRadio.setChecked(true);
        } else if (backgroundMode == 2) {
            colorRadio.setChecked(true);
        } else if (backgroundMode == 3) {
            imageRadio.setChecked(true);
        }


        cancelButton = (Button) findViewById(R.id.btn_cancel);

        cancelButton.setOnClickListener(this);


    }

    public interface ColorPickedListener {
        //If color is null, then set color to default
        void onColorPicked(Integer color);
    }
}
