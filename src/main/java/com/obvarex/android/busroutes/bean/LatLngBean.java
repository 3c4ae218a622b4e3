/*
 * Holds one latitude and longitude pair that fastjson maps to and from JSON under the keys lat and
 * lng.
 */
package com.obvarex.android.busroutes.bean;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * A point of a route; its keys match LocationBean's, so it reads a route's "pts".
 */
public class LatLngBean {

    @JSONField(name = "lat")
    private double latitude;
    @JSONField(name = "lng")
    private double longitude;

    /**
     * fastjson builds instances through this no-argument constructor and the setters, as when
     * SharedRouteDetailSaver parses a route's points.
     */
    public LatLngBean() {
    }

    public LatLngBean(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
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
}
