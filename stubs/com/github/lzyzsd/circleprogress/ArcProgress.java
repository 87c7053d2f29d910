// Replacement for circleprogress ArcProgress: a view that draws a progress arc with the percentage
// in the middle and a bottom text. Not the real library.
package com.github.lzyzsd.circleprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class ArcProgress extends View {
    private static final float ARC_ANGLE = 270f;

    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();
    private int progress;
    private int max = 100;
    private int finishedStrokeColor = Color.WHITE;
    private int unfinishedStrokeColor = Color.argb(0x60, 0xFF, 0xFF, 0xFF);
    private String bottomText = "";

    public ArcProgress(Context context) {
        this(context, null);
    }

    public ArcProgress(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The layout attributes go only to View; the real ArcProgress reads its own arc attributes
     * (colours, max, texts) from them, so in this stub they must be set in code.
     */
    public ArcProgress(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = getResources().getDisplayMetrics().density;
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        arcPaint.setStrokeWidth(4 * density);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(progress, max));
        invalidate();
    }

    public void setMax(int max) {
        if (max > 0) {
            this.max = max;
            invalidate();
        }
    }

    public void setBottomText(String bottomText) {
        this.bottomText = bottomText == null ? "" : bottomText;
        invalidate();
    }

    public void setFinishedStrokeColor(int color) {
        finishedStrokeColor = color;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float inset = arcPaint.getStrokeWidth() / 2;
        float size = Math.min(getWidth(), getHeight());
        float left = (getWidth() - size) / 2;
        float top = (getHeight() - size) / 2;
        arcBounds.set(left + inset, top + inset, left + size - inset, top + size - inset);
        float start = 90 + (360 - ARC_ANGLE) / 2;
        float sweep = ARC_ANGLE * progress / max;

        arcPaint.setColor(unfinishedStrokeColor);
        canvas.drawArc(arcBounds, start + sweep, ARC_ANGLE - sweep, false, arcPaint);
        arcPaint.setColor(finishedStrokeColor);
        canvas.drawArc(arcBounds, start, sweep, false, arcPaint);

        textPaint.setTextSize(size / 4);
        canvas.drawText(progress + "%", arcBounds.centerX(), arcBounds.centerY() + textPaint.getTextSize() / 3, textPaint);
        textPaint.setTextSize(size / 10);
        canvas.drawText(bottomText, arcBounds.centerX(), arcBounds.bottom - textPaint.getTextSize() / 2, textPaint);
    }
}
