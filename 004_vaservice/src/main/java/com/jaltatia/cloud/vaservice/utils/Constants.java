/*
 * Holds shared literals: a prededuct key prefix, an empty-flag name with EMPTY 0 and NOT_EMPTY 1,
 * and two key separators.
 */
package com.jaltatia.cloud.vaservice.utils;

public class Constants {

    public static final long ID = 9527L;
    public static final String PREDEDUCT_PREFIX = "prededuct";
    public static final String EMPTY_FLAG = "emptyFlag";
    public static final Integer EMPTY = 0;
    public static final Integer NOT_EMPTY = 1;

    public static final String TOKEN_KEY_SEPARATOR = "|";
    public static final String PREDEDUCT_KEY_SEPARATOR = "$";
}
