/*
 * Holds one review text with its author's aid and name, its creation time and an srid, as a
 * fastjson bean.
 */
package com.obvarex.android.busroutes.bean;

import com.alibaba.fastjson.annotation.JSONField;

public class ReviewBean {

    /**
     * The field srid is keyed "sid" here, as in StarsReviewsBean, not "srid" as in BusRouteBean
     * and SharedRouteBean, so JSON from those types does not fill this field.
     */
    @JSONField(name = "sid")
    private long srid;
    @JSONField(name = "mkt")
    private long makeTime;
    @JSONField(name = "aid")
    private String aid;
    @JSONField(name = "mnm")
    private String myName;
    @JSONField(name = "rvw")
    private String review;

    public ReviewBean() {
    }

    /**
     * Parameters come as srid, aid, myName, review, makeTime, which differs from the field order.
     */
    public ReviewBean(long srid, String aid, String myName, String review, long makeTime) {
        this.srid = srid;
        this.review = review;
        this.myName = myName;
        this.aid = aid;
        this.makeTime = makeTime;
    }

    public void setSrid(long srid){
        this.srid = srid;
    }

    public long getSrid(){
        return this.srid;
    }

    public void setReview(String review){
        this.review = review;
    }

    public String getReview(){
        return this.review;
    }

    public void setMyName(String myName){
        this.myName = myName;
    }

    public String getMyName(){
        return this.myName;
    }

    public void setAid(String aid){
        this.aid = aid;
    }

    public String getAid(){
        return this.aid;
    }

    public void setMakeTime(long makeTime){
        this.makeTime = makeTime;
    }

    public long getMakeTime(){
        return this.makeTime;
    }

}
