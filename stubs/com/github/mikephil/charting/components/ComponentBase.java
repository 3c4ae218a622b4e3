// Stand-in for MPAndroidChart 2.x's com.github.mikephil.charting.components.ComponentBase: text look of a chart part.
package com.github.mikephil.charting.components;

import android.graphics.Color;
import android.graphics.Typeface;

public abstract class ComponentBase {
    protected Typeface typeface;
    protected float textSize = 10f;
    protected int textColor = Color.BLACK;

    /**
     * Stored only: the stub chart draws text in the default typeface.
     */
    public void setTypeface(Typeface tf) { typeface = tf; }
    public void setTextSize(float size) { textSize = size; }
    public void setTextColor(int color) { textColor = color; }
    public float getTextSize() { return textSize; }
    public int getTextColor() { return textColor; }
}
