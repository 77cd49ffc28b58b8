package com.jaltatia.cloud.dal.api.model.v1.mysql;

/**
 * Stand-in for the data access layer (outside code): the account that owns a device.
 */
public class AccountInfo {
    private String email;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
