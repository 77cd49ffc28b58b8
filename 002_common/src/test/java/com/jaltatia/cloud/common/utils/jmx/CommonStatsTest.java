/*
 * Checks CommonStats with a 200 ms window: first the totals within it, then that older requests
 * drop out.
 */
package com.jaltatia.cloud.common.utils.jmx;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;

import org.junit.Test;

public class CommonStatsTest {

    @Test
    public void countsRequestsWithinTheWindow() throws Exception {
        CommonStats stats = new CommonStats(200);
        stats.addRequest(100);
        stats.addRequest(300, 1);
        stats.addRequest(500);
        HashMap<String, Long> info = stats.getTotalDelayInfo();
        assertEquals(Long.valueOf(3), info.get("count"));
        assertEquals(Long.valueOf(1), info.get("failed"));
        assertEquals(Long.valueOf(100), info.get("minLatencyNs"));
        assertEquals(Long.valueOf(500), info.get("maxLatencyNs"));
        // The average is (100 + 300 + 500) / 3 = 300.
        assertEquals(Long.valueOf(300), info.get("avgLatencyNs"));

        // 250 ms exceeds the 200 ms window, so only the request added after the pause remains.
        Thread.sleep(250);
        stats.addRequest(40);
        info = stats.getTotalDelayInfo();
        assertEquals(Long.valueOf(1), info.get("count"));
        assertEquals(Long.valueOf(0), info.get("failed"));
        assertEquals(Long.valueOf(40), info.get("maxLatencyNs"));
    }
}
