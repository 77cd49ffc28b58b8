package com.jaltatia.cloud.vaservice.utils;

import com.jaltatia.cloud.common.utils.DateUtils;

import java.util.Date;

public class TimeUtils {

    /**
     * This month as yyyyMM, e.g. 202612: the month key of a balance row.
     */
    public static String getYearMonth() {
        return DateUtils.formatDate(new Date(), "yyyyMM");
    }

    /**
     * The current local time for log lines, e.g. 2026-12-18 09:30:00.123.
     */
    public static String getLocalTime() {
        return DateUtils.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss.SSS");
    }
}
