/*
 * Base for method handlers: doMethod rejects null params, then hands the call to the subclass's
 * doMethod0.
 */
package com.jaltatia.cloud.vaservice.impl;

import com.jaltatia.cloud.common.error.JSONReturnWithErrorCode;
import com.jaltatia.cloud.common.utils.CommonUtils;

import org.json.JSONObject;

public abstract class VaServiceHandler {

    /**
     * VaServiceImpl compares exception messages with this same text to report missing params, so
     * the two strings must match.
     */
    private static final String PARAMS_NULL_ERROR_MSG = "Params is null";

    public JSONReturnWithErrorCode doMethod(String methodName, JSONObject params) {
        CommonUtils.checkNotNull(params, PARAMS_NULL_ERROR_MSG);
        return doMethod0(methodName, params);
    }

    abstract protected JSONReturnWithErrorCode doMethod0(String methodName, JSONObject params);
}
