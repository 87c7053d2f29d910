/*
 * Lets the user choose when relocking happens: immediately, after the screen turns off, or after a
 * custom number of minutes picked on a seek bar. onCreate sends clicks from all radios, the custom
 * row and both buttons to this dialog's onClick, then checks the option that matches initialTime.
 * checkRadio keeps the radios mutually exclusive by hand. On OK the choice is packed into one int
 * (0 for immediately, -1 for after screen off, otherwise minutes) and given to RelockTimeListener,
 * and then the dialog closes.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.AppCompatSeekBar;

import com.galberia.applocker.R;

public class RelockTimeDialog extends Dialog implements View.OnClickListener {
    private AppCompatRadioButton customTimeRadio;
    private AppCompatRadioButton immediatelyRadio;
    private AppCompatRadioButton afterScreenOffRadio;
    private AppCompatSeekBar seekBar;
    private View customContainer;
    private TextView seekText;
    private Button okButton, cancelButton;
    private final String tag = "ReLockTimeDialog";

    /**
     * Seek bar progress is offset by minMinutes, so progress 0..59 stands for 1..60 minutes.
     */
    private final int minMinutes = 1;
    private final int maxMinutes = 60;
    private final int defaultMinutes = minMinutes;

    private final int initialTime;
    private RelockTimeListener listener;

    public RelockTimeDialog(Context context, int initialTime) {
        super(context);
        this.initialTime = initialTime;
    }

    /**
     * Clears all three radios and then checks the given one, so exactly one stays checked.
     */
    private void checkRadio(RadioButton btn) {
        immediatelyRadio.setChecked(false);
        customTimeRadio.setChecked(false);
        afterScreenOffRadio.setChecked(false);

        btn.setChecked(true);
    }

    /**
     * Example: progress 4 gives 5 minutes.
     */
    private int progressToMinutes(int progress) {
        return progress + minMinutes;
    }

    /**
     * Keeps the label and the bar in step, and the label is what OK reads back. Example: 10
     * minutes sets progress 9.
     */
    private void setMinutes(int minutes) {
        seekText.setText(String.valueOf(minutes));
        seekBar.setProgress(minutes - minMinutes);
    }

    public RelockTimeDialog setListener(RelockTimeListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            default:
                break;
            case R.id.radio_btn_custom_time:
            // Tapping the custom row selects the custom option just as its radio button does.
            case R.id.container_custom:
                checkRadio(customTimeRadio);
                break;
            case R.id.radio_btn_imediately:
                checkRadio(immediatelyRadio);
                break;

            case R.id.radio_btn_after_scrn_off:
                checkRadio(afterScreenOffRadio);
                break;
            case R.id.btn_cancel:
                dismiss();
                break;
            case R.id.btn_ok:
                if (customTimeRadio.isChecked()) {
                    int selectedTime;
                    try {
                        // Minutes are parsed from the label text, not the bar, and defaultMinutes
                        // (1) is used if parsing fails.
                        selectedTime = Integer.parseInt(seekText.getText().toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                        selectedTime = defaultMinutes;
                    }
                    if (listener != null)
                        listener.onTimeSelected(selectedTime);
                } else if (immediatelyRadio.isChecked()) {
                    if (listener != null)
                        listener.onTimeSelected(0);
                } else if (afterScreenOffRadio.isChecked()) {
                    if (listener != null)
                        listener.onTimeSelected(-1);
                }
                // Dismisses after every OK, whether or not a listener is set.
                dismiss();
                break;

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_relock_time);
        setCancelable(false);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        customTimeRadio = findViewById(R.id.radio_btn_custom_time);
        immediatelyRadio = findViewById(R.id.radio_btn_imediately);
        afterScreenOffRadio = findViewById(R.id.radio_btn_after_scrn_off);
        seekBar = findViewById(R.id.seek_bar);
        customContainer = findViewById(R.id.container_custom);
        seekText = findViewById(R.id.seek_txt);
        okButton = findViewById(R.id.btn_ok);
        cancelButton = findViewById(R.id.btn_cancel);
        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        immediatelyRadio.setOnClickListener(this);
        afterScreenOffRadio.setOnClickListener(this);
        customTimeRadio.setOnClickListener(this);
        customContainer.setOnClickListener(this);
        // A max of 59 gives 60 positions, covering 1 to 60 minutes.
        seekBar.setMax(maxMinutes - minMinutes);
        // The default is set before initialTime is applied below, so in the -1 and 0 cases the bar
        // still shows 1 minute.
        setMinutes(defaultMinutes);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags rewrite the label, because setMinutes already sets the text when
                // it moves the bar in code.
                if (fromUser)
                    seekText.setText(String.valueOf(progressToMinutes(progress)));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Touching the bar switches to the custom option, so the dragged value is the one
                // OK reports.
                if (customTimeRadio.isChecked())
                    return;
                checkRadio(customTimeRadio);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // -1: relock after screen off, 0: relock immediately, otherwise minutes
        if (initialTime == -1) {
            checkRadio(afterScreenOffRadio);
        } else if (initialTime == 0) {
            checkRadio(immediatelyRadio);
        } else {
            // Example: initialTime 15 checks the custom radio and sets progress 14 with label
            // "15".
            checkRadio(customTimeRadio);
            setMinutes(initialTime);
        }
    }

    public interface RelockTimeListener {
        void onTimeSelected(int minutes);
    }
}
