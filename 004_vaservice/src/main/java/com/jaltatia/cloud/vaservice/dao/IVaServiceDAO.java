/*
 * Contract for reading per-type balances and for a two-step deduction, where a token-keyed
 * pre-deduction is later acknowledged.
 */
package com.jaltatia.cloud.vaservice.dao;

import com.jaltatia.cloud.common.error.ErrorCode;

import java.util.Collection;

import org.json.JSONObject;

public interface IVaServiceDAO {

    JSONObject checkVaBalance(String deviceId, Collection<Integer> vaType);

    ErrorCode preDeductVaBalance(String deviceId, String froms, Integer vaType, Integer amount, String token);

    ErrorCode ackDeductVaBalance(String deviceId, String token, Integer ack);
}
