package colors;

/**
 * A two-colour gradient for a lock screen background: the dominant colour of an app's icon and
 * its contrast shade (see app.util2.AppColorCache).
 */
public class ColorPalette {
    private final int startColor;
    private final int endColor;

    public ColorPalette(int startColor, int endColor) {
        this.startColor = startColor;
        this.endColor = endColor;
    }

    public int getStartColor() {
        return startColor;
    }

    public int getEndColor() {
        return endColor;
    }
}
