package app.resources;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

/**
 * An app's launcher icon as a bitmap, also when the icon is not a bitmap (adaptive icons).
 */
public class IconHelper {

    /** The icon at its own size; null when the app is not installed. */
    public static Bitmap getIconBitmap(PackageManager packageManager, String packageName) {
        try {
            return toBitmap(packageManager.getApplicationIcon(packageName), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** The icon sized for a notification's large icon (48 dp); null when the app is not installed. */
    public static Bitmap getAppIconBitmap(String packageName, DisplayMetrics displayMetrics, PackageManager packageManager) {
        try {
            return toBitmap(packageManager.getApplicationIcon(packageName), (int) (48 * displayMetrics.density));
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    private static Bitmap toBitmap(Drawable drawable, int size) {
        if (size <= 0 && drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null)
            return ((BitmapDrawable) drawable).getBitmap();
        int width = size > 0 ? size : Math.max(drawable.getIntrinsicWidth(), 1);
        int height = size > 0 ? size : Math.max(drawable.getIntrinsicHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }
}
