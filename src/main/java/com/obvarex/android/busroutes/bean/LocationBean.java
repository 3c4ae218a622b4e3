/*
 * A data holder that fastjson maps to and from JSON. Each field travels under the short key in its
 * JSONField annotation, so those keys are what goes over the wire. fastjson fills an instance
 * through the no-argument constructor and the setters, while the full constructor builds one from
 * known values.
 */
package com.obvarex.android.busroutes.bean;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * One GPS fix of a route, exchanged with the server in "ltl", "pts" and live positions.
 */
public class LocationBean {

    /**
     * The key names are the stored and sent format. Renaming one stops reading data written under
     * the old key, and lat and lng must stay as they are so LatLngBean can read the same objects.
     */
    @JSONField(name = "lat")
    private double latitude;
    @JSONField(name = "lng")
    private double longitude;
    @JSONField(name = "alt")
    private double altitude;
    @JSONField(name = "spd")
    private float speed;
    @JSONField(name = "brg")
    private float bearing;
    @JSONField(name = "acc")
    private float accuracy;
    @JSONField(name = "tm")
    private long locationTime;

    /**
     * A field missing from the JSON keeps its Java default of zero.
     */
    public LocationBean() {
    }

    /**
     * Arguments follow field order. The three doubles and the three floats can each be swapped
     * without a compile error, so callers must keep this order.
     */
    public LocationBean(double latitude, double longitude, double altitude, float speed, float bearing, float accuracy, long locationTime) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.speed = speed;
        this.bearing = bearing;
        this.accuracy = accuracy;
        this.locationTime = locationTime;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getAltitude() {
        return altitude;
    }

    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public float getBearing() {
        return bearing;
    }

    public void setBearing(float bearing) {
        this.bearing = bearing;
    }

    public float getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(float accuracy) {
        this.accuracy = accuracy;
    }

    public long getLocationTime() {
        return locationTime;
    }

    public void setLocationTime(long locationTime) {
        this.locationTime = locationTime;
    }
}
