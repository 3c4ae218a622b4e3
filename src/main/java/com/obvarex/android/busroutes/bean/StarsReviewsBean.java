/*
 * Holds three int counts, stars, reviews and shares, for one srid, mapped by fastjson to short
 * keys.
 */
package com.obvarex.android.busroutes.bean;

import com.alibaba.fastjson.annotation.JSONField;

public class StarsReviewsBean {

    @JSONField(name = "sid")
    private long srid;
    @JSONField(name = "str")
    private int stars;
    /**
     * The key "rvw" is the same one ReviewBean uses for its review text, but here it carries an
     * int count, so the two types' JSON is not interchangeable for this key.
     */
    @JSONField(name = "rvw")
    private int reviews;
    @JSONField(name = "shr")
    private int shares;

    public StarsReviewsBean() {

    }

    public StarsReviewsBean(long srid, int stars, int reviews, int shares) {
        this.srid = srid;
        this.stars = stars;
        this.reviews = reviews;
        this.shares = shares;
    }

    public void setSrid(long srid){
        this.srid = srid;
    }

    public long getSrid(){
        return this.srid;
    }

    public void setStars(int stars){
        this.stars = stars;
    }

    public int getStars(){
        return this.stars;
    }

    public void setReviews(int reviews){
        this.reviews = reviews;
    }

    public int getReviews(){
        return this.reviews;
    }

    public void setShares(int shares){
        this.shares = shares;
    }

    public int getShares(){
        return this.shares;
    }

}
