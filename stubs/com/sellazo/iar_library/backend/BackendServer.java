// Stand-in for the web backend that the request-queue plug-in (AsyncRequest) posts to, which
// can't be had here: an HTTP server on a loopback port chosen at start. Each POST whose body is a
// JSON object gets 200 and a body computed from the request (path, headers, the JSON itself and
// its SHA-256); any other body gets 400 with an error body. Every answer carries a `signature`
// header: the Base64 HMAC-SHA256 of the answer body under the key given at start.
package com.sellazo.iar_library.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class BackendServer {

    private final HttpServer server;
    private final byte[] key;

    public BackendServer(String signingKey) throws IOException {
        key = signingKey.getBytes(StandardCharsets.UTF_8);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Address of a path on this server, e.g. url("/orders"). */
    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** The signature header value this server sends with the given body. */
    public String sign(String body) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return Base64.getEncoder().encodeToString(mac.doFinal(body.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String path = exchange.getRequestURI().getPath();
        String trimmed = request.trim();
        int code;
        String body;
        if (!"POST".equals(exchange.getRequestMethod())) {
            code = 405;
            body = "{\"error\":\"" + quote(exchange.getRequestMethod()) + " not allowed\",\"path\":\"" + quote(path) + "\"}";
        } else if (!trimmed.startsWith("{") || !trimmed.endsWith("}")) {
            code = 400;
            body = "{\"error\":\"body is not a JSON object\",\"path\":\"" + quote(path) + "\",\"length\":" + request.length() + "}";
        } else {
            code = 200;
            StringBuilder headers = new StringBuilder();
            for (Map.Entry<String, List<String>> h : new TreeMap<>(exchange.getRequestHeaders()).entrySet()) {
                if (headers.length() > 0) headers.append(',');
                headers.append('"').append(quote(h.getKey())).append("\":\"").append(quote(String.join(",", h.getValue()))).append('"');
            }
            body = "{\"path\":\"" + quote(path) + "\",\"headers\":{" + headers + "},\"received\":" + trimmed
                    + ",\"sha256\":\"" + sha256(request) + "\"}";
        }
        byte[] out = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.getResponseHeaders().set("signature", sign(body));
        exchange.sendResponseHeaders(code, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private static String sha256(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)))
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String quote(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
