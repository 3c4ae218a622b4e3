/*
 * Collects trip statistics from a stream of GPS fixes passed one at a time to processLocation.
 * Every fix first updates the open segment's timing. An invalid fix closes the segment, while a
 * valid fix feeds the altitude, grade and speed moving averages and adds distance and moving time.
 * The segment is merged into totalStatistics only when a segment closes on a fix whose latitude is
 * exactly 100.0. Both Location anchors and all four filters persist between calls and are reset
 * together whenever a segment closes.
 */
package com.obvarex.android.busroutes.stats;

import android.location.Location;
import android.util.Log;

import com.obvarex.android.busroutes.util.LocationFilter;

public class TripStatsTracker {
    private static final String TAG = "e";
    public final MovingAverage altitudeFilter = new MovingAverage(25);
    private final MovingAverage distanceFilter = new MovingAverage(25);
    private final MovingAverage gradeFilter = new MovingAverage(5);
    public final MovingAverage speedFilter = new MovingAverage(25);
    private final TripStatistics totalStatistics;
    private TripStatistics segmentStatistics;
    /**
     * lastLocation follows every accepted valid fix, while lastValidLocation moves only when
     * distance is credited, so short hops add up from a fixed anchor until they reach the
     * interval.
     */
    private Location lastLocation;
    private Location lastValidLocation;

    public TripStatsTracker(long startTime) {
        totalStatistics = createStatistics(startTime);
        segmentStatistics = createStatistics(startTime);
    }

    /**
     * Works on a copy so the open segment is shown without being folded into totalStatistics
     * twice.
     */
    public final TripStatistics getStatistics() {
        TripStatistics statistics = new TripStatistics(totalStatistics);
        statistics.merge(segmentStatistics);
        return statistics;
    }

    public final void processLocation(Location location, int recordingDistanceInterval) {
        updateTime(location.getTime());

        // Any invalid fix starts a fresh segment timed at that fix; without the latitude 100.0
        // case, whatever the old segment gathered is dropped rather than merged.
        if (!LocationFilter.isValidLocation(location)) {
            if (location.getLatitude() == 100.0D) {
                // Credits the leftover hop that was too short to count, measured from the last
                // credited anchor to the latest fix.
                if (lastLocation != null && lastValidLocation != null &&
                        lastLocation != lastValidLocation)
                    segmentStatistics.addTotalDistance(lastValidLocation.distanceTo(lastLocation));

                totalStatistics.merge(segmentStatistics);
            }

            segmentStatistics = createStatistics(location.getTime());

            lastLocation = null;
            lastValidLocation = null;

            altitudeFilter.reset();
            distanceFilter.reset();
            gradeFilter.reset();
            speedFilter.reset();
            return;
        }

        segmentStatistics.updateLatitude(location.getLatitude());
        segmentStatistics.updateLongitude(location.getLongitude());

        // Altitude is filtered before the first-fix check, so even the seeding fix enters the
        // altitude average.
        double altitudeGain =
                (location.hasAltitude()) ? updateAltitude(location.getAltitude()) : 0.0D;

        // The first valid fix of a segment only seeds both anchors; no distance or time can be
        // measured yet.
        if (lastLocation == null || lastValidLocation == null) {
            lastLocation = location;
            lastValidLocation = location;
            return;
        }

        double distance = lastValidLocation.distanceTo(location);

        // Example: with an interval of 10 and a fix 6 from the anchor without speed, the fix is
        // skipped but lastLocation advances, so the next fix is still measured from the old
        // anchor.
        if (distance < recordingDistanceInterval &&
                (!location.hasSpeed() || location.getSpeed() < 0.224D)) {
            speedFilter.reset();
            lastLocation = location;

            return;
        }

        // Time is taken from lastLocation, not the anchor; an out-of-order fix only advances
        // lastLocation.
        long timeDifference = location.getTime() - lastLocation.getTime();

        if (timeDifference < 0L) {
            lastLocation = location;
            return;
        }

        segmentStatistics.addTotalDistance(distance);
        segmentStatistics.addMovingTime(timeDifference);

        // Grade uses the hop from lastLocation, while total distance uses the span from the
        // anchor.
        updateGrade(lastLocation.distanceTo(location), altitudeGain);

        if (location.hasSpeed() && lastLocation.hasSpeed())
            updateSpeed(location.getTime(), location.getSpeed(), lastLocation.getTime(),
                    lastLocation.getSpeed());

        lastValidLocation = location;
        lastLocation = location;
    }

    private void updateTime(long currentTime) {
        segmentStatistics.stopTime = currentTime;
        segmentStatistics.totalTime = currentTime - segmentStatistics.startTime;
    }

    /**
     * A reading below 0.224 counts as standing still and clears the average; maxSpeed tracks the
     * smoothed average, never a raw reading.
     */
    private void updateSpeed(long currentTime, double speed, long lastRecordedTime,
                             double lastRecordedSpeed) {
        if (speed < 0.224D) {
            speedFilter.reset();
        } else if (isValidSpeed(currentTime, speed, lastRecordedTime, lastRecordedSpeed)) {
            speedFilter.addValue(speed);
            if (speedFilter.getAverage() > segmentStatistics.getMaxSpeed())
                segmentStatistics.maxSpeed = speedFilter.getAverage();
        } else {
            Log.d(TAG, "Invalid speed. speed: " + speed + " lastLocationSpeed: " + lastRecordedSpeed);
        }
    }

    /**
     * Returns the change in smoothed altitude. Example: the average moves from 100 to 102, so 2 is
     * added as gain and returned; a drop is returned but never added.
     */
    private double updateAltitude(double altitude) {
        double previous = altitudeFilter.getAverage();
        altitudeFilter.addValue(altitude);
        altitude = altitudeFilter.getAverage();
        segmentStatistics.updateElevation(altitude);
        altitude -= previous;

        if (altitude > 0.0D)
            segmentStatistics.addElevationGain(altitude);
        return altitude;
    }

    /**
     * Distances are smoothed too; while their average is under 5 no grade is recorded. Example:
     * altitude change 1 over an average of 20 adds 0.05.
     */
    private void updateGrade(double distance, double altitudeChange) {
        distanceFilter.addValue(distance);
        distance = distanceFilter.getAverage();
        if (distance < 5.0D) {
            return;
        }
        gradeFilter.addValue(altitudeChange / distance);
        segmentStatistics.updateGrade(gradeFilter.getAverage());
    }

    private static TripStatistics createStatistics(long currentTime) {
        TripStatistics statistics = new TripStatistics();

        statistics.startTime = currentTime;
        statistics.stopTime = currentTime;

        return statistics;
    }

    /**
     * Location times are in milliseconds, so the limit is 0.02 per ms: fixes 1000 ms apart may
     * differ by at most 20. Once the filter is full, the reading must also stay under ten times
     * the average and within that same limit of it.
     */
    private boolean isValidSpeed(long currentTime, double speed, long lastRecordedTime,
                                 double lastRecordedSpeed) {
        if (speed == 0.0D) {
            return false;
        }
        if (Math.abs(speed - 128.0D) < 1.0D) {
            return false;
        }

        double acceleration = Math.abs(lastRecordedSpeed - speed);
        double timeD = (currentTime - lastRecordedTime);
        double speedChangeRate = 0.02D;

        if (acceleration > speedChangeRate * timeD) {
            return false;
        }
        if (speedFilter.isFull) {
            // Smooth out spurious speed readings
            double averageSpeed = speedFilter.getAverage();
            double diff = Math.abs(averageSpeed - speed);
            return (speed < averageSpeed * 10.0D && diff < speedChangeRate * timeD);
        }
        return true;
    }
}
