/*
 * Holds a group's name, number, password, owner name and aid, creation time, sgid and member list
 * as a mutable fastjson bean whose @JSONField annotations set the short JSON keys. Three
 * convenience constructors fill different subsets of fields. None of them sets listMember, so it
 * stays null until setListMember or parsed JSON supplies it.
 */
package com.obvarex.android.busroutes.bean;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.ArrayList;

public class GroupBean {

    @JSONField(name = "gnm")
    private String groupName;
    @JSONField(name = "gno")
    private String groupNo;
    @JSONField(name = "pwd")
    private String password;
    @JSONField(name = "mnm")
    private String myName;
    @JSONField(name = "aid")
    private String aid;
    @JSONField(name = "mkt")
    private long makeTime;
    @JSONField(name = "sgid")
    private long sgid;
    /**
     * Typed as ArrayList rather than List, so the setter accepts only an ArrayList; the getter
     * hands back the stored reference, so callers adding members change this group directly.
     */
    @JSONField(name = "lmb")
    private ArrayList<MemberBean> listMember;

    public GroupBean() {
    }

    public GroupBean(String groupName, String groupNo, String password) {
        this.groupName = groupName;
        this.groupNo = groupNo;
        this.password = password;
    }

    /**
     * The only constructor that sets sgid; the six-argument one below takes the same leading
     * parameters and leaves sgid at 0, and the three-argument one also leaves myName and aid null
     * and makeTime 0.
     */
    public GroupBean(String groupName, String groupNo, String password, String myName, String aid, long makeTime, long sgid) {
        this.groupName = groupName;
        this.groupNo = groupNo;
        this.password = password;
        this.myName = myName;
        this.aid = aid;
        this.makeTime = makeTime;
        this.sgid = sgid;
    }

    public GroupBean(String groupName, String groupNo, String password, String myName, String aid, long makeTime) {
        this.groupName = groupName;
        this.groupNo = groupNo;
        this.password = password;
        this.myName = myName;
        this.aid = aid;
        this.makeTime = makeTime;
    }

    public void setGroupName(String groupName){
        this.groupName = groupName;
    }

    public String getGroupName(){
        return this.groupName;
    }

    public void setGroupNo(String groupNo){
        this.groupNo = groupNo;
    }

    public String getGroupNo(){
        return this.groupNo;
    }

    public void setPassword(String password){
        this.password = password;
    }

    public String getPassword(){
        return this.password;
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

    public void setSgid(long sgid){
        this.sgid = sgid;
    }

    public long getSgid(){
        return this.sgid;
    }

    public void setListMember(ArrayList<MemberBean> listMember){
        this.listMember = listMember;
    }

    public ArrayList<MemberBean> getListMember(){
        return this.listMember;
    }
}
