/*
 * Classifies a color as dark or light by weighted luminance, then shifts its HSV value the
 * opposite way to get a contrasting shade.
 */
package app.util2;

import android.graphics.Color;

public class ColorUtils {

    /**
     * For example, 0x404040 has a V of 0.25 and counts as dark, so V becomes 0.35 while hue and
     * saturation stay unchanged.
     */
    public static int adjustValueForContrast(int baseColor) {
        float[] hsv = new float[3];
        Color.colorToHSV(baseColor, hsv);

        // Adjust brightness based on whether the color is dark or light
        if (isDarkColor(baseColor)) {
            hsv[2] *= 1.4f; // Increase brightness of darker colors
        } else {
            hsv[2] *= 0.6f; // Decrease brightness of lighter colors
        }
        // Convert the HSV color to RGB
        return Color.HSVToColor(hsv);
    }

    /**
     * For example, a gray of 127 gives 1 - 127/255 ≈ 0.502, which is dark, while a gray of 128
     * gives ≈ 0.498, which is light, and white gives 0.
     */
    public static boolean isDarkColor(int baseColor) {
        // One minus the perceived luminance of the color
        double darkness = 1 - (0.299 * android.graphics.Color.red(baseColor) +
                0.587 * android.graphics.Color.green(baseColor) +
                0.114 * android.graphics.Color.blue(baseColor)) / 255;

        // The color counts as dark when this value is at least 0.5
        return darkness >= 0.5;
    }
}
