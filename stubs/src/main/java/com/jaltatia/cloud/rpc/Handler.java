package com.jaltatia.cloud.rpc;

/**
 * Stand-in for the RPC framework (outside code): serves one request, reading it from input and
 * setting the response on output.
 */
public interface Handler {
    void handle(Input input, Output output) throws Exception;
}
