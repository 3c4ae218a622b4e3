/*
 * Holds a route record with its sgid and srid, aid, names, description, points, begin and end
 * times, duration, distance and speed figures, counts, a share time and nested marker, photo,
 * station and location lists. Fastjson maps each field to the key in its @JSONField annotation.
 * Most keys match BusRouteBean's, with "bgt" feeding beginTime here where it feeds startTime
 * there, and "ltl" and "sht" appearing only in this type. Accessors are plain pass-throughs with
 * no validation or derived values.
 */
package com.obvarex.android.busroutes.bean;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

public class SharedRouteBean {

    @JSONField(name = "sgid")
    private long sgid;
    /**
     * As in BusRouteBean, srid becomes -1 through the no-arg constructor and stays so when parsed
     * JSON has no "srid" key, while the 16-argument constructor sets it from its argument.
     */
    @JSONField(name = "srid")
    private long srid;
    @JSONField(name = "aid")
    private String aid;
    @JSONField(name = "dvn")
    private String driverName;
    @JSONField(name = "rnm")
    private String routeName;
    @JSONField(name = "rtp")
    private int routeType;
    @JSONField(name = "dsc")
    private String routeDesc;
    @JSONField(name = "pts")
    private String points;
    @JSONField(name = "bgt")
    private long beginTime;
    @JSONField(name = "edt")
    private long endTime;
    /**
     * duration, distance and the speeds are stored as given; for example beginTime 0 and endTime
     * 60000 may sit beside any duration, since nothing here derives one from the others.
     */
    @JSONField(name = "dur")
    private long duration;
    @JSONField(name = "dis")
    private float distance;
    @JSONField(name = "avg")
    private float averageSpeed;
    @JSONField(name = "max")
    private float maxSpeed;
    @JSONField(name = "ctr")
    private String country;
    /**
     * photoNumber and stationNumber are stored independently of photoList and stationList, so
     * replacing a list does not update its count.
     */
    @JSONField(name = "pto")
    private int photoNumber;
    @JSONField(name = "stn")
    private int stationNumber;
    @JSONField(name = "mkl")
    private List<MarkerBean> markerList;
    @JSONField(name = "phl")
    private List<PhotoBean> photoList;
    @JSONField(name = "stl")
    private List<StationBean> stationList;
    /**
     * locationList has no counterpart in BusRouteBean; no constructor fills it, so it is null
     * until setLocationList or a parsed "ltl" key sets it.
     */
    @JSONField(name = "ltl")
    private List<LocationBean> locationList;

    /**
     * shareTime is set only by the 16-argument constructor, its setter or a parsed "sht" key, and
     * has no counterpart in BusRouteBean.
     */
    @JSONField(name = "sht")
    private long shareTime;

    public SharedRouteBean() {
        srid = -1;
    }

    /**
     * Parameter order does not follow field order: routeDesc comes before routeType, stationNumber
     * before shareTime, and country is last; points, photoNumber and all four lists are not set,
     * so they stay null or 0.
     */
    public SharedRouteBean(long sgid, long srid, String aid, String driverName, String routeName,
                           String routeDesc, int routeType, long beginTime, long endTime, long duration,
                           float distance, float averageSpeed, float maxSpeed, int stationNumber, long shareTime,
                           String country) {
        this.sgid = sgid;
        this.srid = srid;
        this.aid = aid;
        this.driverName = driverName;
        this.routeName = routeName;
        this.routeDesc = routeDesc;
        this.routeType = routeType;
        this.beginTime = beginTime;
        this.endTime = endTime;
        this.duration = duration;
        this.distance = distance;
        this.averageSpeed = averageSpeed;
        this.maxSpeed = maxSpeed;
        this.stationNumber = stationNumber;
        this.shareTime = shareTime;
        this.country = country;
    }

    public void setSgid(long sgid){
        this.sgid = sgid;
    }

    public long getSgid(){
        return this.sgid;
    }

    public void setSrid(long srid){
        this.srid = srid;
    }

    public long getSrid(){
        return this.srid;
    }

    public void setAid(String aid){
        this.aid = aid;
    }

    public String getAid(){
        return this.aid;
    }

    public void setDriverName(String driverName){
        this.driverName = driverName;
    }

    public String getDriverName(){
        return this.driverName;
    }

    public void setRouteName(String routeName){
        this.routeName = routeName;
    }

    public String getRouteName(){
        return this.routeName;
    }

    public void setRouteType(int routeType){
        this.routeType = routeType;
    }

    public int getRouteType(){
        return this.routeType;
    }

    public void setRouteDesc(String routeDesc){
        this.routeDesc = routeDesc;
    }

    public String getRouteDesc(){
        return this.routeDesc;
    }

    public void setPoints(String points){
        this.points = points;
    }

    public String getPoints(){
        return this.points;
    }

    public void setBeginTime(long beginTime){
        this.beginTime = beginTime;
    }

    public long getBeginTime(){
        return this.beginTime;
    }

    public void setEndTime(long endTime){
        this.endTime = endTime;
    }

    public long getEndTime(){
        return this.endTime;
    }

    public void setDuration(long duration){
        this.duration = duration;
    }

    public long getDuration(){
        return this.duration;
    }

    public void setDistance(float distance){
        this.distance = distance;
    }

    public float getDistance(){
        return this.distance;
    }

    public void setAverageSpeed(float averageSpeed){
        this.averageSpeed = averageSpeed;
    }

    public float getAverageSpeed(){
        return this.averageSpeed;
    }

    public void setMaxSpeed(float maxSpeed){
        this.maxSpeed = maxSpeed;
    }

    public float getMaxSpeed(){
        return this.maxSpeed;
    }

    public void setCountry(String country){
        this.country = country;
    }

    public String getCountry(){
        return this.country;
    }

    public void setPhotoNumber(int photoNumber){
        this.photoNumber = photoNumber;
    }

    public int getPhotoNumber(){
        return this.photoNumber;
    }

    public void setStationNumber(int stationNumber){
        this.stationNumber = stationNumber;
    }

    public int getStationNumber(){
        return this.stationNumber;
    }

    public void setMarkerList(List<MarkerBean> markerList){
        this.markerList = markerList;
    }

    public List<MarkerBean> getMarkerList(){
        return this.markerList;
    }

    public void setPhotoList(List<PhotoBean> photoList){
        this.photoList = photoList;
    }

    public List<PhotoBean> getPhotoList(){
        return this.photoList;
    }

    public void setStationList(List<StationBean> stationList){
        this.stationList = stationList;
    }

    public List<StationBean> getStationList(){
        return this.stationList;
    }

    public void setShareTime(long shareTime){
        this.shareTime = shareTime;
    }

    public long getShareTime(){
        return this.shareTime;
    }

    /**
     * Stores the passed list reference and getLocationList returns it unchanged, so edits through
     * a held reference show in this bean; the other list accessors behave the same.
     */
    public void setLocationList(List<LocationBean> locationList){
        this.locationList = locationList;
    }

    public List<LocationBean> getLocationList(){
        return this.locationList;
    }

}
