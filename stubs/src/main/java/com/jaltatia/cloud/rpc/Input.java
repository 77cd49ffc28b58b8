package com.jaltatia.cloud.rpc;

import com.jaltatia.cloud.api.Request;

/**
 * Stand-in for the RPC framework (outside code): the decoded request handed to a Handler.
 */
public class Input {
    private final Request request;

    public Input(Request request) {
        this.request = request;
    }

    public Request get() {
        return request;
    }
}
