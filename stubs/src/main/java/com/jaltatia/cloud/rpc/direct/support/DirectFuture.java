package com.jaltatia.cloud.rpc.direct.support;

/**
 * Stand-in for the RPC framework (outside code). The stand-in keeps no timer for pending calls, so
 * there is nothing to stop.
 */
public class DirectFuture {

    public static void shutdownHashedWheelTimer() {
    }
}
