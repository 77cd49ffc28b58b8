/*
 * Contract for issuing, checking and deleting timed tokens, and for storing, reading and removing
 * pre-deduction records keyed by device id and token.
 */
package com.jaltatia.cloud.vaservice.dao;

import com.jaltatia.cloud.dal.api.model.v1.cassandra.VaPredeductInfo;

public interface IVaTokenDAO {

    String createToken(String deviceId);

    boolean checkToken(String token);

    void deleteToken(String token);

    Integer getTokenTimeoutSecs();

    void addVaPredeductInfo(String deviceId, String token, Integer vaType, String month, Integer amount);

    void delVaPredeductInfo(String deviceId, String token);

    VaPredeductInfo getVaPredeductInfo(String deviceId, String token);
}
