/*
 * Stops the service in a fixed order. It first clears ServerStarter.running, then waits until
 * RequestCounter reads zero, and then closes the Spring context held by ServerStarter. Finally it
 * shuts down log4j so buffered file output is flushed before the last stdout line.
 */
package com.jaltatia.cloud.vaservice.server;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.LogManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShutdownService implements Runnable {
    private static final Logger logger = LoggerFactory.getLogger(ShutdownService.class);
    private static final int CHECK_INTERVAL_MS = 50;

    public void run() {
        System.out.println("The cloud-vaservice is stopping.");

        // notify the services to stop
        ServerStarter.running = false;

        logger.info("Api service closing...");
        shutdownApiService();

        logger.info("Spring context closing...");
        ServerStarter.context.close();

        logger.info("Buffered log4j FileAppender flushing...");
        LogManager.shutdown();

        System.out.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " The cloud-vaservice stopped!");
    }

    private void shutdownApiService() {
        // wait until all in-flight requests have completed
        while (true) {
            int currentRequestCount = RequestCounter.get();
            logger.info("Remaining requests num: {}", currentRequestCount);
            if (currentRequestCount == 0) {
                logger.info("All requests are completed");
                break;
            }
            try {
                Thread.sleep(CHECK_INTERVAL_MS);
            } catch (InterruptedException e) {
                logger.error("Exception caught when shutdown apiService", e);
                break;
            }
        }
    }
}
