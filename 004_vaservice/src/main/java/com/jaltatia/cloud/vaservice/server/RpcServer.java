/*
 * Exposes VaServiceImpl through the rpc framework. The setters must be called first; then start
 * hands the application a ZooKeeper url built from zkAddresses, exports the named service, caps
 * accepted connections, attaches a fixed thread pool, and serves on the bind address. Each
 * incoming Request goes to vaService.invoke, and its Response is written back. If serving fails,
 * the JVM exits with status 1. stop shuts down the exporter, then the application, then the shared
 * DirectFuture timer, in that order.
 */
package com.jaltatia.cloud.vaservice.server;

import com.google.common.base.Joiner;
import com.jaltatia.cloud.api.Request;
import com.jaltatia.cloud.api.Response;
import com.jaltatia.cloud.rpc.Application;
import com.jaltatia.cloud.rpc.Exporter;
import com.jaltatia.cloud.rpc.Handler;
import com.jaltatia.cloud.rpc.Input;
import com.jaltatia.cloud.rpc.Output;
import com.jaltatia.cloud.rpc.common.utils.NetUtils;
import com.jaltatia.cloud.rpc.direct.support.DirectFuture;
import com.jaltatia.cloud.vaservice.impl.VaServiceImpl;

import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RpcServer {

    private static Logger logger = LoggerFactory.getLogger(RpcServer.class);
    private Application serverApp;
    private VaServiceImpl vaService;
    // service name
    private String service;
    private int maxAccepts;
    private int nThreads;
    private String ip;
    private int port;
    private String[] zkAddresses;
    private Exporter exporter;

    /**
     * Each call reads the Request from input, lets vaService produce the Response and stores it in
     * output. Any exception from invoke propagates to the framework.
     */
    private Handler getHandler() {
        return new Handler() {
            @Override
            public void handle(Input input, Output output) throws Exception {
                Request request = input.get();
                Response response = vaService.invoke(request);
                output.set(response);
            }
        };
    }

    /**
     * Creates a new pool of nThreads threads on each call. start calls it once. Executors throws
     * IllegalArgumentException if nThreads is not positive.
     */
    private ExecutorService getExecutor() {
        return Executors.newFixedThreadPool(nThreads);
    }

    private InetSocketAddress getBindAddress() {
        InetSocketAddress address;
        // When NetUtils rejects ip as a local host address, the server binds to
        // NetUtils.getLocalHost() on the same port instead.
        if (NetUtils.isInvalidLocalHost(ip)) {
            address = new InetSocketAddress(NetUtils.getLocalHost(), port);
        } else {
            address = new InetSocketAddress(ip, port);
        }
        return address;
    }

    public void start() {
        // getZookeeperUrl runs outside the try block below, so its RuntimeException escapes start
        // rather than triggering System.exit.
        serverApp.setZookeeperUrl(getZookeeperUrl());
        exporter = serverApp.export(service);
        exporter.setMaxAcceptedConnections(maxAccepts);
        exporter.setExecutor(getExecutor());

        try {
            exporter.serve(getBindAddress(), getHandler());
            System.out.println("rpc server started!");
        } catch (Exception e) {
            logger.error("Failed to init rpc server, ", e);
            System.out.println("Failed to start rpc server!");
            System.exit(1);
        }
    }

    private String getZookeeperUrl() {
        StringBuilder zkUrlBuilder = new StringBuilder();
        zkUrlBuilder.append("zk://");
        // An empty array fails fast here. A null array would instead throw NullPointerException on
        // length.
        if (zkAddresses.length == 0) {
            logger.error("Zookeeper addresses not found.");
            throw new RuntimeException("zookeeper addresses is null.");
        }
        zkUrlBuilder.append(zkAddresses[0]);
        if (zkAddresses.length >= 2) {
            zkUrlBuilder.append("?backups=");
            String backups = Joiner.on(',').join(ArrayUtils.subarray(zkAddresses, 1, zkAddresses.length));
            zkUrlBuilder.append(backups);
        }
        return zkUrlBuilder.toString();
    }

    /**
     * If start never set exporter, the NullPointerException is caught and logged. Any failure
     * skips the remaining shutdown steps.
     */
    public void stop() {
        try {
            exporter.shutdown();
            serverApp.shutdownGracefully();
            DirectFuture.shutdownHashedWheelTimer();
        } catch (Exception e) {
            logger.error("Failed to stop rpc server gracefully!, ", e);
            System.out.println("Failed to stop rpc server gracefully!");
        }
    }

    public void setServerApp(Application serverApp) {
        this.serverApp = serverApp;
    }

    public void setVaService(VaServiceImpl vaService) {
        this.vaService = vaService;
    }

    public void setService(String service) {
        this.service = service;
    }

    public void setnThreads(int nThreads) {
        this.nThreads = nThreads;
    }

    public void setMaxAccepts(int maxAccepts) {
        this.maxAccepts = maxAccepts;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setZkAddresses(String[] zkAddresses) {
        this.zkAddresses = zkAddresses;
    }
}
