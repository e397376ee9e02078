/*
 * Serves /positions and passes each body and token to a consumer, answering 204 for a POST with a
 * "Bearer " Authorization header, else 401.
 */
package com.valbelio.app;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

/**
 * Stand-in for the tracking server, which is outside this repository: takes the positions that
 * TrackingLocationService posts and prints each with its token. Run: java stubs/TrackingServer.java [port]
 */
public class TrackingServer {
    public static void main(String[] args) throws IOException {
        String port = args.length > 0 ? args[0] : "8787";
        serve(Integer.parseInt(port), System.out::println);
        System.out.println("Tracking server stand-in listening on http://localhost:" + port);
    }

    public static HttpServer serve(int port, Consumer<String> out) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/positions", exchange -> {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            boolean accepted = "POST".equals(exchange.getRequestMethod()) && auth != null && auth.startsWith("Bearer ");
            out.accept((accepted ? "position " : "refused ") + body + " token=" + (auth == null ? "-" : auth.substring(auth.indexOf(' ') + 1)));
            exchange.sendResponseHeaders(accepted ? 204 : 401, -1);
            exchange.close();
        });
        server.start();
        return server;
    }
}
