package com.jaltatia.cloud.vaservice.server;

import com.jaltatia.cloud.common.utils.jmx.JmxUtils;

import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Starts the value-added service: loads the Spring context, registers the logger-level MBean and
 * the shutdown hook, then serves requests through the RpcServer bean.
 */
public class ServerStarter {

    /**
     * Cleared by ShutdownService; requests arriving after that are refused.
     */
    public static volatile boolean running = false;

    public static ClassPathXmlApplicationContext context;

    public static void main(String[] args) {
        context = new ClassPathXmlApplicationContext("vaservice-context.xml");
        JmxUtils.registerLoggerModificationMbean();
        Runtime.getRuntime().addShutdownHook(new Thread(new ShutdownService()));
        running = true;
        context.getBean(RpcServer.class).start();
    }
}
