/*
 * Accumulates totals and value ranges for a span of a trip. Per-point data goes through the add
 * and update methods, and segments combine through merge.
 */
package com.obvarex.android.busroutes.stats;

/**
 * The statistics of a trip or of one of its segments, as TripStatsTracker produces them. Times are in
 * ms, distances in m, speeds in m/s.
 */
public class TripStatistics {
    public long startTime, stopTime, totalTime, movingTime;
    public double totalDistance, maxSpeed, elevationGain;
    /**
     * Ranges stay empty until an update call, and Range.update ignores NaN values.
     */
    private final ChartView.Range latitude = new ChartView.Range();
    private final ChartView.Range longitude = new ChartView.Range();
    private final ChartView.Range elevation = new ChartView.Range();
    private final ChartView.Range grade = new ChartView.Range();

    public TripStatistics() {
    }

    /**
     * startTime and stopTime are copied before merging because this object's are still 0.
     * Otherwise merge's min would keep 0 as the start.
     */
    public TripStatistics(TripStatistics other) {
        startTime = other.startTime;
        stopTime = other.stopTime;
        merge(other);
    }

    /** Adds a later segment: times and distances add up, the ranges and the top speed widen. */
    public void merge(TripStatistics other) {
        // A default-built object has startTime 0, so merging into it without setting startTime
        // first leaves the start at 0.
        startTime = Math.min(startTime, other.startTime);
        stopTime = Math.max(stopTime, other.stopTime);
        totalTime += other.totalTime;
        movingTime += other.movingTime;
        totalDistance += other.totalDistance;
        elevationGain += other.elevationGain;
        maxSpeed = Math.max(maxSpeed, other.maxSpeed);
        latitude.merge(other.latitude);
        longitude.merge(other.longitude);
        elevation.merge(other.elevation);
        grade.merge(other.grade);
    }

    public void addTotalDistance(double distance) {
        totalDistance += distance;
    }

    public void addMovingTime(long time) {
        movingTime += time;
    }

    public void addElevationGain(double gain) {
        elevationGain += gain;
    }

    public void updateLatitude(double value) {
        latitude.update(value);
    }

    public void updateLongitude(double value) {
        longitude.update(value);
    }

    public void updateElevation(double value) {
        elevation.update(value);
    }

    public void updateGrade(double value) {
        grade.update(value);
    }

    public double getMaxSpeed() {
        return maxSpeed;
    }
}
