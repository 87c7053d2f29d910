/*
 * Derives a two-color palette for each app package from the dominant color of its icon, plus a
 * contrast shade from ColorUtils. One process-wide instance caches palettes by package name:
 * getColorForPackage reads through the cache, while createColorForPackage always recomputes. Icon
 * extraction turns any failure into 0, and both callers replace 0 with a fixed fallback color
 * before computing the contrast.
 */
package app.util2;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;

import app.resources.IconHelper;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import androidx.palette.graphics.Palette;
import colors.ColorPalette;

import java.util.HashMap;

public class AppColorCache {
    /*Constants*/
    private final int maxCacheSize = 100;
    /* source a color palette from app icon */
    private HashMap<String , ColorPalette> iconColorCache = new HashMap<>(); 
    /**
     * Taken from the Context passed on the first getInstance call, so contexts passed in later
     * calls are ignored.
     */
    private PackageManager packageManager;

    private static AppColorCache instance;

    private AppColorCache(Context context) {
        packageManager = context.getPackageManager();
    }

    public static AppColorCache getInstance(Context context) {
        if (instance == null) {
            instance = new AppColorCache(context);
        }
        return instance;
    }

    /**
     * The cache is cleared only on a miss when it already holds more than 100 entries. At 100
     * entries a new one is added, giving 101, and the next miss empties the cache and stores one
     * entry.
     */
    public ColorPalette getColorForPackage(String packageName) {
        ColorPalette colorPalette = iconColorCache.get(packageName);

        if (colorPalette != null) {
            // Color found in the cache, return it
            return colorPalette;
        } else {
            // Color not found in the cache, calculate and store it
            if (iconColorCache.size() > maxCacheSize) {
                // Cache size exceeds maxCacheSize, clear cache
                iconColorCache.clear();
            }

            // Calculate the color
            int iconColor = extractIconColor(packageName);
            // Any 0 from extraction is replaced by the fixed fallback color, whether the
            // extraction failed or the dominant color really was 0.
            if (iconColor == 0) iconColor = 0xFF00C0FF;
            int contrastingValue = ColorUtils.adjustValueForContrast(iconColor);

            // Store the color and contrastingValue in the cache
            colorPalette = new ColorPalette(iconColor, contrastingValue);
            // The palette object is shared, so every later cache hit returns this same object.
            iconColorCache.put(packageName, colorPalette);

            return colorPalette;
        }
    }

    /**
     * Performs the same computation as a cache miss but stores nothing, so repeated calls extract
     * the icon again each time.
     */
    public ColorPalette createColorForPackage(String packageName) {
    
        // Calculate the color
        int iconColor = extractIconColor(packageName);
        if (iconColor == 0) iconColor = 0xFF00C0FF;
        int contrastingValue = ColorUtils.adjustValueForContrast(iconColor);
    
        // Build the palette without caching it
        return new ColorPalette(iconColor, contrastingValue);
    }

    private int extractIconColor(String packageName) {
        try {
            Drawable icon = packageManager.getApplicationIcon(packageName);
    
            // Convert the drawable to a bitmap
            Bitmap bitmap = null;
            try {
                // Icons that are not a BitmapDrawable, such as adaptive icons, throw here and fall
                // to the API 26+ conversion. Below API 26 the bitmap stays null.
                bitmap = ((BitmapDrawable) icon).getBitmap();
            } catch (ClassCastException e) {
                // Other drawable types are converted only on API 26+
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                    bitmap = IconHelper.getIconBitmap(packageManager, packageName);
                }
            }
    
    
            // Check if the bitmap is still null
            if (bitmap == null) {
                // Handle the case where the bitmap conversion failed
                FirebaseCrashlytics.getInstance().recordException(new Exception("Bitmap is still null!"));
                // A return of 0 signals failure to the callers, which substitute the fallback
                // color.
                return 0;
            }
    
            // Extract color using the Palette library
            Palette palette = Palette.from(bitmap).generate();
                
    
            // getDominantColor returns the given 0 when the palette finds no dominant swatch.
            return palette.getDominantColor(0);
    
        } catch (Exception e) {
            // A missing package or any other error only prints a stack trace and falls through to
            // returning 0.
            e.printStackTrace();
        }
    
        return 0;
    }
    
    
}
