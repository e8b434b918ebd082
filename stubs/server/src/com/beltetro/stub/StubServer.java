// Stand-in for the app's server, which can't be had: answers its POST API from in-memory state and serves the catalogue's files.
package com.beltetro.stub;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Runs on 127.0.0.1 and a free port. Every POST path of ServiceRequestInterface is answered by
 * {@link StubApi}; GET serves the catalogue's images and a few bytes for each song url.
 */
public class StubServer {

    private final HttpServer server;
    private final StubApi api;
    private volatile String lastCookie;

    private StubServer(HttpServer server, StubApi api) {
        this.server = server;
        this.api = api;
    }

    /**
     * Loads the catalogue from the class path and starts a server with fresh state.
     */
    public static StubServer start() {
        try {
            StubServer stub = new StubServer(HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0),
                    new StubApi(StubApi.loadCatalogue()));
            stub.server.createContext("/", stub::handle);
            stub.server.start();
            System.out.println("[stub] server stand-in listening on " + stub.getUrl());
            return stub;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Billing stand-in: pay_payment answers unpaid until this is set to true.
     */
    public void setAcceptPayments(boolean acceptPayments) {
        api.setAcceptPayments(acceptPayments);
    }

    /**
     * The sign-up code last sent by SMS to this full number (country code + phone, e.g. "+251911223344"), or null.
     */
    public String lastSmsCode(String phone) {
        return api.lastSmsCode(phone);
    }

    /**
     * The payment code last sent to the user registered with this full number, or null.
     */
    public String lastPaymentCode(String phone) {
        return api.lastPaymentCode(phone);
    }

    /**
     * The Cookie header the last API request (POST) carried, or null.
     */
    public String lastCookie() {
        return lastCookie;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            // a session cookie for every client that does not send one yet
            String cookie = exchange.getRequestHeaders().getFirst("Cookie");
            if (cookie == null || !cookie.contains("session="))
                exchange.getResponseHeaders().add("Set-Cookie", "session=" + UUID.randomUUID() + "; Path=/; HttpOnly");
            String path = exchange.getRequestURI().getPath().substring(1);
            if ("POST".equals(exchange.getRequestMethod())) {
                lastCookie = cookie;
                JsonObject request;
                try (InputStream in = exchange.getRequestBody()) {
                    request = new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                } catch (RuntimeException e) {
                    // an empty or non-object body carries no fields
                    request = new JsonObject();
                }
                JsonObject response = api.answer(path, request);
                send(exchange, response == null ? 404 : 200, "application/json; charset=utf-8",
                        (response == null ? StubApi.error("Unknown path " + path) : response).toString().getBytes(StandardCharsets.UTF_8));
            } else if ("GET".equals(exchange.getRequestMethod())) {
                byte[] file = api.file(path);
                if (file == null) {
                    send(exchange, 404, "text/plain", ("Not found: " + path).getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 200, path.endsWith(".png") ? "image/png" : "audio/mpeg", file);
                }
            } else {
                send(exchange, 405, "text/plain", "Method not allowed".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
