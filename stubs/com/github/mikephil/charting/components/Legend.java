// Stand-in for MPAndroidChart 2.x's com.github.mikephil.charting.components.Legend: the data set labels.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
    public enum LegendForm { SQUARE, CIRCLE, LINE }
    public enum LegendPosition { RIGHT_OF_CHART, BELOW_CHART_LEFT, BELOW_CHART_RIGHT, BELOW_CHART_CENTER }

    private LegendForm form = LegendForm.SQUARE;
    private LegendPosition position = LegendPosition.BELOW_CHART_LEFT;

    /**
     * Ignored: the stub chart always draws circles below, left-aligned.
     */
    public void setForm(LegendForm form) { this.form = form; }
    public void setPosition(LegendPosition position) { this.position = position; }
}
