// Stand-in for MPAndroidChart 2.x's com.github.mikephil.charting.utils.ColorTemplate (not served by Maven Central).
package com.github.mikephil.charting.utils;

import android.graphics.Color;

public class ColorTemplate {
    public static int getHoloBlue() {
        return Color.rgb(51, 181, 229);
    }
}
