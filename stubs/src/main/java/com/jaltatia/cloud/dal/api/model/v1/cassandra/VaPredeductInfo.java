package com.jaltatia.cloud.dal.api.model.v1.cassandra;

import java.util.Date;

/**
 * Stand-in for the data access layer (outside code): a pre-deduction made under a token.
 */
public class VaPredeductInfo {
    private String deviceId;
    private String froms;
    private Integer type;
    private String month;
    private Integer predeductNum;
    private Date predeductTime;
    private String vaToken;

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getFroms() {
        return froms;
    }

    public void setFroms(String froms) {
        this.froms = froms;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public String getMonth() {
        return month;
    }

    public void setMonth(String month) {
        this.month = month;
    }

    public Integer getPredeductNum() {
        return predeductNum;
    }

    public void setPredeductNum(Integer predeductNum) {
        this.predeductNum = predeductNum;
    }

    public Date getPredeductTime() {
        return predeductTime;
    }

    public void setPredeductTime(Date predeductTime) {
        this.predeductTime = predeductTime;
    }

    public String getVaToken() {
        return vaToken;
    }

    public void setVaToken(String vaToken) {
        this.vaToken = vaToken;
    }

    @Override
    public String toString() {
        return "VaPredeductInfo[deviceId=" + deviceId + ", froms=" + froms + ", type=" + type + ", month=" + month + ", predeductNum=" + predeductNum + ", predeductTime=" + predeductTime + ", vaToken=" + vaToken + "]";
    }
}
