package com.obvarex.android.busroutes;

/**
 * Holds a default width and height.
 */
public final class Dimensions {
    /**
     * A plain mutable holder. The fields start at 120 wide and 200 high, and no unit is attached
     * here.
     */
    public int width = 120;
    public int height = 200;
}
