// Stands in for the DigitalOcean API on 127.0.0.1 for tests and the start: GET /v2/droplets lists the droplets it was given to the bearer of its token, and answers 401 to any other.
package com.valmenex.host;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class LoopbackDigitalOceanServer implements Closeable {

    private final HttpServer server;
    private final String token;
    private final JsonArray droplets = new JsonArray();

    /** Starts on a free port; the account's API token is token. */
    public LoopbackDigitalOceanServer(String token) throws IOException {
        this.token = token;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // createContext matches by path prefix, so a GET on /v2/droplets/1 also gets the whole
        // list here, where the DigitalOcean API answers with that single droplet.
        server.createContext("/v2/droplets", this::listDroplets);
        server.start();
    }

    /** The value for the app's system property "digitalocean.base.url". */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Adds a droplet with a private and a public IPv4 network. */
    public synchronized void addDroplet(String name, String publicIpv4, String... tags) {
        int id = droplets.size() + 1;
        JsonArray v4 = new JsonArray();
        v4.add(network("10.10.0." + id, "private"));
        v4.add(network(publicIpv4, "public"));
        JsonObject networks = new JsonObject();
        networks.add("v4", v4);
        networks.add("v6", new JsonArray());
        JsonArray tagList = new JsonArray();
        for (String tag : tags) {
            tagList.add(tag);
        }
        JsonObject droplet = new JsonObject();
        droplet.addProperty("id", id);
        droplet.addProperty("name", name);
        droplet.addProperty("status", "active");
        droplet.add("networks", networks);
        droplet.add("tags", tagList);
        droplets.add(droplet);
    }

    private static JsonObject network(String address, String type) {
        JsonObject network = new JsonObject();
        network.addProperty("ip_address", address);
        network.addProperty("type", type);
        return network;
    }

    /**
     * Query parameters are not read: page, per_page and tag_name neither page nor filter the list
     * as in the DigitalOcean API, and links is always empty.
     */
    private void listDroplets(HttpExchange exchange) throws IOException {
        JsonObject body = new JsonObject();
        int status;
        if (!"GET".equals(exchange.getRequestMethod())) {
            status = 405;
            body.addProperty("id", "method_not_allowed");
            body.addProperty("message", "Method not allowed");
        } else if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            status = 401;
            body.addProperty("id", "Unauthorized");
            body.addProperty("message", "Unable to authenticate you");
        } else {
            status = 200;
            synchronized (this) {
                body.add("droplets", droplets.deepCopy());
                body.add("links", new JsonObject());
                JsonObject meta = new JsonObject();
                meta.addProperty("total", droplets.size());
                body.add("meta", meta);
            }
        }
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
