/*
 * Wraps the construction of a BlendModeColorFilter from a color and a blend mode.
 */
package app.util;

import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;

public final class BlendColorFilters {

  public static BlendModeColorFilter createBlendFilter(int color, BlendMode blendMode) {
    return new BlendModeColorFilter(color, blendMode);
  }
}
