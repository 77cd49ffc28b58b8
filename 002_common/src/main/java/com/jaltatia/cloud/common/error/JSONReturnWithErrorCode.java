/*
 * Carries an optional JSONObject result on top of the error-code return type it extends. The
 * payload is set either at construction or later through the setter.
 */
package com.jaltatia.cloud.common.error;

import org.json.JSONObject;

public class JSONReturnWithErrorCode extends VoidReturnWithErrorCode{

    private static final long serialVersionUID = -477249502948840464L;

    private JSONObject result = null;

    public JSONReturnWithErrorCode() {
    }

    public JSONReturnWithErrorCode(JSONObject obj){
        this.result = obj;
    }
    
    /**
     * Only the error code is passed on, so result stays null.
     */
    public JSONReturnWithErrorCode(ErrorCode errorCode){
        super(errorCode);
    }

    public JSONObject getResult() {
        return result;
    }

    public void setResult(JSONObject result) {
        this.result = result;
    }
}
