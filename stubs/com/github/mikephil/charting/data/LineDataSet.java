// Stand-in for MPAndroidChart 2.x's com.github.mikephil.charting.data.LineDataSet: the entries of one line and its look.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

public class LineDataSet implements ILineDataSet {
    private final List<Entry> entries;
    private final String label;
    private YAxis.AxisDependency axisDependency = YAxis.AxisDependency.LEFT;
    /**
     * Unset color is 0, fully transparent, so the line stays invisible until setColor; the library
     * starts with a light blue.
     */
    private int color, circleColor, fillColor, fillAlpha, highLightColor;
    private float circleRadius, lineWidth = 1f;
    private boolean drawCircleHole = true;

    public LineDataSet(List<Entry> entries, String label) {
        this.entries = entries;
        this.label = label;
    }

    public int getEntryCount() { return entries.size(); }
    public Entry getEntryForIndex(int index) { return entries.get(index); }
    public String getLabel() { return label; }
    public int getColor() { return color; }
    public float getLineWidth() { return lineWidth; }
    public YAxis.AxisDependency getAxisDependency() { return axisDependency; }

    public void setAxisDependency(YAxis.AxisDependency dependency) { axisDependency = dependency; }
    public void setColor(int color) { this.color = color; }
    /**
     * Circle, fill, highlight and hole settings are only stored; the stub chart draws none.
     */
    public void setCircleColor(int color) { circleColor = color; }
    public void setCircleRadius(float radius) { circleRadius = radius; }
    public void setLineWidth(float width) { lineWidth = width; }
    public void setFillAlpha(int alpha) { fillAlpha = alpha; }
    public void setFillColor(int color) { fillColor = color; }
    public void setHighLightColor(int color) { highLightColor = color; }
    public void setDrawCircleHole(boolean enabled) { drawCircleHole = enabled; }
}
