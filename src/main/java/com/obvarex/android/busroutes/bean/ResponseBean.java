/*
 * Carries a reply's error code, message, record count and latest time, mapped by fastjson to the
 * keys "err", "msg", "rno" and "ltm".
 */
package com.obvarex.android.busroutes.bean;

import com.alibaba.fastjson.annotation.JSONField;

public class ResponseBean {

    /**
     * Being an int, errorCode reads 0 both when the JSON has "err": 0 and when the key is missing,
     * so the two cases cannot be told apart from this bean alone.
     */
    @JSONField(name = "err")
    private int errorCode;
    @JSONField(name = "msg")
    private String message;
    @JSONField(name = "rno")
    private int recordsNumber;
    @JSONField(name = "ltm")
    private long latestTime;

    public ResponseBean() {

    }

    public ResponseBean(int errorCode, String message, int recordsNumber, long latestTime) {
        this.errorCode = errorCode;
        this.message = message;
        this.recordsNumber = recordsNumber;
        this.latestTime = latestTime;
    }

    public void setErrorCode(int errorCode){
        this.errorCode = errorCode;
    }

    public int getErrorCode(){
        return this.errorCode;
    }

    public void setMessage(String message){
        this.message = message;
    }

    public String getMessage(){
        return this.message;
    }

    public void setRecordsNumber(int recordsNumber){
        this.recordsNumber = recordsNumber;
    }

    public int getRecordsNumber(){
        return this.recordsNumber;
    }

    public void setLatestTime(long latestTime){
        this.latestTime = latestTime;
    }

    public long getLatestTime(){
        return this.latestTime;
    }

}
