package com.jaltatia.cloud.rpc.common.utils;

import java.net.InetAddress;

/**
 * Stand-in for the RPC framework (outside code): local address helpers.
 */
public class NetUtils {

    /**
     * A missing or empty address cannot be bound.
     */
    public static boolean isInvalidLocalHost(String host) {
        return host == null || host.isEmpty();
    }

    public static InetAddress getLocalHost() {
        return InetAddress.getLoopbackAddress();
    }
}
