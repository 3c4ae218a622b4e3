// Stand-in for MPAndroidChart 2.x's com.github.mikephil.charting.charts.LineChart (not served by Maven Central):
// draws each line data set against its y axis over the x labels, with the legend below.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

public class LineChart extends View {
    private final Legend legend = new Legend();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis(), axisRight = new YAxis();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private LineData data;
    private String description = "", noDataTextDescription;
    private OnChartValueSelectedListener listener;
    private boolean touchEnabled = true, dragEnabled = true, scaleEnabled = true, drawGridBackground = true,
            highlightPerDragEnabled = true, pinchZoom;
    private float dragDecelerationFrictionCoef = 0.9f;

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(LineData data) {
        this.data = data;
        invalidate();
    }

    public LineData getData() { return data; }
    public Legend getLegend() { return legend; }
    public XAxis getXAxis() { return xAxis; }
    public YAxis getAxisLeft() { return axisLeft; }
    public YAxis getAxisRight() { return axisRight; }
    /**
     * Never called, as the stub handles no touches; the library reports selections to it.
     */
    public void setOnChartValueSelectedListener(OnChartValueSelectedListener l) { listener = l; }
    /**
     * Stored only; the library draws the description, the stub never does.
     */
    public void setDescription(String desc) { description = desc; }
    public void setNoDataTextDescription(String text) { noDataTextDescription = text; }
    /**
     * These switches and the friction are only stored: the stub handles no gestures and draws no
     * grid background.
     */
    public void setTouchEnabled(boolean enabled) { touchEnabled = enabled; }
    public void setDragDecelerationFrictionCoef(float coef) { dragDecelerationFrictionCoef = coef; }
    public void setDragEnabled(boolean enabled) { dragEnabled = enabled; }
    public void setScaleEnabled(boolean enabled) { scaleEnabled = enabled; }
    public void setDrawGridBackground(boolean enabled) { drawGridBackground = enabled; }
    public void setHighlightPerDragEnabled(boolean enabled) { highlightPerDragEnabled = enabled; }
    public void setPinchZoom(boolean enabled) { pinchZoom = enabled; }

    /** Draws at once; the animation is not played. */
    public void animateX(int durationMillis) {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float legendHeight = legend.getTextSize() * 2;
        float w = getWidth(), h = getHeight() - legendHeight;
        if (data == null || data.getXVals().size() < 2 || w <= 0 || h <= 0) {
            if (noDataTextDescription != null) canvas.drawText(noDataTextDescription, 10, 20, paint);
            return;
        }
        float step = w / (data.getXVals().size() - 1);
        float legendX = 0;
        for (int d = 0; d < data.getDataSetCount(); d++) {
            ILineDataSet set = data.getDataSetByIndex(d);
            YAxis axis = set.getAxisDependency() == YAxis.AxisDependency.LEFT ? axisLeft : axisRight;
            // With no limit set the library fits the axis to the data; here the minimum becomes 0
            // and the range 1, so values above 1 leave the view.
            float min = Float.isNaN(axis.getAxisMinValue()) ? 0 : axis.getAxisMinValue();
            float range = Float.isNaN(axis.getAxisMaxValue()) || axis.getAxisMaxValue() <= min ? 1 : axis.getAxisMaxValue() - min;
            paint.setColor(set.getColor());
            paint.setStrokeWidth(set.getLineWidth());
            for (int i = 1; i < set.getEntryCount(); i++) {
                Entry a = set.getEntryForIndex(i - 1), b = set.getEntryForIndex(i);
                canvas.drawLine(a.getXIndex() * step, h - (a.getVal() - min) / range * h,
                        b.getXIndex() * step, h - (b.getVal() - min) / range * h, paint);
            }
            paint.setTextSize(legend.getTextSize());
            canvas.drawCircle(legendX + legend.getTextSize() / 2, h + legend.getTextSize(), legend.getTextSize() / 3, paint);
            paint.setColor(legend.getTextColor());
            canvas.drawText(set.getLabel(), legendX + legend.getTextSize(), h + legend.getTextSize() * 1.4f, paint);
            legendX += paint.measureText(set.getLabel()) + legend.getTextSize() * 2;
        }
    }
}
