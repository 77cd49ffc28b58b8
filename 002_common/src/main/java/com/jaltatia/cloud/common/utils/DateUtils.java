package com.jaltatia.cloud.common.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {

    /**
     * format date to String
     *
     * @param date       date to format
     * @param dateFormat the format(if null,using yyyy-MM-dd)
     * @return string as desired format
     */
    public static String formatDate(Date date, String dateFormat) {
        // A null date gives null rather than an exception.
        if (date != null) {
            String format = dateFormat == null ? "yyyy-MM-dd" : dateFormat;
            // A new formatter is built on each call because SimpleDateFormat is not thread-safe,
            // so one shared instance could give wrong results.
            SimpleDateFormat f = new SimpleDateFormat(format);
            return f.format(date);
        } else {
            return null;
        }


    }

    /**
     * parse String to date
     *
     * @param dateFormat if null, using yyyy-MM-dd
     */
    public static Date parseDate(String date, String dateFormat) throws ParseException {
        String format = dateFormat == null ? "yyyy-MM-dd" : dateFormat;
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format);
        // Parsing is lenient by default: out-of-range fields roll over, so 2021-13-01 becomes
        // 2022-01-01.
        return simpleDateFormat.parse(date);
    }
}
