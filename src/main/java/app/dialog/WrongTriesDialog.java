/*
 * Lets the user pick a number of wrong tries from 1 to 5 on a seek bar, with a text label kept in
 * step with the bar. onCreate sets the bar range, shows initialTries and updates the label as the
 * user drags. OK parses the label and passes the number to WrongTriesListener without dismissing
 * the dialog. Cancel dismisses it without calling the listener.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galberia.applocker.R;

public class WrongTriesDialog extends Dialog implements View.OnClickListener {
    /**
     * Progress is offset by minTries, so progress 0..4 stands for 1..5 tries.
     */
    private final int minTries = 1;
    private final int maxTries = 5;
    private final int defaultTries = 1;
    SeekBar seekBar;
    TextView seekText;
    private final int initialTries;
    private Button okButton, cancelButton;
    private WrongTriesListener listener;

    public WrongTriesDialog(Context context, int initialTries) {
        super(context);
        this.initialTries = initialTries;
    }

    /**
     * Example: progress 2 gives 3 tries.
     */
    private int progressToTries(int progress) {
        return progress + minTries;
    }

    /**
     * Writes both the label and the bar. Example: 4 tries sets progress 3.
     */
    private void setTries(int tries) {
        seekText.setText(String.valueOf(tries));
        seekBar.setProgress(tries - minTries);
    }

    public WrongTriesDialog setListener(WrongTriesListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            default:
                break;

            case R.id.btn_ok:

                int selectedTries;
                try {
                    // The count is parsed from the label text, and defaultTries (1) is used if
                    // parsing fails.
                    selectedTries = Integer.parseInt(seekText.getText().toString());
                } catch (Exception e) {
                    e.printStackTrace();
                    selectedTries = defaultTries;
                }
                // Reports the choice but doesn't dismiss, so the dialog stays open after OK.
                if (listener != null)
                    listener.onTriesSelected(selectedTries);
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
        setContentView(R.layout.dialog_intruder_wrong_tries);
        if (getWindow() != null)
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        setCancelable(false);
        seekBar = findViewById(R.id.seek_bar);
        seekText = findViewById(R.id.seek_txt);

        okButton = findViewById(R.id.btn_ok);
        cancelButton = findViewById(R.id.btn_cancel);

        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        // A max of 4 gives 5 positions, covering 1 to 5 tries.
        seekBar.setMax(maxTries - minTries);
        // Needs both seekText and seekBar found first, since setTries writes to both.
        setTries(initialTries);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags rewrite the label, because setTries has already set it for
                // changes made in code.
                if (fromUser)
                    seekText.setText(String.valueOf(progressToTries(progress)));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    public interface WrongTriesListener {
        void onTriesSelected(int tries);
    }
}
