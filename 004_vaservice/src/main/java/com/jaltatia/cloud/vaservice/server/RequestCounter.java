/*
 * Holds a process-wide atomic counter that ShutdownService polls, waiting until it reads zero
 * before closing the Spring context.
 */
package com.jaltatia.cloud.vaservice.server;

import java.util.concurrent.atomic.AtomicInteger;

public class RequestCounter {

    public static AtomicInteger counter = new AtomicInteger(0);

    public static int incr() {
        return counter.incrementAndGet();
    }

    public static int decr() {
        return counter.decrementAndGet();
    }

    public static int get() {
        return counter.get();
    }
}
