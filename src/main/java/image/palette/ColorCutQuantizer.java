/*
 * Reduces an image's pixels to at most a given number of representative colors and exposes them as
 * Palette swatches. The constructor quantizes pixels to RGB555, builds a histogram, zeroes colors
 * the filters reject and collects the distinct survivors. If few enough remain, each becomes its
 * own swatch. Otherwise ColorBox ranges over distinctColors are split, largest volume first, and
 * each box's population-weighted mean becomes a swatch. Boxes share distinctColors and re-sort
 * their own contiguous index ranges of it in place.
 */
package image.palette;

import android.graphics.Color;
import android.util.TimingLogger;

import androidx.core.graphics.ColorUtils;
import androidx.palette.graphics.Palette;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;

final class ColorCutQuantizer {
    /**
     * Indexed by RGB555 value, so it has 1 << 15 = 32768 entries. Each entry holds how many pixels
     * quantized to that value, or 0 once a filter rejects it.
     */
    final int[] colorHistogram; // 32k
    /**
     * Holds the distinct surviving RGB555 values, ascending at first. Box splitting later re-sorts
     * ranges of it in place.
     */
    final int[] distinctColors; // <= 32k
    final Palette.Filter[] filters;
    final TimingLogger timingLogger = null;
    final List<Palette.Swatch> swatches;
    private final float[] hslScratch = new float[3];
    /**
     * Orders the larger volume first, so the priority queue's head is the box spanning the most
     * color space.
     */
    private static final Comparator<ColorBox> volumeComparator = new Comparator<ColorBox>() {
        @Override
        public int compare(ColorBox lhs, ColorBox rhs) {
            return rhs.getVolume() - lhs.getVolume();
        }
    };

    ColorCutQuantizer(final int[] pixels, final int maxColors, final Palette.Filter[] filters) {
        this.filters = filters;
        int[] hist = this.colorHistogram = new int[1 << (3 * 5)]; // Build histogram
        for (int i = 0; i < pixels.length; i++) {
            int quantizedColor = quantize(pixels[i]);
            // Overwrites the caller's pixel array with the quantized values.
            pixels[i] = quantizedColor; // Now update the pixel value so we only quantize once
            hist[quantizedColor]++;
        }
        int distinctColorCount = 0;
        for (int color = 0; color < hist.length; color++) {
            // Filters run once per distinct color here, not once per pixel. A rejected color's
            // count is zeroed, so it drops out of every later step.
            if (hist[color] > 0 && shouldIgnoreColor(color)) {
                hist[color] = 0;
            }
            if (hist[color] > 0) {
                distinctColorCount++;
            }
        }
        distinctColors = new int[distinctColorCount];
        int distinctColorIndex = 0;
        for (int color = 0; color < hist.length; color++) {
            if (hist[color] > 0) {
                distinctColors[distinctColorIndex++] = color;
            }
        }
        // With few enough colors no splitting is needed, and each color becomes a swatch with its
        // 8-bit RGB and pixel count. For example, maxColors 16 and 10 distinct colors give 10
        // swatches.
        if (distinctColorCount <= maxColors) {
            swatches = new ArrayList<>();
            for (int i = 0; i < distinctColorCount; i++) {
                int color = distinctColors[i];
                swatches.add(new Palette.Swatch(toRgb(color), hist[color]));
            }
        } else {
            swatches = splitBoxes(maxColors);
        }
    }

    /**
     * Expands a packed RGB555 value back to an opaque 8-bit color. The low 3 bits of each channel
     * come back as zero, so 31 becomes 248.
     */
    private static int toRgb(final int color) {
        return packRgb(getRed(color), getGreen(color), getBlue(color));
    }
    /**
     * Expand 5-bit red, green and blue components into an opaque RGB color.
     */
    static int packRgb(final int r, final int g, final int b) {
        return Color.rgb(
                scaleComponent(r, 5, 8),
                scaleComponent(g, 5, 8),
                scaleComponent(b, 5, 8));
    }


    /**
     * Averaged box colors can fall outside the filters even when every member passed. Each swatch
     * is therefore checked again, and rejected ones are dropped.
     */
    private List<Palette.Swatch> createSwatches(final Collection<ColorBox> boxes) {
        final ArrayList<Palette.Swatch> swatches = new ArrayList<>(boxes.size());
        for (ColorBox box : boxes) {
            Palette.Swatch swatch = box.createSwatch();
            if (!shouldIgnoreSwatch(swatch)) {
                swatches.add(swatch);
            }
        }
        return swatches;
    }

    /**
     * Reorder the packed 5-bit components in the given range so that the chosen component is the
     * most significant one. Applying it twice restores the original R, G, B order.
     */
    static void modifyOctets(final int[] components, final int componentIndex, final int start, final int end) {
        // modify the array depending on which component is chosen as the longest.
        switch (componentIndex) {
            // There is no case for -3 (red) because the packed layout already has red in the top
            // bits, so those values stay unchanged.
            case -2:
                // Green is the largest, so put the components in the order G, R, B
                for (int i = start; i <= end; i++) {
                    final int component = components[i];
                    // Example: R=1, G=2, B=3 gives 3 | 2<<10 | 1<<5, so green now sorts first.
                    // Applying it again puts R back on top.
                    components[i] = getBlue(component) | getGreen(component) << 10 | getRed(component) << 5;
                }
                break;
            case -1:
                // Blue is the largest, so put the components in the order B, G, R (currently RGB)
                for (int i = start; i <= end; i++) {
                    final int component = components[i];
                    components[i] = getRed(component) | getGreen(component) << 5 | getBlue(component) << 10;
                }
                break;
        }
    }

    /**
     * Scale the component from {@code inBits} to {@code outBits} range by shifting it.
     */
    private static int scaleComponent(final int component, final int inBits, final int outBits) {
        // Works in both directions. 8 to 5 bits shifts right by 3 (200 becomes 25), and 5 to 8
        // bits shifts left by 3 (25 becomes 200). The mask keeps only outBits bits.
        final int shift = outBits > inBits ? outBits - inBits : inBits - outBits;
        return (outBits > inBits ? component << shift : component >> shift) & ((1 << outBits) - 1);
    }

    /**
     * Quantize an 8-bit per channel RGB color into a 15-bit RGB555 value.
     */
    private static int quantize(final int rgb) {
        int r = scaleComponent(Color.red(rgb), 8, 5);
        int g = scaleComponent(Color.green(rgb), 8, 5);
        int b = scaleComponent(Color.blue(rgb), 8, 5);

        // Red takes bits 10 to 14, green bits 5 to 9 and blue bits 0 to 4. For example, 5-bit
        // values 25, 10 and 3 pack to 25600 + 320 + 3 = 25923.
        return (r << (5 + 5)) | (g << 5) | b;
    }

    /**
     * Split the colors into boxes until there are maxSize of them and return their swatches.
     */
    private List<Palette.Swatch> splitBoxes(final int maxSize) {
        final PriorityQueue<ColorBox> queue = new PriorityQueue<>(maxSize, volumeComparator);
        queue.offer(new ColorBox(0, distinctColors.length - 1));

        splitUntil(queue, maxSize);

        return createSwatches(queue);
    }

    static int getBlue(final int color) {
        return color & ((1 << 5) - 1);
    }

    static int getGreen(final int color) {
        return (color >> 5) & ((1 << 5) - 1);
    }

    static int getRed(final int color) {
        return (color >> (5 + 5)) & ((1 << 5) - 1);
    }

    private boolean shouldIgnoreColor(final int color) {
        final int rgb = toRgb(color);
        ColorUtils.colorToHSL(rgb, hslScratch);
        return shouldIgnoreHsl(rgb, hslScratch);
    }

    /**
     * Null or empty filters reject nothing. Otherwise a single filter refusing the color is enough
     * to ignore it.
     */
    private boolean shouldIgnoreHsl(final int rgb, final float[] hsl) {
        if (this.filters != null && this.filters.length > 0) {
            for (int i = 0, count = this.filters.length; i < count; i++) {
                if (!this.filters[i].isAllowed(rgb, hsl)) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean shouldIgnoreSwatch(final Palette.Swatch swatch) {
        return shouldIgnoreHsl(swatch.getRgb(), swatch.getHsl());
    }

    private void splitUntil(final PriorityQueue<ColorBox> queue, final int maxSize) {
        // Each round takes the widest box, splits it in two and queues both halves, growing the
        // queue by one. It stops at maxSize boxes, at an empty queue, or when the widest box holds
        // a single color.
        while (queue.size() < maxSize) {
            final ColorBox colorBox = queue.poll();
            if (colorBox == null || !colorBox.canSplit()) {
                break;
            }
            queue.offer(colorBox.split());
            queue.offer(colorBox);
        }
    }

    List<Palette.Swatch> getSwatches() {
        return swatches;
    }

    private class ColorBox {
        private int lowerIndex; // Min color index
        private int upperIndex; // Max color index
        /**
         * Sum of histogram counts over the range, not the number of distinct colors in it.
         */
        private int population; // Total color count between min and max color indices
        private int minRed, maxRed;
        private int minGreen, maxGreen;
        private int minBlue, maxBlue;

        ColorBox(final int lIndex, final int uIndex) {
            this.lowerIndex = lIndex;
            this.upperIndex = uIndex;
            fitBounds();
        }

        final boolean canSplit() {
            return getColorCount() > 1;
        }

        final int findSplitPoint() {
            final int longestDimension = getLongestAxis();
            final int[] colorPalettes = distinctColors;
            final int[] colorHist = colorHistogram;

            // We need to sort the colors in this box based on the longest color
            modifyOctets(colorPalettes, longestDimension, lowerIndex, upperIndex);
            Arrays.sort(colorPalettes, lowerIndex, upperIndex + 1);
            modifyOctets(colorPalettes, longestDimension, lowerIndex, upperIndex);


            // Walks the sorted range until half the population is reached. Example: counts 1, 1,
            // 10 over indices 0 to 2 give middle 6, which is passed at index 2, so min(1, 2)
            // splits after index 1. The cap at upperIndex - 1 always leaves the upper box at least
            // one color.
            final int middle = population / 2;
            for (int i = lowerIndex, count = 0; i <= upperIndex; i++) {
                count += colorHist[colorPalettes[i]];
                if (count >= middle) {
                    return Math.min(upperIndex - 1, i);
                }
            }
            return lowerIndex;
        }

        final void fitBounds() {
            final int[] colorPalettes = distinctColors;
            final int[] colorHist = colorHistogram;
            // Reset the min and max to opposite values
            int minRed, minGreen, minBlue;
            minRed = minGreen = minBlue = Integer.MAX_VALUE;
            int maxRed, maxGreen, maxBlue;
            maxRed = maxGreen = maxBlue = Integer.MIN_VALUE;
            int count = 0;

            for (int i = lowerIndex; i <= upperIndex; i++) {
                final int color = colorPalettes[i];
                count += colorHist[color];

                final int r = getRed(color);
                final int g = getGreen(color);
                final int b = getBlue(color);

                if (r > maxRed) {
                    maxRed = r;
                }
                if (r < minRed) {
                    minRed = r;
                }
                if (g > maxGreen) {
                    maxGreen = g;
                }
                if (g < minGreen) {
                    minGreen = g;
                }
                if (b > maxBlue) {
                    maxBlue = b;
                }
                if (b < minBlue) {
                    minBlue = b;
                }
            }

            this.minRed = minRed;
            this.maxRed = maxRed;
            this.minGreen = minGreen;
            this.maxGreen = maxGreen;
            this.minBlue = minBlue;
            this.maxBlue = maxBlue;
            this.population = count;
        }

        final Palette.Swatch createSwatch() {
            final int[] colorPalettes = distinctColors;
            final int[] colorHist = colorHistogram;
            int redSum = 0, greenSum = 0, blueSum = 0, count = 0;
            for (int i = this.lowerIndex; i <= this.upperIndex; i++) {
                final int color = colorPalettes[i];
                final int colorPopulation = colorHist[color];
                count += colorPopulation;
                redSum += colorPopulation * getRed(color);
                greenSum += colorPopulation * getGreen(color);
                blueSum += colorPopulation * getBlue(color);
            }
            // Every color in distinctColors has a count above 0, so count is never 0 here.
            // Example: red 10 for 3 pixels and red 11 for 1 pixel average 41 / 4 = 10.25, which
            // rounds to 10.
            final int redMean = Math.round((float) redSum / count);
            final int greenMean = Math.round((float) greenSum / count);
            final int blueMean = Math.round((float) blueSum / count);
            return new Palette.Swatch(packRgb(redMean, greenMean, blueMean), count);
        }

        final int getColorCount() {
            return (1 + upperIndex) - lowerIndex;
        }

        final int getLongestAxis() {
            final int redLength = maxRed - minRed;
            final int greenLength = maxGreen - minGreen;
            final int blueLength = maxBlue - minBlue;

            if (redLength >= greenLength && redLength >= blueLength) {
                return -3; // R
            }
            if (greenLength >= redLength && greenLength >= blueLength) {
                return -2; // G
            }
            return -1; // B
        }

        /**
         * Product of inclusive spans, so a single color has volume 1. For example, spans 0-3, 5-5
         * and 2-3 give 4 * 1 * 2 = 8.
         */
        final int getVolume() {
            return ((maxRed - minRed) + 1) * ((maxGreen - minGreen) + 1) *
                    ((maxBlue - minBlue) + 1);
        }

        final ColorBox split() {
            if (!canSplit()) {
                throw new IllegalStateException("Can not split a box with only 1 color");
            }
            final int splitPoint = findSplitPoint();
            // The new box takes the indices above the split point, and this box shrinks to the
            // rest. Both refit their bounds because the range was just re-sorted.
            final ColorBox newBox = new ColorBox(splitPoint + 1, upperIndex);

            // Now change this box's upperIndex and recompute the color boundaries
            upperIndex = splitPoint;
            fitBounds();

            return newBox;
        }
    }
}
