// Stand-in for Google Play services' com.google.android.gms.location.LocationRequest: how often and how precisely to get location fixes.
package com.google.android.gms.location;

public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;
    public static final int PRIORITY_LOW_POWER = 104;
    public static final int PRIORITY_NO_POWER = 105;

    private int priority = PRIORITY_BALANCED_POWER_ACCURACY;
    private long interval = 3600000L, fastestInterval = 600000L;
    private boolean fastestIntervalSet;
    private float smallestDisplacement;

    public LocationRequest() {
    }

    public static LocationRequest create() {
        return new LocationRequest();
    }

    /** Unless setFastestInterval was called, the fastest interval follows as a sixth of this, like the real one. */
    public LocationRequest setInterval(long millis) {
        // Negative intervals are kept here; Play services throws IllegalArgumentException for
        // them.
        interval = millis;
        if (!fastestIntervalSet) fastestInterval = millis / 6;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        fastestInterval = millis;
        fastestIntervalSet = true;
        return this;
    }

    public LocationRequest setPriority(int priority) { this.priority = priority; return this; }
    public LocationRequest setSmallestDisplacement(float meters) { smallestDisplacement = meters; return this; }

    public long getInterval() { return interval; }
    public long getFastestInterval() { return fastestInterval; }
    public int getPriority() { return priority; }
    public float getSmallestDisplacement() { return smallestDisplacement; }
}
