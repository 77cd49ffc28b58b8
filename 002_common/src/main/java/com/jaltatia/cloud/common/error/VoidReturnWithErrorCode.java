package com.jaltatia.cloud.common.error;

import java.io.Serializable;

/**
 * A result that carries only an error code; ERROR_SUCCESS unless one is given.
 */
public class VoidReturnWithErrorCode implements Serializable {

    private static final long serialVersionUID = 2416263734377862135L;

    private ErrorCode errorCode = ErrorCode.ERROR_SUCCESS;

    public VoidReturnWithErrorCode() {
    }

    public VoidReturnWithErrorCode(ErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(ErrorCode errorCode) {
        this.errorCode = errorCode;
    }
}
