package com.jaltatia.cloud.rpc;

import com.jaltatia.cloud.api.Request;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the RPC framework (outside code): serves one service with the JDK's HTTP server. A
 * POST of a Request as JSON ({"id","method","params","expireTime"}) to /service is handed to the
 * Handler; the reply body is the Response's JSON, or empty when there is no response.
 */
public class Exporter {
    private static final Logger logger = LoggerFactory.getLogger(Exporter.class);

    private final String service;
    private int maxAcceptedConnections;
    private ExecutorService executor;
    private HttpServer server;

    Exporter(String service) {
        this.service = service;
    }

    /**
     * The JDK server offers no connection cap; this becomes the backlog of pending connections.
     */
    public void setMaxAcceptedConnections(int maxAcceptedConnections) {
        this.maxAcceptedConnections = maxAcceptedConnections;
    }

    public void setExecutor(ExecutorService executor) {
        this.executor = executor;
    }

    public synchronized void serve(InetSocketAddress address, final Handler handler) throws IOException {
        server = HttpServer.create(address, maxAcceptedConnections);
        server.setExecutor(executor);
        server.createContext("/" + service, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                int status = 200;
                byte[] reply;
                try {
                    Output output = new Output();
                    handler.handle(new Input(decode(exchange.getRequestBody())), output);
                    reply = output.get() == null ? new byte[0] : output.get().toString().getBytes(StandardCharsets.UTF_8);
                } catch (JSONException e) {
                    status = 400;
                    reply = e.getMessage().getBytes(StandardCharsets.UTF_8);
                } catch (Exception e) {
                    logger.error("Handler failed for service " + service, e);
                    status = 500;
                    reply = e.toString().getBytes(StandardCharsets.UTF_8);
                }
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
                exchange.getResponseBody().write(reply);
                exchange.close();
            }
        });
        server.start();
        logger.info("Service {} served at http://{}:{}/{}", service, address.getHostString(), address.getPort(), service);
    }

    public synchronized void shutdown() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
        if (executor != null) {
            executor.shutdown();
        }
    }

    private static Request decode(InputStream body) {
        JSONObject json = new JSONObject(new JSONTokener(body));
        Request request = new Request();
        request.setId(json.optLong("id"));
        request.setMethod(json.optString("method", null));
        request.setParams(json.optJSONObject("params"));
        request.setExpireTime(json.optLong("expireTime"));
        return request;
    }
}
