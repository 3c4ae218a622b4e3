// Stand-in for MPAndroidChart 2.x's com.github.mikephil.charting.components.YAxis: a value axis on the left or right.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
    public enum AxisDependency { LEFT, RIGHT }

    private float axisMaxValue = Float.NaN, axisMinValue = Float.NaN;
    private boolean drawZeroLine = true;

    public void setAxisMaxValue(float max) { axisMaxValue = max; }
    public void setAxisMinValue(float min) { axisMinValue = min; }
    public float getAxisMaxValue() { return axisMaxValue; }
    public float getAxisMinValue() { return axisMinValue; }
    /**
     * Stored only; the stub chart draws no zero line.
     */
    public void setDrawZeroLine(boolean enabled) { drawZeroLine = enabled; }
}
