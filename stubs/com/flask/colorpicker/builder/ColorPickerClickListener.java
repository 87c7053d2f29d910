// Replacement for the flask colorpicker: the positive-button callback with the picked colour.
// Not the real library.
package com.flask.colorpicker.builder;

import android.content.DialogInterface;

public interface ColorPickerClickListener {
    void onClick(DialogInterface dialog, int lastSelectedColor, Integer[] allColors);
}
