/*
 * Keeps the last n values in a ring buffer together with their running sum, so both adding and
 * averaging take constant time.
 */
package com.obvarex.android.busroutes.stats;

/**
 * The average of the last n values added.
 */
public class MovingAverage {
    private final double[] values;
    private int index;
    private int count;
    private double sum;
    public boolean isFull;

    public MovingAverage(int n) {
        values = new double[n];
    }

    public void addValue(double value) {
        // The slot about to be overwritten holds the value from n additions ago, or 0 before the
        // buffer fills. Subtracting it keeps sum equal to the buffered values.
        sum += value - values[index];
        values[index] = value;
        index = (index + 1) % values.length;
        if (count < values.length) count++;
        isFull = count == values.length;
    }

    public double getAverage() {
        return count == 0 ? 0.0D : sum / count;
    }

    public void reset() {
        java.util.Arrays.fill(values, 0.0D);
        index = count = 0;
        sum = 0.0D;
        isFull = false;
    }
}
