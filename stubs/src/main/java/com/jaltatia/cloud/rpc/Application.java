package com.jaltatia.cloud.rpc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the RPC framework (outside code). It records the registry URL but contacts no
 * registry; each exported service is served directly over HTTP by its Exporter.
 */
public class Application {
    private static final Logger logger = LoggerFactory.getLogger(Application.class);

    private final List<Exporter> exporters = new CopyOnWriteArrayList<Exporter>();
    private String zookeeperUrl;

    public void setZookeeperUrl(String zookeeperUrl) {
        this.zookeeperUrl = zookeeperUrl;
        logger.info("Registry {} recorded; the stand-in registers no service there", zookeeperUrl);
    }

    public Exporter export(String service) {
        Exporter exporter = new Exporter(service);
        exporters.add(exporter);
        return exporter;
    }

    public void shutdownGracefully() {
        for (Exporter exporter : exporters) {
            exporter.shutdown();
        }
        exporters.clear();
        logger.info("Application for registry {} shut down", zookeeperUrl);
    }
}
