package com.jaltatia.cloud.common.database.exception;

/**
 * Thrown by operations that are declared but not implemented.
 */
public class UnimplementedException extends RuntimeException {

    private static final long serialVersionUID = -2659624185374405213L;

    public UnimplementedException(String message) {
        super(message);
    }
}
