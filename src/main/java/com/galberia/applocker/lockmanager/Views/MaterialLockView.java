/*
 * Draws a 3x3 grid of dots and turns a touch drag into an ordered list of cells and a digit
 * string. Touch events feed points into handlePoint, which hit-tests them against each dot's
 * circle, fills in a skipped middle cell on straight jumps of two, and appends through addCell,
 * which tells the listener after each addition. The pattern list and the selected grid are kept in
 * step: a cell is in the list exactly when its flag is set, and clearPattern resets both together.
 * onDraw reads the same state to stroke the path and the dots. Each ACTION_DOWN first wipes the
 * previous pattern.
 */
package com.galberia.applocker.lockmanager.Views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A 3x3 pattern lock. Cells are numbered row * 3 + column + 1, so the pattern
 * string of a drag over the top row is "123".
 */
public class MaterialLockView extends View {
    private static final int SIZE = 3;
    /**
     * One Cell object per position, built once in the static block below and shared by every view,
     * so pattern entries for the same position are the same object.
     */
    private static final Cell[][] CELLS = new Cell[SIZE][SIZE];

    static {
        for (int row = 0; row < SIZE; row++) {
            for (int column = 0; column < SIZE; column++) {
                CELLS[row][column] = new Cell(row, column);
            }
        }
    }

    private final List<Cell> pattern = new ArrayList<>();
    /**
     * Mirrors the membership of pattern, so handlePoint can reject an already used cell without
     * scanning the list.
     */
    private final boolean[][] selected = new boolean[SIZE][SIZE];
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private PatternListener listener;
    private DisplayMode displayMode = DisplayMode.Correct;
    private boolean inStealthMode = false;
    private boolean inProgress = false;
    private int regularColor = 0xFF9E9E9E;
    private int successColor = 0xFF448AFF;
    private int errorColor = Color.RED;
    private float dotRadius;
    /**
     * The last touch point, kept so onDraw can stretch a trailing segment from the last cell to
     * the finger while a drag is in progress.
     */
    private float lastX;
    private float lastY;

    public MaterialLockView(Context context) {
        this(context, null);
    }

    public MaterialLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pathPaint.setStyle(Paint.Style.STROKE);
        pathPaint.setStrokeCap(Paint.Cap.ROUND);
        pathPaint.setStrokeJoin(Paint.Join.ROUND);
        setClickable(true);
    }

    public void setOnPatternListener(PatternListener listener) {
        this.listener = listener;
    }

    public void setDisplayMode(DisplayMode mode) {
        // Null falls back to Correct, so onDraw's comparison always has a mode to check.
        displayMode = mode == null ? DisplayMode.Correct : mode;
        invalidate();
    }

    public void setInStealthMode(boolean inStealthMode) {
        this.inStealthMode = inStealthMode;
        invalidate();
    }

    public void setRegularColor(int color) {
        regularColor = color;
        invalidate();
    }

    public List<Cell> getPattern() {
        // A copy wrapped read-only, so a listener holding the snapshot does not see later
        // additions or a clear.
        return Collections.unmodifiableList(new ArrayList<>(pattern));
    }

    public void clearPattern() {
        pattern.clear();
        for (boolean[] row : selected) {
            Arrays.fill(row, false);
        }
        inProgress = false;
        // Resetting the mode here drops the error colour of a wrong attempt as soon as new input
        // starts.
        displayMode = DisplayMode.Correct;
        invalidate();
    }

    public static String patternToString(List<Cell> cells) {
        StringBuilder builder = new StringBuilder();
        for (Cell cell : cells) {
            // For example, the diagonal (0,0), (1,1), (2,2) gives "159".
            builder.append(cell.getIndex());
        }
        return builder.toString();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 240 dp is used for a side whose size is left unspecified.
        int fallback = (int) (240 * getResources().getDisplayMetrics().density);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int width = widthMode == MeasureSpec.UNSPECIFIED ? fallback : MeasureSpec.getSize(widthMeasureSpec);
        int height = heightMode == MeasureSpec.UNSPECIFIED ? fallback : MeasureSpec.getSize(heightMeasureSpec);
        // Without an exact side the view is squared on the smaller one, so AT_MOST 300 by 500
        // gives 300 by 300. With width EXACTLY 400 and height AT_MOST 300, height stays 300, while
        // AT_MOST 600 would be cut to 400.
        if (widthMode != MeasureSpec.EXACTLY && heightMode != MeasureSpec.EXACTLY) {
            width = height = Math.min(width, height);
        } else if (widthMode != MeasureSpec.EXACTLY) {
            width = Math.min(width, height);
        } else if (heightMode != MeasureSpec.EXACTLY) {
            height = Math.min(width, height);
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Sizes follow the smaller cell side: a 300 px square view without padding has 100 px
        // cells, an 8 px dot radius (12 px when selected) and a 5 px stroke.
        float cell = Math.min(cellWidth(), cellHeight());
        dotRadius = cell * 0.08f;
        pathPaint.setStrokeWidth(cell * 0.05f);
    }

    private float cellWidth() {
        return (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) SIZE;
    }

    private float cellHeight() {
        return (getHeight() - getPaddingTop() - getPaddingBottom()) / (float) SIZE;
    }

    private float centerX(int column) {
        return getPaddingLeft() + cellWidth() * (column + 0.5f);
    }

    private float centerY(int row) {
        return getPaddingTop() + cellHeight() * (row + 0.5f);
    }

    private Cell hitCell(float x, float y) {
        // The hit circle has 35% of the smaller cell side as its radius, 35 px for a 100 px cell,
        // so a touch between dots hits nothing.
        float hitRadius = Math.min(cellWidth(), cellHeight()) * 0.35f;
        for (int row = 0; row < SIZE; row++) {
            for (int column = 0; column < SIZE; column++) {
                float dx = x - centerX(column);
                float dy = y - centerY(row);
                if (dx * dx + dy * dy <= hitRadius * hitRadius) {
                    return CELLS[row][column];
                }
            }
        }
        return null;
    }

    private void handlePoint(float x, float y) {
        lastX = x;
        lastY = y;
        Cell cell = hitCell(x, y);
        // A miss or an already selected cell is ignored, so each cell appears at most once, but
        // lastX and lastY were already updated for the trailing line.
        if (cell == null || selected[cell.row][cell.column]) {
            return;
        }
        if (!pattern.isEmpty()) {
            Cell last = pattern.get(pattern.size() - 1);
            int dRow = cell.row - last.row;
            int dColumn = cell.column - last.column;
            // On a 3x3 grid both deltas are even only for jumps of two in a row, column or
            // diagonal, so (0,0) to (0,2) adds (0,1) and (0,0) to (2,2) adds (1,1). A jump such as
            // (0,0) to (2,1) has an odd column delta and adds no middle. Java's -2 % 2 is 0 and -2
            // / 2 is -1, so backward jumps work as well.
            if (dRow % 2 == 0 && dColumn % 2 == 0) {
                Cell middle = CELLS[last.row + dRow / 2][last.column + dColumn / 2];
                if (!selected[middle.row][middle.column]) {
                    addCell(middle);
                }
            }
        }
        addCell(cell);
    }

    private void addCell(Cell cell) {
        // Checked before the add, so both onPatternStart calls fire only for the first cell. A
        // middle cell is added before its target, and listeners see it first.
        boolean first = pattern.isEmpty();
        selected[cell.row][cell.column] = true;
        pattern.add(cell);
        List<Cell> snapshot = getPattern();
        String string = patternToString(snapshot);
        if (first && listener != null) {
            listener.onPatternStart();
            listener.onPatternStart(snapshot, string);
        }
        if (listener != null) {
            listener.onPatternCellAdded(snapshot, string);
        }
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled view returns false, so it does not consume the touch.
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // onPatternReset is sent only when something was visible before: cells, or a mode
                // other than Correct.
                boolean hadPattern = !pattern.isEmpty() || displayMode != DisplayMode.Correct;
                clearPattern();
                if (hadPattern && listener != null) {
                    listener.onPatternReset();
                }
                inProgress = true;
                handlePoint(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_MOVE:
                // Moves and ups without a preceding down in this view are consumed but change
                // nothing.
                if (!inProgress) {
                    return true;
                }
                // Points batched into one event are replayed in order, so a fast drag still passes
                // through the dots between frames.
                for (int i = 0; i < event.getHistorySize(); i++) {
                    handlePoint(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                handlePoint(event.getX(), event.getY());
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                if (!inProgress) {
                    return true;
                }
                handlePoint(event.getX(), event.getY());
                // Clearing the flag before invalidate removes the trailing segment to the finger
                // from the final drawing.
                inProgress = false;
                invalidate();
                if (listener != null) {
                    // A touch that went down and up without crossing any dot reports a clear, not
                    // a detected pattern.
                    if (pattern.isEmpty()) {
                        listener.onPatternCleared();
                    } else {
                        List<Cell> snapshot = getPattern();
                        listener.onPatternDetected(snapshot, patternToString(snapshot));
                    }
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled drag drops whatever cells were collected.
                if (inProgress) {
                    clearPattern();
                    if (listener != null) {
                        listener.onPatternCleared();
                    }
                }
                return true;
            default:
                return false;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Animate and Correct both draw in the success colour; only Wrong switches to red.
        int activeColor = displayMode == DisplayMode.Wrong ? errorColor : successColor;
        // In stealth mode the pattern is still recorded and reported, but no path is drawn and
        // every dot keeps the regular colour.
        boolean showPath = !inStealthMode;
        if (showPath && !pattern.isEmpty()) {
            path.rewind();
            for (int i = 0; i < pattern.size(); i++) {
                Cell cell = pattern.get(i);
                if (i == 0) {
                    path.moveTo(centerX(cell.column), centerY(cell.row));
                } else {
                    path.lineTo(centerX(cell.column), centerY(cell.row));
                }
            }
            if (inProgress) {
                path.lineTo(lastX, lastY);
            }
            pathPaint.setColor(activeColor);
            // The alpha is set after the colour because setColor replaces the alpha too.
            pathPaint.setAlpha(160);
            canvas.drawPath(path, pathPaint);
        }
        for (int row = 0; row < SIZE; row++) {
            for (int column = 0; column < SIZE; column++) {
                boolean active = showPath && selected[row][column];
                dotPaint.setColor(active ? activeColor : regularColor);
                float radius = active ? dotRadius * 1.5f : dotRadius;
                canvas.drawCircle(centerX(column), centerY(row), radius, dotPaint);
            }
        }
    }

    public enum DisplayMode {
        Correct, Animate, Wrong
    }

    public static class Cell {
        public final int row;
        public final int column;

        private Cell(int row, int column) {
            this.row = row;
            this.column = column;
        }

        /** The 1-based number of this cell, as used in pattern strings. */
        public int getIndex() {
            // For example, row 2, column 0 gives 7.
            return row * SIZE + column + 1;
        }

        @Override
        public String toString() {
            return "(" + row + "," + column + ")";
        }
    }

    /** Pattern input events; every method defaults to a no-op. */
    public interface PatternListener {
        /**
         * addCell calls both onPatternStart overloads, this one first, when the first cell of a
         * drag is added.
         */
        default void onPatternStart() { }

        default void onPatternStart(List<Cell> pattern, String patternString) { }

        default void onPatternCellAdded(List<Cell> pattern, String patternString) { }

        default void onPatternDetected(List<Cell> pattern, String patternString) { }

        default void onPatternCleared() { }

        default void onPatternReset() { }
    }
}
