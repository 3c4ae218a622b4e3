// Stand-in for MPAndroidChart 2.x's com.github.mikephil.charting.components.AxisBase: grid and axis line switches.
package com.github.mikephil.charting.components;

public abstract class AxisBase extends ComponentBase {
    protected boolean drawGridLines = true, drawAxisLine = true;

    /**
     * Stored only; the stub chart draws neither.
     */
    public void setDrawGridLines(boolean enabled) { drawGridLines = enabled; }
    public void setDrawAxisLine(boolean enabled) { drawAxisLine = enabled; }
}
