/*
 * Holds one marker: an id, latitude and longitude as doubles, a title, an int color, a creation
 * time and a selection flag, serialized by fastjson under the short keys in its @JSONField
 * annotations.
 */
package com.obvarex.android.busroutes.bean;

import com.alibaba.fastjson.annotation.JSONField;

public class MarkerBean {

    @JSONField(name = "mid")
    private long mid;
    @JSONField(name = "lat")
    private double latitude;
    @JSONField(name = "lng")
    private double longitude;
    @JSONField(name = "ttl")
    private String title;
    /**
     * color is kept as a plain int and passed through unchanged; nothing here checks its range.
     */
    @JSONField(name = "clr")
    private int color;
    @JSONField(name = "mkt")
    private long makeTime;
    @JSONField(name = "slt")
    private boolean selected;

    /**
     * Both constructors set selected to false and this one sets mid to 0, which are also Java's
     * defaults, so a new marker starts unselected with mid 0 until a setter or a parsed "slt" or
     * "mid" key changes it.
     */
    public MarkerBean() {
        mid = 0;
        selected = false;
    }

    public MarkerBean(long mid, double latitude, double longitude, String title, int color, long makeTime) {
        this.mid = mid;
        this.latitude = latitude;
        this.longitude = longitude;
        this.title = title;
        this.color = color;
        this.makeTime = makeTime;
        this.selected = false;
    }

    public void setMid(long mid){
        this.mid = mid;
    }

    public long getMid(){
        return this.mid;
    }

    public void setLatitude(double latitude){
        this.latitude = latitude;
    }

    public double getLatitude(){
        return this.latitude;
    }

    public void setLongitude(double longitude){
        this.longitude = longitude;
    }

    public double getLongitude(){
        return this.longitude;
    }

    public void setTitle(String title){
        this.title = title;
    }

    public String getTitle(){
        return this.title;
    }

    public void setColor(int color){
        this.color = color;
    }

    public int getColor(){
        return this.color;
    }

    public void setMakeTime(long makeTime){
        this.makeTime = makeTime;
    }

    public long getMakeTime(){
        return this.makeTime;
    }

    public void setSelected(boolean selected){
        this.selected = selected;
    }

    public boolean getSelected(){
        return this.selected;
    }
}
