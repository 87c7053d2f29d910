// Replacement for the flask colorpicker: a small working picker made of colour swatches, a preview
// and an optional lightness slider. Not the real library.
package com.flask.colorpicker;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

public class ColorPickerView extends LinearLayout {
    // Both wheel looks are shown as the same swatch grid here.
    public enum WHEEL_TYPE {
        FLOWER
    }

    private static final int SWATCHES_PER_ROW = 8;

    private final View preview;
    private final float[] hsv = new float[3];
    private float lightness = 1f;

    /**
     * Unlike the library's ColorPickerView, which is a View drawn as a colour wheel and built from
     * a Context and XML attributes, this stub is a LinearLayout of swatch views. Its constructor
     * takes the density, the slider flag and the starting colour directly.
     */
    public ColorPickerView(Context context, int density, boolean lightnessSlider, int initialColor) {
        super(context);
        setOrientation(VERTICAL);
        int pad = dp(16);
        setPadding(pad, pad, pad, pad);
        Color.colorToHSV(initialColor, hsv);

        preview = new View(context);
        addView(preview, new LayoutParams(LayoutParams.MATCH_PARENT, dp(40)));

        // density hues around the colour circle, then white, greys and black.
        int hues = Math.max(4, Math.min(density, 24));
        int[] colors = new int[hues + 4];
        for (int i = 0; i < hues; i++) {
            colors[i] = Color.HSVToColor(new float[]{360f * i / hues, 1f, 1f});
        }
        colors[hues] = Color.WHITE;
        colors[hues + 1] = Color.LTGRAY;
        colors[hues + 2] = Color.DKGRAY;
        colors[hues + 3] = Color.BLACK;
        LinearLayout row = null;
        for (int i = 0; i < colors.length; i++) {
            if (i % SWATCHES_PER_ROW == 0) {
                row = new LinearLayout(context);
                LayoutParams rowParams = new LayoutParams(LayoutParams.MATCH_PARENT, dp(36));
                rowParams.topMargin = dp(8);
                addView(row, rowParams);
            }
            final int color = colors[i];
            View swatch = new View(context);
            swatch.setBackgroundColor(color);
            swatch.setContentDescription(String.format("#%06X", 0xFFFFFF & color));
            swatch.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Color.colorToHSV(color, hsv);
                    update();
                }
            });
            LayoutParams params = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f);
            params.setMargins(dp(2), 0, dp(2), 0);
            row.addView(swatch, params);
        }

        if (lightnessSlider) {
            SeekBar slider = new SeekBar(context);
            slider.setMax(100);
            slider.setProgress(100);
            slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    lightness = progress / 100f;
                    update();
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            LayoutParams sliderParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            sliderParams.topMargin = dp(12);
            addView(slider, sliderParams);
        }
        update();
    }

    public int getSelectedColor() {
        return Color.HSVToColor(new float[]{hsv[0], hsv[1], hsv[2] * lightness});
    }

    private void update() {
        preview.setBackgroundColor(getSelectedColor());
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
