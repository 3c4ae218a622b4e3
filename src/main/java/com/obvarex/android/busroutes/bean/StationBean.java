/*
 * A data holder that fastjson maps to and from JSON under the short keys in its JSONField
 * annotations. Besides position and altitude it carries two passenger counts, a text description
 * and makeTime. It has a no-argument constructor and setters for parsing, and a full constructor
 * for building one directly.
 */
package com.obvarex.android.busroutes.bean;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * A bus station of a route with the passengers in and out there, exchanged in "stl".
 */
public class StationBean {

    @JSONField(name = "lat")
    private double latitude;
    @JSONField(name = "lng")
    private double longitude;
    @JSONField(name = "alt")
    private double altitude;
    /**
     * up and down are plain int counts sent under up and dn; nothing here keeps them non-negative.
     */
    @JSONField(name = "up")
    private int up;
    @JSONField(name = "dn")
    private int down;
    /**
     * A station parsed without dsc keeps null here, not an empty string.
     */
    @JSONField(name = "dsc")
    private String description;
    @JSONField(name = "mkt")
    private long makeTime;

    public StationBean() {
    }

    /**
     * Arguments follow field order. The three doubles and the two int counts can each be swapped
     * without a compile error, so callers must keep this order.
     */
    public StationBean(double latitude, double longitude, double altitude, int up, int down, String description, long makeTime) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.up = up;
        this.down = down;
        this.description = description;
        this.makeTime = makeTime;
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

    public int getUp() {
        return up;
    }

    public void setUp(int up) {
        this.up = up;
    }

    public int getDown() {
        return down;
    }

    public void setDown(int down) {
        this.down = down;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public long getMakeTime() {
        return makeTime;
    }

    public void setMakeTime(long makeTime) {
        this.makeTime = makeTime;
    }
}
