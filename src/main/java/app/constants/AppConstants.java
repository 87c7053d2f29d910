/*
 * Holds shared constant values as interface fields, which Java makes public, static and final:
 * boxed Integer and Float numbers, several PointF objects, a ColorFilter, an empty Integer array,
 * the default Typeface, a 1x1 ALPHA_8 Bitmap, a text value and an empty Path. Each is created
 * once, when the interface is first initialized.
 */
package app.constants;

import android.graphics.Bitmap;
import android.graphics.ColorFilter;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Typeface;

public interface AppConstants {
    Integer intOne = 1;
    Integer intTwo = 2;
    Integer intThree = 3;
    Integer intFour = 4;
    Integer intFive = 5;

    /**
     * Only the reference is final; x and y stay writable, so every user shares and can change the
     * same point object.
     */
    PointF pointA = new PointF();
    PointF pointB = new PointF();
    Float floatFifteen = 15F;
    Float floatSixteen = 16F;
    Float floatSeventeen = 17F;

    PointF pointC = new PointF();
    PointF pointD = new PointF();
    Float floatZero = 0F;

    PointF pointE = new PointF();
    q2.d_2 sharedData = new q2.d_2();
    Float floatOne = 1F;
    Float floatOnePointOne = 1.1F;
    Float floatOnePointTwo = 1.2F;
    Float floatOnePointThree = 1.3F;

    /**
     * These aliases point at the same boxed Float object as floatZero, not at a copy.
     */
    Float floatZeroAlias = floatZero;
    Float floatZeroAliasTwo = floatZeroAlias;
    Float floatTwo = 2F;
    Float floatThree = 3F;
    Float floatFour = 4F;
    Float floatFive = 5F;
    Float floatSix = 6F;
    Float floatSeven = 7F;
    Float floatEight = 8F;
    Float floatNine = 9F;
    Float floatTen = 10F;
    Float floatEleven = 11F;
    Float floatTwelve = 12F;
    Float floatTwelvePointOne = 12.1F;
    Float floatThirteen = 13F;
    Float floatFourteen = 14F;
    Float floatFifteenAlias = floatFifteen;
    Float floatSixteenAlias = floatSixteen;
    Float floatSeventeenAlias = floatSeventeen;
    Float floatEighteen = 18F;
    ColorFilter colorFilter = new ColorFilter();
    Integer[] emptyIntegers = new Integer[0];

    Typeface defaultTypeface = Typeface.DEFAULT;

    Bitmap placeholderBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8);

    CharSequence dynamicText = dynamicTextValue();

    static CharSequence dynamicTextValue() {
        return "dynamic_text";
    }

    Path emptyPath = new Path();
}
