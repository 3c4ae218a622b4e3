/*
 * A data holder that fastjson maps to and from JSON under the short keys in its JSONField
 * annotations. Instances are filled by fastjson through the no-argument constructor and setters,
 * or built directly with the full constructor. SharedRouteDetailSaver reads its position, path and
 * takeTime when storing a shared route's photos.
 */
package com.obvarex.android.busroutes.bean;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * A photo taken during a route, exchanged in "phl"; path is a file on the phone or a name in the photo store.
 */
public class PhotoBean {

    @JSONField(name = "id")
    private long id;
    /**
     * An int sent under ort; nothing here limits its range.
     */
    @JSONField(name = "ort")
    private int orientation;
    @JSONField(name = "lat")
    private double latitude;
    @JSONField(name = "lng")
    private double longitude;
    /**
     * SharedRouteDetailSaver places this value after the route's aid and a slash when building a
     * photo address. There it is used relative to that prefix.
     */
    @JSONField(name = "pth")
    private String path;
    @JSONField(name = "tkt")
    private long takeTime;

    public PhotoBean() {
    }

    /**
     * Arguments follow field order. id and takeTime are both long and latitude and longitude both
     * double, so swapped arguments still compile.
     */
    public PhotoBean(long id, int orientation, double latitude, double longitude, String path, long takeTime) {
        this.id = id;
        this.orientation = orientation;
        this.latitude = latitude;
        this.longitude = longitude;
        this.path = path;
        this.takeTime = takeTime;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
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

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getTakeTime() {
        return takeTime;
    }

    public void setTakeTime(long takeTime) {
        this.takeTime = takeTime;
    }
}
