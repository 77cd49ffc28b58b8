package com.jaltatia.cloud.dal.api.model.v1.redis;

import java.util.Map;

/**
 * Stand-in for the data access layer (outside code): a short-lived entry: key, string values, and its lifetime in seconds.
 */
public class VaToken {
    private String key;
    private Map<String, String> value;
    private Integer expireTime;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public Map<String, String> getValue() {
        return value;
    }

    public void setValue(Map<String, String> value) {
        this.value = value;
    }

    public Integer getExpireTime() {
        return expireTime;
    }

    public void setExpireTime(Integer expireTime) {
        this.expireTime = expireTime;
    }
}
