/*
 * Drives InvokeHelper against a small Target class, checking how a Request's method name and JSON
 * params choose a method and fill its arguments, and which ErrorCode each kind of failure gives.
 */
package com.jaltatia.cloud.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.jaltatia.cloud.common.error.ErrorCode;
import com.jaltatia.cloud.common.error.JSONReturnWithErrorCode;

import javassist.ClassPool;

import org.json.JSONObject;
import org.junit.Test;

public class InvokeHelperTest {

    /**
     * Methods to be found by name; echo and the one-argument greet return a plain String, unlike
     * the others.
     */
    public static class Target {
        public JSONReturnWithErrorCode add(Integer a, Integer b) {
            // Subtracts so that swapped arguments would show: 5 and 2 give 3 only when each value
            // is bound to its own parameter.
            return new JSONReturnWithErrorCode(new JSONObject().put("sum", a - b));
        }

        public String greet(String name) {
            return name;
        }

        public JSONReturnWithErrorCode greet(String name, Integer times) {
            return new JSONReturnWithErrorCode(new JSONObject().put("said", name + times));
        }

        public JSONReturnWithErrorCode ping() {
            return new JSONReturnWithErrorCode(new JSONObject().put("pong", true));
        }

        public String echo(String text) {
            return text;
        }
    }

    private Response call(long id, String method, JSONObject params) {
        Request request = new Request();
        request.setId(id);
        request.setMethod(method);
        request.setParams(params);
        return new InvokeHelper().invoke(new Target(), request);
    }

    @Test
    public void bindsJsonKeysToParameterNames() {
        // Keys arrive in the order b, extra, a; the unused extra key is ignored, and the result 3
        // shows that a got 5.
        Response response = call(7, "add", new JSONObject("{\"b\":2,\"extra\":0,\"a\":5}"));
        assertEquals(7, response.getId());
        assertEquals(ErrorCode.ERROR_SUCCESS, response.getErrorCode());
        assertEquals(3, response.getResult().getInt("sum"));

        // The default Javassist ClassPool's text is compared before and after an overloaded call,
        // so that call must leave it unchanged.
        String paths = ClassPool.getDefault().toString();
        Response overload = call(8, "greet", new JSONObject().put("name", "ann").put("times", 2));
        assertEquals("ann2", overload.getResult().getString("said"));
        assertEquals(paths, ClassPool.getDefault().toString());
    }

    @Test
    public void nullParamsTakeTheNoArgumentMethod() {
        assertEquals(true, call(1, "ping", null).getResult().getBoolean("pong"));
        // With no params only a no-argument method matches, so add is reported as not found rather
        // than as missing params.
        assertEquals(ErrorCode.ERROR_METHOD_NOT_FOUND, call(1, "add", null).getErrorCode());
    }

    @Test
    public void requestErrors() {
        // Request id 0 gets no Response at all.
        assertNull(call(0, "ping", null));
        assertEquals(ErrorCode.ERROR_METHOD_NOT_FOUND, call(1, "", null).getErrorCode());
        assertEquals(ErrorCode.ERROR_METHOD_NOT_FOUND, call(1, "missing", new JSONObject()).getErrorCode());
        // echo matches by name and key but returns String, and is still reported as not found.
        assertEquals(ErrorCode.ERROR_METHOD_NOT_FOUND,
                call(1, "echo", new JSONObject().put("text", "x")).getErrorCode());
        Response missingKey = call(1, "add", new JSONObject().put("a", 1));
        assertEquals(ErrorCode.ERROR_PARAMS_NOT_FOUND, missingKey.getErrorCode());
        assertNull(missingKey.getResult());
        // A String where an Integer is needed ends as ERROR_GENERIC, not as a params error.
        assertEquals(ErrorCode.ERROR_GENERIC,
                call(1, "add", new JSONObject().put("a", "x").put("b", 2)).getErrorCode());
    }
}
