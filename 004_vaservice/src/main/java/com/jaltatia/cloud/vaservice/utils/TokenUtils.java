package com.jaltatia.cloud.vaservice.utils;

import java.util.UUID;

public class TokenUtils {

    /**
     * The random part of a token: 32 hex digits.
     */
    public static String getToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
