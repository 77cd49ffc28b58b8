/*
 * Checks DateUtils: a null pattern means yyyy-MM-dd, a null date formats to null, and month 13
 * rolls over to January of the next year, so parsing is lenient.
 */
package com.jaltatia.cloud.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Date;

import org.junit.Test;

public class DateUtilsTest {

    @Test
    public void formatsAndParses() throws Exception {
        Date date = DateUtils.parseDate("2026-12-18 09:30", "yyyy-MM-dd HH:mm");
        assertEquals("202612", DateUtils.formatDate(date, "yyyyMM"));
        assertEquals("2026-12-18", DateUtils.formatDate(date, null));
        assertEquals(DateUtils.parseDate("2027-01-01", null), DateUtils.parseDate("2026-13-01", null));
        assertNull(DateUtils.formatDate(null, null));
    }
}
