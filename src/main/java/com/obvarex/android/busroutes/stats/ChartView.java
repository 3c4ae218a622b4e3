/*
 * Draws two lines over a shared x axis from rows added through addDataPoints. Running min/max
 * ranges map each value to a fraction of the plot area. The paths are cached and rebuilt only when
 * data or size changes, or when updatePaths is called; onDraw just strokes them and adds an
 * optional dot and unit labels. Drags and flings scroll the content sideways, with a Scroller
 * animating flings through computeScroll. chartData's own lock guards rows and paths in
 * addDataPoints, updateEffectiveDimensions and onDraw.
 */
package com.obvarex.android.busroutes.stats;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import java.util.ArrayList;

/**
 * The live trip chart: altitude (green) and speed (blue) against the x value of each point (trip
 * time or distance). Each point is {x, altitude, speed}; NaN values are left out. Zooming widens the
 * content to effectiveWidth * zoomLevel, which is then scrolled sideways.
 */
public class ChartView extends View {
    /**
     * canZoomIn allows zoomLevel to grow to 10, which makes the content ten times the effective
     * width.
     */
    private static final int MAX_ZOOM_LEVEL = 10;
    /**
     * Pixels kept clear on each side; the plot area is the view size minus twice this.
     */
    private static final int MARGIN = 8;

    /** Lowest and highest value seen; empty after reset(). */
    public static final class Range {
        /**
         * Starts inverted, so the first update sets both ends to that value. fraction then returns
         * 0.5 until two distinct values have been seen.
         */
        double min = Double.POSITIVE_INFINITY, max = Double.NEGATIVE_INFINITY;

        public void reset() {
            min = Double.POSITIVE_INFINITY;
            max = Double.NEGATIVE_INFINITY;
        }

        void update(double value) {
            if (Double.isNaN(value)) return;
            min = Math.min(min, value);
            max = Math.max(max, value);
        }

        /**
         * Merging an empty range changes nothing, because +infinity never wins min and -infinity
         * never wins max.
         */
        void merge(Range other) {
            min = Math.min(min, other.min);
            max = Math.max(max, other.max);
        }

        // where value falls between min and max, 0 to 1
        float fraction(double value) {
            // Example: min 100, max 300 and value 250 give 0.75. A value outside the range gives a
            // fraction below 0 or above 1.
            return max > min ? (float) ((value - min) / (max - min)) : 0.5f;
        }
    }

    /**
     * Each row needs at least three entries: index 0 is x, 1 is altitude and 2 is speed.
     */
    public final ArrayList<double[]> chartData = new ArrayList<double[]>();
    public final Range xRange = new Range();
    private final Range altitudeRange = new Range(), speedRange = new Range();
    private final Path altitudePath = new Path(), speedPath = new Path();
    private final Paint altitudePaint = new Paint(Paint.ANTI_ALIAS_FLAG), speedPaint = new Paint(Paint.ANTI_ALIAS_FLAG),
            textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final GestureDetector gestureDetector;
    private final boolean metric;
    public final Scroller scroller;
    /**
     * The paths are built with the zoomLevel in force when updatePaths runs, so a change shows
     * only after updatePaths is called again.
     */
    public int zoomLevel = 1;
    public int effectiveWidth, effectiveHeight;
    private boolean showPointer;

    public ChartView(Context context, boolean metric) {
        super(context);
        this.metric = metric;
        scroller = new Scroller(context);
        altitudePaint.setStyle(Paint.Style.STROKE);
        altitudePaint.setStrokeWidth(3);
        altitudePaint.setColor(Color.rgb(40, 160, 40));
        speedPaint.set(altitudePaint);
        speedPaint.setColor(Color.rgb(40, 80, 220));
        textPaint.setTextSize(24);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // A new touch stops any fling in progress, so the content holds still under the
                // finger.
                scroller.abortAnimation();
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // dx is positive when the finger moves left, so adding it moves the view toward
                // higher x. Clamping keeps the offset between 0 and the widest scroll.
                scrollTo(clampScroll(getScrollX() + (int) dx), 0);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                // Velocity is negated so that a leftward fling (negative vx) scrolls toward higher
                // x. clampScroll(Integer.MAX_VALUE) gives the largest allowed offset.
                scroller.fling(getScrollX(), 0, -(int) vx, 0, 0, clampScroll(Integer.MAX_VALUE), 0, 0);
                invalidate();
                return true;
            }
        });
    }

    private int clampScroll(int x) {
        // Example: effectiveWidth 500 at zoomLevel 3 allows offsets from 0 to 1000, so the last
        // 500 px of the 1500 px content can fill the view. At zoom 1 the only offset is 0.
        return Math.max(0, Math.min(x, effectiveWidth * (zoomLevel - 1)));
    }

    public boolean canZoomIn() {
        return zoomLevel < MAX_ZOOM_LEVEL;
    }

    public boolean canZoomOut() {
        return zoomLevel > 1;
    }

    public void setShowPointer(boolean showPointer) {
        this.showPointer = showPointer;
    }

    public void addDataPoints(ArrayList<double[]> points) {
        synchronized (chartData) {
            for (double[] point : points) {
                chartData.add(point);
                xRange.update(point[0]);
                altitudeRange.update(point[1]);
                speedRange.update(point[2]);
            }
            // All rows are replotted after the ranges take in the new points, because a widened
            // range moves every earlier point.
            updatePaths();
        }
    }

    public void updateEffectiveDimensions() {
        effectiveWidth = Math.max(0, getWidth() - 2 * MARGIN);
        effectiveHeight = Math.max(0, getHeight() - 2 * MARGIN);
        synchronized (chartData) {
            updatePaths();
        }
    }

    /** Rebuilds both lines from chartData at the current size and zoom. */
    public void updatePaths() {
        altitudePath.rewind();
        speedPath.rewind();
        // With no rows the value ranges are emptied, but xRange is left as it is.
        if (chartData.isEmpty()) {
            altitudeRange.reset();
            speedRange.reset();
        }
        float width = effectiveWidth * zoomLevel;
        for (double[] point : chartData) {
            if (Double.isNaN(point[0])) continue;
            // x runs from MARGIN to MARGIN + width. A row whose x is NaN adds no point to either
            // line.
            float x = MARGIN + width * xRange.fraction(point[0]);
            addPoint(altitudePath, x, altitudeRange, point[1]);
            addPoint(speedPath, x, speedRange, point[2]);
        }
    }

    private void addPoint(Path path, float x, Range range, double value) {
        if (Double.isNaN(value)) return;
        // y is flipped because canvas y grows downward: the range minimum lands at MARGIN +
        // effectiveHeight and the maximum at MARGIN.
        float y = MARGIN + effectiveHeight * (1 - range.fraction(value));
        // The first drawable value starts the line and later ones extend it, so a NaN value is
        // skipped and its neighbours are joined directly.
        if (path.isEmpty()) path.moveTo(x, y);
        else path.lineTo(x, y);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateEffectiveDimensions();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), 0);
            postInvalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        synchronized (chartData) {
            canvas.drawPath(altitudePath, altitudePaint);
            canvas.drawPath(speedPath, speedPaint);
            if (showPointer && !chartData.isEmpty()) {
                double[] last = chartData.get(chartData.size() - 1);
                // Uses the same mapping as the speed path, so the dot sits on that line's newest
                // point.
                canvas.drawCircle(MARGIN + effectiveWidth * zoomLevel * xRange.fraction(last[0]),
                        MARGIN + effectiveHeight * (1 - speedRange.fraction(last[2])), 6, speedPaint);
            }
        }
        // Offset by the scroll position so the labels stay at the left edge of the visible area
        // while the content scrolls.
        int x = getScrollX() + MARGIN;
        textPaint.setColor(altitudePaint.getColor());
        canvas.drawText(metric ? "m" : "ft", x, MARGIN + 24, textPaint);
        textPaint.setColor(speedPaint.getColor());
        canvas.drawText(metric ? "km/h" : "mph", x, getHeight() - MARGIN, textPaint);
    }
}
