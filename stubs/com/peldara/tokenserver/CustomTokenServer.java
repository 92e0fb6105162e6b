// Stand-in for the project's custom auth server, written for this project: a small HTTP server on
// this machine that answers GET <url>?advertisingId=<id> with a Firebase custom token for that
// id, as plain text "customToken:<uid>", the uid being derived from the advertising id (the first
// 28 hex digits of its SHA-256), so one device always gets the same uid. The FirebaseAuth
// stand-in reads these tokens. Started by whoever runs the app here: a test, or main() for a try.
package com.peldara.tokenserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class CustomTokenServer {

    /** Must match the prefix the FirebaseAuth stand-in reads. */
    static final String TOKEN_PREFIX = "customToken:";
    static final String PATH = "/customToken";
    static final String PARAM = "advertisingId";
    private static final int UID_LENGTH = 28;

    private final HttpServer server;

    private CustomTokenServer(HttpServer server) {
        this.server = server;
    }

    /** Starts serving on the loopback interface; port 0 picks a free port. */
    public static CustomTokenServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PATH, new TokenHandler());
        server.start();
        return new CustomTokenServer(server);
    }

    /** The URL tokens are served at, e.g. "http://localhost:8089/customToken". */
    public String getUrl() {
        return "http://localhost:" + server.getAddress().getPort() + PATH;
    }

    public void stop() {
        server.stop(0);
    }

    /** The uid the tokens for advertisingId name. */
    static String uidFor(String advertisingId) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(advertisingId.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.substring(0, UID_LENGTH);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static class TokenHandler implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            try {
                if (!"GET".equals(exchange.getRequestMethod())) {
                    send(exchange, 405, "GET only");
                    return;
                }
                String advertisingId = queryParam(exchange.getRequestURI().getRawQuery(), PARAM);
                if (advertisingId == null || advertisingId.trim().isEmpty()) {
                    send(exchange, 400, "missing " + PARAM);
                    return;
                }
                send(exchange, 200, TOKEN_PREFIX + uidFor(advertisingId));
            } finally {
                exchange.close();
            }
        }

        private static String queryParam(String rawQuery, String name)
                throws UnsupportedEncodingException {
            if (rawQuery == null) {
                return null;
            }
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0 && name.equals(URLDecoder.decode(pair.substring(0, eq), "UTF-8"))) {
                    return URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                }
            }
            return null;
        }

        private static void send(HttpExchange exchange, int status, String body)
                throws IOException {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            exchange.sendResponseHeaders(status, bytes.length);
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.close();
        }
    }

    /** Runs the server until the process is stopped: port from the first argument, or 8089. */
    public static void main(String[] args) throws IOException {
        CustomTokenServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("Custom token server at " + server.getUrl());
    }
}
