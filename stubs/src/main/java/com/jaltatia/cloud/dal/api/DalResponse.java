package com.jaltatia.cloud.dal.api;

/**
 * Stand-in for the data access layer (outside code): an answer from the DAL, error code 0 for
 * success.
 */
public class DalResponse<T> {
    private final int errorCode;
    private final T responseBody;

    public DalResponse(int errorCode, T responseBody) {
        this.errorCode = errorCode;
        this.responseBody = responseBody;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public T getResponseBody() {
        return responseBody;
    }
}
