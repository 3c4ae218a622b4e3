/*
 * Holds one route record as a mutable bean: identifiers, names and description, start and end
 * times with duration, distance and speed figures, counts, and nested lists of MarkerBean,
 * StationBean and PhotoBean. Each field carries a fastjson @JSONField, so JSON text uses the short
 * key in the annotation rather than the Java field name. The getters and setters are plain
 * pass-throughs with no checks or derived values. Many keys, such as "rnm", "pts", "bgt" and
 * "mkl", are the same ones SharedRouteBean uses, so those fields line up between the two types'
 * JSON.
 */
package com.obvarex.android.busroutes.bean;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

public class BusRouteBean {

    @JSONField(name = "rid")
    private long rid;
    /**
     * srid starts at -1 only through the no-arg constructor; the 14-argument constructor leaves it
     * at Java's default 0, and the 15-argument one takes it from the caller.
     */
    @JSONField(name = "srid")
    private long srid;
    @JSONField(name = "aid")
    private String aid;
    /**
     * The JSON key is "mnm" while the field is myName, so renaming the field keeps the wire
     * format, but editing an annotation's name changes which key is written and read.
     */
    @JSONField(name = "mnm")
    private String myName;
    @JSONField(name = "rnm")
    private String routeName;
    @JSONField(name = "rtp")
    private int routeType;
    @JSONField(name = "dsc")
    private String routeDesc;
    @JSONField(name = "dvn")
    private String driverName;
    @JSONField(name = "lsn")
    private String licenseNo;
    @JSONField(name = "pts")
    private String points;
    @JSONField(name = "bgt")
    private long startTime;
    @JSONField(name = "edt")
    private long endTime;
    /**
     * duration is stored as given and is not computed from startTime and endTime here, so nothing
     * keeps the three consistent; for example startTime 1000 and endTime 5000 can sit beside any
     * duration.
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
    @JSONField(name = "upn")
    private int up;
    @JSONField(name = "dwn")
    private int down;
    /**
     * stationNumber and photoNumber are separate counts, not the sizes of stationList and
     * photoList, so setting a list leaves these counts unchanged.
     */
    @JSONField(name = "stn")
    private int stationNumber;
    @JSONField(name = "pto")
    private int photoNumber;
    @JSONField(name = "mkl")
    private List<MarkerBean> markerList;
    @JSONField(name = "stl")
    private List<StationBean> stationList;
    @JSONField(name = "phl")
    private List<PhotoBean> photoList;
    /**
     * selected uses the same "slt" key as MarkerBean.selected; no constructor sets it, so it
     * starts false.
     */
    @JSONField(name = "slt")
    private boolean selected;

    /**
     * When fastjson builds an instance through this no-arg constructor, srid stays -1 unless the
     * JSON has a "srid" key, so a record parsed without that key reports -1.
     */
    public BusRouteBean() {
        srid = -1;
    }

    /**
     * Fills the core route figures only; aid, myName, driverName, licenseNo, points, country and
     * the three lists stay null, selected stays false, and srid stays 0 rather than -1.
     */
    public BusRouteBean(long rid, String routeName, String routeDesc, int routeType, long startTime,
                        long endTime, long duration, float distance, float averageSpeed, float maxSpeed,
                        int up, int down, int stationNumber, int photoNumber) {
        this.rid = rid;
        this.routeName = routeName;
        this.routeDesc = routeDesc;
        this.routeType = routeType;
        this.startTime = startTime;
        this.endTime = endTime;
        this.duration = duration;
        this.distance = distance;
        this.averageSpeed = averageSpeed;
        this.maxSpeed = maxSpeed;
        this.up = up;
        this.down = down;
        this.stationNumber = stationNumber;
        this.photoNumber = photoNumber;
    }

    /**
     * Same as the 14-argument constructor with srid appended as the last parameter, so the caller
     * chooses the srid value, including -1.
     */
    public BusRouteBean(long rid, String routeName, String routeDesc, int routeType, long startTime,
                        long endTime, long duration, float distance, float averageSpeed, float maxSpeed,
                        int up, int down, int stationNumber, int photoNumber, long srid) {
        this.rid = rid;
        this.routeName = routeName;
        this.routeDesc = routeDesc;
        this.routeType = routeType;
        this.startTime = startTime;
        this.endTime = endTime;
        this.duration = duration;
        this.distance = distance;
        this.averageSpeed = averageSpeed;
        this.maxSpeed = maxSpeed;
        this.up = up;
        this.down = down;
        this.stationNumber = stationNumber;
        this.photoNumber = photoNumber;
        this.srid = srid;
    }

    public void setRid(long rid){
        this.rid = rid;
    }

    public long getRid(){
        return this.rid;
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

    public void setMyName(String myName){
        this.myName = myName;
    }

    public String getMyName(){
        return this.myName;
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

    public void setDriverName(String driverName){
        this.driverName = driverName;
    }

    public String getDriverName(){
        return this.driverName;
    }

    public void setLicenseNo(String licenseNo){
        this.licenseNo = licenseNo;
    }

    public String getLicenseNo(){
        return this.licenseNo;
    }

    public void setPoints(String points){
        this.points = points;
    }

    public String getPoints(){
        return this.points;
    }

    public void setStartTime(long startTime){
        this.startTime = startTime;
    }

    public long getStartTime(){
        return this.startTime;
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

    public void setUp(int up){
        this.up = up;
    }

    public int getUp(){
        return this.up;
    }

    public void setDown(int down){
        this.down = down;
    }

    public int getDown(){
        return this.down;
    }

    public void setStationNumber(int stationNumber){
        this.stationNumber = stationNumber;
    }

    public int getStationNumber(){
        return this.stationNumber;
    }

    public void setPhotoNumber(int photoNumber){
        this.photoNumber = photoNumber;
    }

    public int getPhotoNumber(){
        return this.photoNumber;
    }

    /**
     * The setter stores the list reference as passed and getMarkerList returns that same
     * reference, so changes made through either side show in this bean; the station and photo list
     * accessors below work the same way.
     */
    public void setMarkerList(List<MarkerBean> markerList){
        this.markerList = markerList;
    }

    public List<MarkerBean> getMarkerList(){
        return this.markerList;
    }

    public void setStationList(List<StationBean> stationList){
        this.stationList = stationList;
    }

    public List<StationBean> getStationList(){
        return this.stationList;
    }

    public void setPhotoList(List<PhotoBean> photoList){
        this.photoList = photoList;
    }

    public List<PhotoBean> getPhotoList(){
        return this.photoList;
    }

    public void setSelected(boolean selected){
        this.selected = selected;
    }

    public boolean getSelected(){
        return this.selected;
    }
}
