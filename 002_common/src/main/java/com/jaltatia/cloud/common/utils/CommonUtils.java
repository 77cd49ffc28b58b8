package com.jaltatia.cloud.common.utils;

public class CommonUtils {

    /**
     * Throws a NullPointerException whose message is exactly errorMessage when obj is null.
     */
    public static void checkNotNull(Object obj, String errorMessage) {
        if (obj == null) {
            throw new NullPointerException(errorMessage);
        }
    }

    /**
     * True for null, empty or whitespace-only text.
     */
    public static boolean isBlank(String str) {
        return str == null || str.trim().isEmpty();
    }
}
