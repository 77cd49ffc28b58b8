package com.jaltatia.cloud.dal.api.model.v1.cassandra;

/**
 * Stand-in for the data access layer (outside code): a device's balance of one type in one month.
 */
public class VaBalanceInfo {
    private String deviceId;
    private Integer type;
    private String month;
    private Integer balance;

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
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

    public Integer getBalance() {
        return balance;
    }

    public void setBalance(Integer balance) {
        this.balance = balance;
    }

    @Override
    public String toString() {
        return "VaBalanceInfo[deviceId=" + deviceId + ", type=" + type + ", month=" + month + ", balance=" + balance + "]";
    }
}
