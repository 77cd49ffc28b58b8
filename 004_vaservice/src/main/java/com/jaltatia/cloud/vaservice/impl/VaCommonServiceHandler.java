/*
 * Carries out the five value-added methods by mapping each method name to a handler. Each handler
 * reads its arguments from the JSON params, calls vaServiceDAO or vaTokenDAO, and wraps the
 * outcome in a JSONReturnWithErrorCode. checkVaBalance creates a token only when the DAO result is
 * flagged NOT_EMPTY. checkVaToken later validates that token and deletes it, so a token passes
 * only one check. A missing or mistyped param makes the JSON getters throw JSONException, which
 * propagates to the caller.
 */
package com.jaltatia.cloud.vaservice.impl;

import com.jaltatia.cloud.common.error.ErrorCode;
import com.jaltatia.cloud.common.error.JSONReturnWithErrorCode;
import com.jaltatia.cloud.vaservice.dao.IVaServiceDAO;
import com.jaltatia.cloud.vaservice.dao.IVaTokenDAO;
import com.jaltatia.cloud.vaservice.utils.Constants;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class VaCommonServiceHandler extends VaServiceHandler {

    private static final Logger logger = LoggerFactory.getLogger(VaCommonServiceHandler.class);

    @Autowired
    IVaServiceDAO vaServiceDAO;
    @Autowired
    IVaTokenDAO vaTokenDAO;

    @Override
    protected JSONReturnWithErrorCode doMethod0(String methodName, JSONObject params) {
        JSONReturnWithErrorCode ret = null;
        switch (methodName) {
            case "checkVaToken":
                ret = checkVaToken(params.getString("token"));
                break;
            case "getVaBalance":
                ret = getVaBalance(params.getString("deviceId"), getTypes(params));
                break;
            case "checkVaBalance":
                ret = checkVaBalance(params.getString("deviceId"), getTypes(params));
                break;
            case "preDeductVaBalance":
                // The amount is fixed at 1 here, so a pre-deduction request can't choose its
                // amount through params.
                ret = preDeductVaBalance(params.getString("deviceId"), params.getString("from"), params.getInt("type"), 1, params.getString("token"));
                break;
            case "ackDeductVaBalance":
                ret = ackDeductVaBalance(params.getString("deviceId"), params.getString("token"), params.getInt("ack"));
                break;

            default:
                ret = new JSONReturnWithErrorCode();
                ret.setErrorCode(ErrorCode.ERROR_METHOD_NOT_FOUND);
                break;
        }
        return ret;
    }

    /**
     * Returns ERROR_TOKEN_EXPIRED when the token is missing or empty. The token is deleted in both
     * cases, so checking the same token a second time fails.
     */
    public JSONReturnWithErrorCode checkVaToken(String token) {
        if (logger.isDebugEnabled()) {
            logger.debug("In checkVaToken: [token={}]", token);
        }
        JSONReturnWithErrorCode ret = new JSONReturnWithErrorCode();
        if (!vaTokenDAO.checkToken(token)) {
            ret.setErrorCode(ErrorCode.ERROR_TOKEN_EXPIRED);
        }
        vaTokenDAO.deleteToken(token);
        return ret;
    }

    public JSONReturnWithErrorCode getVaBalance(String deviceId, Collection<Integer> types) {
        if (logger.isDebugEnabled()) {
            logger.debug("In getVaBalance: [deviceId={}, types={}]", deviceId, types);
        }

        JSONReturnWithErrorCode ret = new JSONReturnWithErrorCode();
        JSONObject rst = vaServiceDAO.checkVaBalance(deviceId, types);
        // EMPTY_FLAG is an internal marker from the DAO result and is stripped before the result
        // reaches the caller.
        rst.remove(Constants.EMPTY_FLAG);
        ret.setResult(rst);
        return ret;
    }

    public JSONReturnWithErrorCode checkVaBalance(String deviceId, Collection<Integer> types) {
        if (logger.isDebugEnabled()) {
            logger.debug("In checkVaBalance: [deviceId={}, types={}]", deviceId, types);
        }

        JSONReturnWithErrorCode ret = new JSONReturnWithErrorCode();

        JSONObject rst = vaServiceDAO.checkVaBalance(deviceId, types);
        // getInt throws JSONException if the DAO result lacks the flag; only a value equal to
        // NOT_EMPTY adds token and tokenExpireIn to the result.
        if (rst.getInt(Constants.EMPTY_FLAG) == Constants.NOT_EMPTY.intValue()) {
            rst.put("token", vaTokenDAO.createToken(deviceId)).put("tokenExpireIn", vaTokenDAO.getTokenTimeoutSecs());
        }
        rst.remove(Constants.EMPTY_FLAG);
        ret.setResult(rst);
        return ret;
    }

    public JSONReturnWithErrorCode preDeductVaBalance(String deviceId, String from, Integer type, Integer amount, String token) {
        if (logger.isDebugEnabled()) {
            logger.debug("In preDeductVaBalance: [deviceId={}, froms={}, type={}, amount={}, token={}]",
                            new Object[] { deviceId, from, type, amount, token });
        }
        JSONReturnWithErrorCode ret = new JSONReturnWithErrorCode();
        // The DAO's return value becomes the error code directly, with no result body.
        ret.setErrorCode(vaServiceDAO.preDeductVaBalance(deviceId, from, type, amount, token));
        return ret;
    }

    public JSONReturnWithErrorCode ackDeductVaBalance(String deviceId, String token, Integer ack) {
        if (logger.isDebugEnabled()) {
            logger.debug("In ackDeductVaBalance: [deviceId={}, token={}, ack={}]", new Object[] { deviceId, token, ack });
        }
        JSONReturnWithErrorCode ret = new JSONReturnWithErrorCode();
        // As with pre-deduction, the DAO's return value is the whole outcome.
        ret.setErrorCode(vaServiceDAO.ackDeductVaBalance(deviceId, token, ack));
        return ret;
    }

    /**
     * Returns null rather than an empty list when params has no type key, and that null is passed
     * on to the DAO. A type value that is not an array of ints throws JSONException.
     */
    private List<Integer> getTypes(JSONObject params) {
        List<Integer> types = null;
        JSONArray typeArray = null;

        if (params.has("type")) {
            types = new ArrayList<Integer>();
            typeArray = params.getJSONArray("type");
            for (int index = 0; index < typeArray.length(); index++) {
                types.add(typeArray.getInt(index));
            }
        }
        return types;
    }

}
