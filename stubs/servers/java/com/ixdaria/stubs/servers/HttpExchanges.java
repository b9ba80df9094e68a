// Part of the stand-ins for the game's servers: reading request parameters (query string and
// form body) and writing answers, for the com.sun.net.httpserver handlers.
package com.ixdaria.stubs.servers;

import com.galroren.json.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

final class HttpExchanges {

    /**
     * Large enough for the biggest upload the client makes (logRawData: a Base64 screenshot or web
     * archive).
     */
    static final int MaxBodyBytes = 32 * 1024 * 1024;

    private HttpExchanges() {
    }

    static class TooLargeException extends IOException {
        TooLargeException() {
            super("Request body too large");
        }
    }

    /**
     * The query string's parameters, plus those of a form-encoded body. A name given twice keeps
     * its last value.
     */
    static Map<String, String> parameters(HttpExchange exchange) throws IOException {
        Map<String, String> parameters = new LinkedHashMap<>();

        addEncoded(parameters, exchange.getRequestURI().getRawQuery());

        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if ("POST".equalsIgnoreCase(exchange.getRequestMethod()) && contentType != null
                && contentType.toLowerCase().startsWith("application/x-www-form-urlencoded")) {
            addEncoded(parameters, new String(readBody(exchange), StandardCharsets.UTF_8));
        }

        return parameters;
    }

    private static void addEncoded(Map<String, String> parameters, String encoded) {
        if (encoded == null || encoded.isEmpty()) {
            return;
        }

        for (String pair : encoded.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int equals = pair.indexOf('=');
            String name = (equals < 0) ? pair : pair.substring(0, equals);
            String value = (equals < 0) ? "" : pair.substring(equals + 1);
            parameters.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    static byte[] readBody(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[16384];

        try (InputStream in = exchange.getRequestBody()) {
            int read;
            while ((read = in.read(buffer)) > 0) {
                if (body.size() + read > MaxBodyBytes) {
                    throw new TooLargeException();
                }
                body.write(buffer, 0, read);
            }
        }

        return body.toByteArray();
    }

    static void sendJson(HttpExchange exchange, int status, JsonObject json) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    static void sendError(HttpExchange exchange, int status, String errorType) throws IOException {
        sendJson(exchange, status, new JsonObject().put("success", false).put("error", errorType));
    }

    /**
     * Answers are computed per request, so none is cacheable.
     */
    static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.getResponseHeaders().set("Cache-Control", "no-cache");

        boolean head = "HEAD".equalsIgnoreCase(exchange.getRequestMethod());
        exchange.sendResponseHeaders(status, head ? -1 : (body.length == 0 ? -1 : body.length));

        try (OutputStream out = exchange.getResponseBody()) {
            if (!head) {
                out.write(body);
            }
        }
    }

    static String contentTypeFor(String path) {
        if (path.endsWith(".json")) {
            return "application/json; charset=utf-8";
        } else if (path.endsWith(".html")) {
            return "text/html; charset=utf-8";
        } else if (path.endsWith(".svg")) {
            return "image/svg+xml";
        } else if (path.endsWith(".png")) {
            return "image/png";
        }
        return "application/octet-stream";
    }

    static int intParameter(Map<String, String> parameters, String name, int defaultValue) {
        try {
            return Integer.parseInt(parameters.get(name));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    static long longParameter(Map<String, String> parameters, String name, long defaultValue) {
        try {
            return Long.parseLong(parameters.get(name));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
