/*
 * Holds a drop shadow as radius, x and y offset, and ARGB color, and applies it to a Paint or to
 * an offscreen layer. A fully transparent color means no shadow. The alpha-taking variants scale
 * the color's own alpha before applying it, and k() rescales the offsets and radius by a matrix in
 * place.
 */
package com.airbnb.lottie.utils;

import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;

import p2.k_2;
import p2.x_2;

public class a_2 {

    // shadow radius
    private float radius = 0.0f;
    // horizontal offset
    private float dx = 0.0f;
    // vertical offset
    private float dy = 0.0f;
    // shadow color
    private int color = 0;
    // scratch buffer used when mapping the offset through a matrix
    private float[] offsetScratch;

    public a_2(a_2 other) {
        radius = other.radius;
        dx = other.dx;
        dy = other.dy;
        color = other.color;
        offsetScratch = null;
    }

    public a_2(float radius, float dx, float dy, int color) {
        this.radius = radius;
        this.dx = dx;
        this.dy = dy;
        this.color = color;
        offsetScratch = null;
    }

    public void a(Paint paint) {
        if (Color.alpha(color) > 0) {
            // Paint.setShadowLayer removes the shadow when the radius is 0, so the radius is
            // raised to the smallest positive float to keep a sharp shadow drawn.
            paint.setShadowLayer(Math.max(radius, Float.MIN_VALUE), dx, dy, color);
        } else {
            paint.clearShadowLayer();
        }
    }

    public void b(OffscreenLayer.b_2 layer) {
        if (Color.alpha(color) > 0) {
            // The layer keeps a reference to this object, not a copy, so later calls to i() or k()
            // change what the layer draws.
            layer.d = this;
        } else {
            layer.d = null;
        }
    }

    public void c(int alpha, Paint paint) {
        // The shadow color's own alpha is combined with the given alpha, after k_2.c with bounds 0
        // and 255, through x_2.l. A result of 0 clears the shadow.
        alpha = x_2.l(Color.alpha(this.color), k_2.c(alpha, 0, 255));
        if (alpha > 0) {
            int shadowColorWithAlpha = Color.argb(alpha, Color.red(this.color), Color.green(this.color), Color.blue(this.color));
            paint.setShadowLayer(Math.max(this.radius, Float.MIN_VALUE), this.dx, this.dy, shadowColorWithAlpha);
            return;
        }
        paint.clearShadowLayer();
    }

    public void d(int alpha, OffscreenLayer.b_2 layer) {
        // A copy is scaled so this object's color stays unchanged.
        a_2 copy = new a_2(this);
        copy.i(alpha);
        layer.d = copy;
    }

    public int e() {
        return this.color;
    }

    public float f() {
        return this.dx;
    }

    public float g() {
        return this.dy;
    }

    public float h() {
        return this.radius;
    }

    public void i(int alpha) {
        // The new alpha is round(own alpha × given alpha / 255). For example, 200 and 128 give
        // 25600 / 255 ≈ 100.4, so the alpha becomes 100. RGB is kept.
        this.color = Color.argb(
                Math.round((((float) Color.alpha(this.color)) * ((float) k_2.c(alpha, 0, 255))) / 255.0f),
                Color.red(this.color),
                Color.green(this.color),
                Color.blue(this.color)
        );
    }

    public boolean j(a_2 o) {
        // Floats are compared exactly, so values that differ only by rounding are treated as
        // different.
        return this.radius == o.radius
                && this.dx == o.dx
                && this.dy == o.dy
                && this.color == o.color;
    }

    /**
     * Offsets are mapped as a vector, so the matrix's translation is ignored, and the radius goes
     * through mapRadius. The fields are overwritten, so calling twice scales twice. The two-float
     * buffer is reused across calls.
     */
    public void k(Matrix scaleMatrix) {
        if (offsetScratch == null) {
            offsetScratch = new float[2];
        }
        offsetScratch[0] = dx;
        offsetScratch[1] = dy;
        scaleMatrix.mapVectors(offsetScratch);
        dx = offsetScratch[0];
        dy = offsetScratch[1];
        radius = scaleMatrix.mapRadius(radius);
    }
}
