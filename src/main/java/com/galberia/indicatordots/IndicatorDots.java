package com.galberia.indicatordots;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots showing how many pin digits have been typed. It is driven by
 * the same events a pin pad reports: {@link #onDigitEntered()} for each digit,
 * {@link #onPinChange()} after every change (a change not preceded by a digit
 * is taken as a delete), {@link #onEmpty()} and {@link #reset()}.
 */
public class IndicatorDots extends View {
    public static final int DEFAULT_DOT_COUNT = 4;

    private final Paint filledPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint emptyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float dotDiameter;
    private final float dotSpacing;
    private int dotCount = DEFAULT_DOT_COUNT;
    private int filledCount = 0;
    private boolean digitPending = false;

    public IndicatorDots(Context context) {
        this(context, null);
    }

    public IndicatorDots(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        dotDiameter = 12 * density;
        dotSpacing = 16 * density;
        filledPaint.setStyle(Paint.Style.FILL);
        emptyPaint.setStyle(Paint.Style.STROKE);
        emptyPaint.setStrokeWidth(1.5f * density);
        setDotColor(0xFF757575);
    }

    public void onDigitEntered() {
        digitPending = true;
        setFilledCount(filledCount + 1);
    }

    /** Called after each pin change; a change with no digit just entered removes a dot. */
    public void onPinChange() {
        if (digitPending) {
            digitPending = false;
        } else {
            setFilledCount(filledCount - 1);
        }
    }

    /** Shows exactly {@code pinLength} filled dots. */
    public void onPinChange(int pinLength) {
        digitPending = false;
        setFilledCount(pinLength);
    }

    public void onEmpty() {
        reset();
    }

    public void reset() {
        digitPending = false;
        setFilledCount(0);
    }

    public void setDotColor(int color) {
        filledPaint.setColor(color);
        emptyPaint.setColor(color);
        invalidate();
    }

    private void setFilledCount(int count) {
        filledCount = Math.max(0, Math.min(dotCount, count));
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = (int) Math.ceil(dotCount * dotDiameter + (dotCount - 1) * dotSpacing)
                + getPaddingLeft() + getPaddingRight();
        int height = (int) Math.ceil(dotDiameter) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float radius = dotDiameter / 2f;
        float rowWidth = dotCount * dotDiameter + (dotCount - 1) * dotSpacing;
        float contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        float startX = getPaddingLeft() + (contentWidth - rowWidth) / 2f + radius;
        float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < dotCount; i++) {
            float centerX = startX + i * (dotDiameter + dotSpacing);
            if (i < filledCount) {
                canvas.drawCircle(centerX, centerY, radius, filledPaint);
            } else {
                canvas.drawCircle(centerX, centerY, radius - emptyPaint.getStrokeWidth() / 2f, emptyPaint);
            }
        }
    }
}
