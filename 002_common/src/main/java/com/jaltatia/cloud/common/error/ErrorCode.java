package com.jaltatia.cloud.common.error;

/**
 * Result codes shared by the services; a response carries the constant's name.
 */
public enum ErrorCode {
    ERROR_SUCCESS,
    ERROR_GENERIC,
    ERROR_METHOD_NOT_FOUND,
    ERROR_PARAMS_NOT_FOUND,
    ERROR_PARAMS_WRONG_TYPE,
    ERROR_REQUEST_TIMEOUT,
    ERROR_SERVER_INTERNAL_ERROR,
    INTERNAL_ERROR_SERVER_IS_STOPPING,
    ERROR_TOKEN_EXPIRED,
    ERROR_VA_BALANCE_NOT_ENOUGH,
    ERROR_VA_BALANCE_NOT_FOUND,
    ERROR_VA_PREDEDUCT_EXISTED,
    ERROR_VA_PREDEDUCT_NOT_FOUND
}
