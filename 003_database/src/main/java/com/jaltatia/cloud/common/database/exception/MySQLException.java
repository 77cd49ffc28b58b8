package com.jaltatia.cloud.common.database.exception;

/**
 * A failed database operation; the cause is the original exception.
 */
public class MySQLException extends RuntimeException {

    private static final long serialVersionUID = 4937013415186742853L;

    public MySQLException(String message, Throwable cause) {
        super(message, cause);
    }
}
