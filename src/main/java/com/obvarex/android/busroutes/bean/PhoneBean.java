/*
 * Describes a device with a location type, device and maker strings and an int version code, and
 * is nested in MemberBean under the "pbn" key.
 */
package com.obvarex.android.busroutes.bean;

import com.alibaba.fastjson.annotation.JSONField;

public class PhoneBean {


    @JSONField(name = "ltp")
    private String locationType;
    @JSONField(name = "dvc")
    private String device;
    @JSONField(name = "mkr")
    private String maker;
    @JSONField(name = "vcd")
    private int versionCode;

    public PhoneBean() {

    }

    /**
     * Sets all four fields; the no-arg constructor leaves the strings null and versionCode 0,
     * which is also what a parsed object holds for keys missing from its JSON.
     */
    public PhoneBean(String locationType, String device, String maker, int versionCode) {
        this.locationType = locationType;
        this.device = device;
        this.maker = maker;
        this.versionCode = versionCode;
    }

    public void setLocationType(String locationType){
        this.locationType = locationType;
    }

    public String getLocationType(){
        return this.locationType;
    }

    public void setDevice(String device){
        this.device = device;
    }

    public String getDevice(){
        return this.device;
    }

    public void setMaker(String maker){
        this.maker = maker;
    }

    public String getMaker(){
        return this.maker;
    }

    public void setVersionCode(int versionCode){
        this.versionCode = versionCode;
    }

    public int getVersionCode(){
        return this.versionCode;
    }
}
