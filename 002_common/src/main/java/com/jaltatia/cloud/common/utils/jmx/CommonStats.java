/*
 * Each request is added to the slot covering the current time, and a read sums every slot still
 * inside the window. Both public paths first drop expired slots from the head of the deque, which
 * stays in time order because new slots are only ever appended at its tail.
 */
package com.jaltatia.cloud.common.utils.jmx;

import java.util.ArrayDeque;
import java.util.HashMap;

/**
 * Request count, failures and latency (min, max, average, in ns) of the requests added within the
 * last durationMs. Requests are kept in 100 time slots per window, so memory stays bounded.
 */
public class CommonStats {

    private static final int SLOTS = 100;

    private final long durationMs;
    private final long slotMs;
    private final ArrayDeque<Slot> slots = new ArrayDeque<Slot>();

    private static class Slot {
        long start;
        long count;
        long failed;
        long totalNs;
        long minNs = Long.MAX_VALUE;
        long maxNs = Long.MIN_VALUE;
    }

    public CommonStats(long durationMs) {
        this.durationMs = durationMs;
        // A 200 ms window gives 2 ms slots, and any window under 100 ms gives 1 ms slots.
        this.slotMs = Math.max(1, durationMs / SLOTS);
    }

    public void addRequest(long latencyNs) {
        addRequest(latencyNs, 0);
    }

    public synchronized void addRequest(long latencyNs, int failed) {
        long now = System.currentTimeMillis();
        expire(now);
        // Rounds down to the slot boundary: now 1005 with 2 ms slots gives start 1004.
        long start = now - now % slotMs;
        Slot slot = slots.peekLast();
        if (slot == null || slot.start != start) {
            slot = new Slot();
            slot.start = start;
            slots.addLast(slot);
        }
        slot.count++;
        slot.failed += failed;
        slot.totalNs += latencyNs;
        slot.minNs = Math.min(slot.minNs, latencyNs);
        slot.maxNs = Math.max(slot.maxNs, latencyNs);
    }

    public synchronized HashMap<String, Long> getTotalDelayInfo() {
        expire(System.currentTimeMillis());
        long count = 0, failed = 0, totalNs = 0, minNs = 0, maxNs = 0;
        for (Slot slot : slots) {
            // The first slot seeds min and max, so an empty window reports 0 instead of the Slot
            // sentinel values.
            minNs = count == 0 ? slot.minNs : Math.min(minNs, slot.minNs);
            maxNs = count == 0 ? slot.maxNs : Math.max(maxNs, slot.maxNs);
            count += slot.count;
            failed += slot.failed;
            totalNs += slot.totalNs;
        }
        HashMap<String, Long> info = new HashMap<String, Long>();
        info.put("count", count);
        info.put("failed", failed);
        info.put("minLatencyNs", minNs);
        info.put("maxLatencyNs", maxNs);
        info.put("avgLatencyNs", count == 0 ? 0 : totalNs / count);
        return info;
    }

    private void expire(long now) {
        // A slot goes once its end is at or before now minus the window: with 200 ms and 2 ms
        // slots at now 1300, the slot from 1098 goes and the one from 1100 stays.
        while (!slots.isEmpty() && slots.peekFirst().start + slotMs <= now - durationMs) {
            slots.removeFirst();
        }
    }
}
