// Stand-in for MPAndroidChart 2.x's com.github.mikephil.charting.components.XAxis: where the x labels go and how many are skipped.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {
    public enum XAxisPosition { TOP, BOTTOM, BOTH_SIDED, TOP_INSIDE, BOTTOM_INSIDE }

    private XAxisPosition position = XAxisPosition.TOP;
    private int spaceBetweenLabels = 4;

    /**
     * Stored only; the stub chart draws no x labels.
     */
    public void setPosition(XAxisPosition pos) { position = pos; }
    public void setSpaceBetweenLabels(int characters) { spaceBetweenLabels = characters; }
}
