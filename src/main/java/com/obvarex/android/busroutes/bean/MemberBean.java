/*
 * Holds one member's aid, display name, phone number, creation time and deadline, plus a nested
 * PhoneBean that fastjson writes as a JSON object under "pbn".
 */
package com.obvarex.android.busroutes.bean;

import com.alibaba.fastjson.annotation.JSONField;

public class MemberBean {


    @JSONField(name = "aid")
    private String aid;
    @JSONField(name = "pbn")
    private PhoneBean phoneBean;
    @JSONField(name = "mnm")
    private String myName;
    @JSONField(name = "phn")
    private String phoneNo;
    @JSONField(name = "mkt")
    private long makeTime;
    /**
     * deadline is a plain long with no check against makeTime.
     */
    @JSONField(name = "dln")
    private long deadline;

    public MemberBean() {

    }

    /**
     * Sets only aid, myName and phoneNo; phoneBean stays null and makeTime and deadline stay 0, so
     * readers of getPhoneBean must allow for null on members built this way.
     */
    public MemberBean(String aid, String myName, String phoneNo) {
        this.aid = aid;
        this.myName = myName;
        this.phoneNo = phoneNo;
    }

    public void setAid(String aid){
        this.aid = aid;
    }

    public String getAid(){
        return this.aid;
    }

    public void setPhoneBean(PhoneBean phoneBean){
        this.phoneBean = phoneBean;
    }

    public PhoneBean getPhoneBean(){
        return this.phoneBean;
    }

    public void setMyName(String myName){
        this.myName = myName;
    }

    public String getMyName(){
        return this.myName;
    }

    public void setPhoneNo(String phoneNo){
        this.phoneNo = phoneNo;
    }

    public String getPhoneNo(){
        return this.phoneNo;
    }

    public void setMakeTime(long makeTime){
        this.makeTime = makeTime;
    }

    public long getMakeTime(){
        return this.makeTime;
    }

    public void setDeadline(long deadline){
        this.deadline = deadline;
    }

    public long getDeadline(){
        return this.deadline;
    }
}
