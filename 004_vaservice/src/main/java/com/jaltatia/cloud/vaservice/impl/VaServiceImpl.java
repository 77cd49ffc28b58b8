/*
 * Entry point for incoming requests. invoke rejects calls while the server is stopping, drops
 * requests with non-positive ids, answers timed-out or blank-method requests with error codes, and
 * otherwise dispatches through doMethod. doMethod forwards known names to VaCommonServiceHandler
 * and turns thrown exceptions into error codes. It also records the elapsed time and a success
 * flag in the JMX stats bean when that bean exists. RequestCounter is incremented before dispatch
 * and decremented after it.
 */
package com.jaltatia.cloud.vaservice.impl;

import com.jaltatia.cloud.api.IValService;
import com.jaltatia.cloud.api.Request;
import com.jaltatia.cloud.api.Response;
import com.jaltatia.cloud.common.error.ErrorCode;
import com.jaltatia.cloud.common.error.JSONReturnWithErrorCode;
import com.jaltatia.cloud.common.utils.CommonUtils;
import com.jaltatia.cloud.vaservice.exception.DalCallException;
import com.jaltatia.cloud.vaservice.server.RequestCounter;
import com.jaltatia.cloud.vaservice.server.ServerStarter;
import com.jaltatia.cloud.vaservice.stats.VaServiceStatJmx;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class VaServiceImpl implements IValService {

    private static final Logger logger = LoggerFactory.getLogger(VaServiceImpl.class);

    private static final String PARAMS_NULL_ERROR_MSG = "Params is null";

    @Autowired
    private VaCommonServiceHandler vaCommonServiceHandler;

    /**
     * Optional bean; when it is absent, no timing stats are recorded.
     */
    @Autowired(required = false)
    private VaServiceStatJmx vaServiceStatJmx;

    @Override
    public Response invoke(Request request) {
        if (logger.isDebugEnabled()) {
            logger.debug("Analysis.recv.dispatcher.size:{},req:{}", request.toString().length(), request);
        }

        // Checked before the id, so even an invalid request gets a stopping response, and that
        // response has no id set.
        if (!ServerStarter.running) {
            Response response = new Response();
            response.setErrorCode(ErrorCode.INTERNAL_ERROR_SERVER_IS_STOPPING);
            logger.warn("Server is stopping, reject request: {}", request);
            return response;
        }

        long id = request.getId();
        if (id <= 0) {
            logger.warn("Invoke request with invalid id = {}", id);
            // Returns null rather than a Response, so callers must handle a null result.
            return null;
        }

        Response response = new Response();
        response.setId(id);

        if (request.isTimeout()) {
            response.setErrorCode(ErrorCode.ERROR_REQUEST_TIMEOUT);
            if (logger.isDebugEnabled()) {
                logger.warn("Invoke request timeout!");
            }
            return response;
        }

        String method = request.getMethod();
        JSONObject params = request.getParams();

        if (CommonUtils.isBlank(method)) {
            response.setErrorCode(ErrorCode.ERROR_METHOD_NOT_FOUND);
            if (logger.isDebugEnabled()) {
                logger.debug("Analysis.send.dispatcher.size:{},rsp:{}", response.toString().length(), response);
            }
            return response;
        }

        // Counts only requests that reach dispatch; the early returns above leave the counter
        // untouched. doMethod catches exceptions, so the matching decr below is reached.
        RequestCounter.incr();

        JSONReturnWithErrorCode ret = doMethod(method, params);
        response.setErrorCode(ret.getErrorCode());
        // The result is copied only on success; error responses carry just the code.
        if (response.getErrorCode() == ErrorCode.ERROR_SUCCESS) {
            response.setResult(ret.getResult());
        }

        RequestCounter.decr();

        if (logger.isDebugEnabled()) {
            logger.debug("Analysis.send.dispatcher.size:{},rsp:{}", response.toString().length(), response);
        }
        return response;
    }

    private JSONReturnWithErrorCode doMethod(String methodName, JSONObject params) {
        long startTimeNS = System.nanoTime();
        boolean isSuccess = false;
        JSONReturnWithErrorCode ret = null;
        try {

            // Forwards only the five names that VaCommonServiceHandler handles; this list and its
            // switch must agree.
            switch (methodName) {
                case "checkVaToken":
                case "getVaBalance":
                case "checkVaBalance":
                case "preDeductVaBalance":
                case "ackDeductVaBalance":
                    ret = vaCommonServiceHandler.doMethod(methodName, params);
                    break;
                default:
                    ret = new JSONReturnWithErrorCode();
                    ret.setErrorCode(ErrorCode.ERROR_METHOD_NOT_FOUND);
                    break;
            }
            // Set whenever no exception was thrown, so an error code returned by a handler still
            // counts as success in the stats.
            isSuccess = true;
        } catch (JSONException e) {
            ret = new JSONReturnWithErrorCode();
            String message = e.getMessage();
            logger.warn("Get params failed: {}", message);
            // Classifies the error by message text: a message ending in "] not found." means a
            // missing key, and any other message is taken as a wrong type.
            if (message.endsWith("] not found.")) {
                ret.setErrorCode(ErrorCode.ERROR_PARAMS_NOT_FOUND);
            } else {
                ret.setErrorCode(ErrorCode.ERROR_PARAMS_WRONG_TYPE);
            }
        } catch (DalCallException e) {
            ret = new JSONReturnWithErrorCode();
            ret.setErrorCode(ErrorCode.ERROR_SERVER_INTERNAL_ERROR);
            logger.error("Call DAL exception: {}", e.getMessage());
        } catch (Exception e) {
            ret = new JSONReturnWithErrorCode();
            String message = e.getMessage();
            // Matches the message thrown by VaServiceHandler.doMethod for null params; any other
            // exception becomes an internal error and is logged with its stack trace.
            if (PARAMS_NULL_ERROR_MSG.equals(message)) {
                ret.setErrorCode(ErrorCode.ERROR_PARAMS_NOT_FOUND);
                logger.warn("Params could not be null");
            } else {
                ret.setErrorCode(ErrorCode.ERROR_SERVER_INTERNAL_ERROR);
                logger.error("Unknown exception", e);
            }
        }
        if (vaServiceStatJmx != null) {
            // Elapsed time is in nanoseconds, e.g. a call that starts at 1000 and ends at 251000
            // records 250000.
            vaServiceStatJmx.addDubboRequest(methodName, System.nanoTime() - startTimeNS, isSuccess);
        }

        return ret;

    }
}
