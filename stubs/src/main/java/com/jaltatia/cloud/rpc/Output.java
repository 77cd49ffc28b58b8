package com.jaltatia.cloud.rpc;

import com.jaltatia.cloud.api.Response;

/**
 * Stand-in for the RPC framework (outside code): where a Handler puts its response; null means no
 * response.
 */
public class Output {
    private Response response;

    public void set(Response response) {
        this.response = response;
    }

    public Response get() {
        return response;
    }
}
