// Stand-in for MPAndroidChart 2.x's com.github.mikephil.charting.highlight.Highlight: the selected entry's place.
package com.github.mikephil.charting.highlight;

public class Highlight {
    private final int xIndex, dataSetIndex;

    public Highlight(int xIndex, int dataSetIndex) {
        this.xIndex = xIndex;
        this.dataSetIndex = dataSetIndex;
    }
}
