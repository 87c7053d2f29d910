/*
 * Builds a fixed twelve-cell number pad and keeps the typed pin as a string, reporting each change
 * to one PinViewListener. Key clicks run through enterDigit, deleteDigit and clearPin, and these
 * plus resetPin are the only places that change pin. Each of them updates pin first and then calls
 * the listener in a fixed order. A digit press reports onDigitEntered, then onPinChange, then
 * onComplete at full length; a delete reports onPinChange and, once the pin is empty, onEmpty.
 */
package com.galberia.applocker.view.pinView;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import f4.PinViewListener;

/**
 * A number pad: rows 1-2-3, 4-5-6, 7-8-9 and (empty)-0-delete. Digit keys are
 * tagged with their digit ("0".."9") and the delete key with {@link #TAG_DELETE}.
 */
public class PinView extends LinearLayout {
    public static final String TAG_DELETE = "delete";
    public static final int DEFAULT_PIN_LENGTH = 4;

    /**
     * Holds only the eleven Buttons made by createKey, not the blank cell, so a text size change
     * reaches every visible key.
     */
    private final List<Button> keys = new ArrayList<>();
    private PinViewListener listener;
    private OnConfigurationChangedListener configurationListener;
    private String pin = "";
    /**
     * Stays at DEFAULT_PIN_LENGTH because nothing here changes it; enterDigit stops accepting
     * digits at this length.
     */
    private int pinLength = DEFAULT_PIN_LENGTH;

    public PinView(Context context) {
        this(context, null);
    }

    public PinView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        String[][] layout = {
                {"1", "2", "3"},
                {"4", "5", "6"},
                {"7", "8", "9"},
                {null, "0", TAG_DELETE}
        };
        for (String[] rowKeys : layout) {
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(HORIZONTAL);
            for (String key : rowKeys) {
                // Zero width with weight 1 splits each row into three equal columns; the rows get
                // equal heights the same way.
                row.addView(createKey(context, key), new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
            }
            addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        }
    }

    private View createKey(Context context, final String key) {
        if (key == null) {
            View placeholder = new View(context);
            // INVISIBLE rather than GONE, so the cell still takes its third of the row and 0 stays
            // in the middle column.
            placeholder.setVisibility(INVISIBLE);
            return placeholder;
        }
        Button button = new Button(context);
        button.setTag(key);
        button.setGravity(Gravity.CENTER);
        button.setAllCaps(false);
        TypedValue value = new TypedValue();
        // Uses the theme's borderless ripple when the theme defines one; otherwise the button
        // keeps its default background.
        if (context.getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, value, true)) {
            button.setBackgroundResource(value.resourceId);
        }
        if (TAG_DELETE.equals(key)) {
            button.setText("\u232B");
            button.setContentDescription("Delete");
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteDigit();
                }
            });
            // Returning true consumes the long press, so releasing it does not also fire the click
            // and delete one more digit.
            button.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    clearPin();
                    return true;
                }
            });
        } else {
            button.setText(key);
            button.setContentDescription(key);
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    enterDigit(key);
                }
            });
        }
        keys.add(button);
        return button;
    }

    /** Appends a digit as if its key had been pressed. */
    public void enterDigit(String digit) {
        // A full pin ignores further digits until a delete or resetPin, so onComplete fires once
        // per filling. For example, with pinLength 4 and pin "123", pressing 4 reports
        // onDigitEntered("4"), onPinChange(4, "1234") and onComplete("1234"); pressing 5 after
        // that does nothing.
        if (pin.length() >= pinLength) {
            return;
        }
        pin = pin + digit;
        // The local copy keeps the later callbacks of this call on the same value even if an
        // earlier callback calls resetPin.
        String current = pin;
        if (listener != null) {
            listener.onDigitEntered(digit);
        }
        if (listener != null) {
            listener.onPinChange(current.length(), current);
        }
        if (current.length() == pinLength && listener != null) {
            listener.onComplete(current);
        }
    }

    /** Removes the last digit as if the delete key had been pressed. */
    public void deleteDigit() {
        if (pin.isEmpty()) {
            return;
        }
        // For example, "12" becomes "1" with onPinChange(1, "1"); a second delete gives
        // onPinChange(0, "") followed by onEmpty.
        pin = pin.substring(0, pin.length() - 1);
        String current = pin;
        if (listener != null) {
            listener.onPinChange(current.length(), current);
        }
        if (current.isEmpty() && listener != null) {
            listener.onEmpty();
        }
    }

    private void clearPin() {
        if (pin.isEmpty()) {
            return;
        }
        // Reports the same pair of callbacks as deleting the last digit, so a listener needs no
        // separate clear event.
        pin = "";
        if (listener != null) {
            listener.onPinChange(0, "");
        }
        if (listener != null) {
            listener.onEmpty();
        }
    }

    /** Clears the entered pin without notifying the listener. */
    public void resetPin() {
        // Nothing is reported, so anything the listener keeps in step with the pin has to be reset
        // by the caller as well.
        pin = "";
    }

    public String getPin() {
        return pin;
    }

    public void setListener(PinViewListener listener) {
        this.listener = listener;
    }

    public void setOnConfigurationChangedListener(OnConfigurationChangedListener listener) {
        configurationListener = listener;
    }

    /** Sets the key text size in sp. */
    public void setPinButtonTextSize(int size) {
        for (Button key : keys) {
            key.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forwards the change after the view's own handling; if no listener is set, the change is
        // dropped.
        if (configurationListener != null) {
            configurationListener.onConfigurationChanged(newConfig);
        }
    }

    public interface OnConfigurationChangedListener {
        void onConfigurationChanged(Configuration newConfig);
    }
}
