// Stand-in for the game's support API (config SupportApiHost/SupportApiPort): the signed log
// uploads of ApiClient (api/log with its gzip+Base58 text, api/logRawData, api/reportClickthroughUrl,
// api/checkAdvertiserApp), getGeoLocation (GeoLocationService), getStaticContent (the help page that
// HelpContentPrefetcher caches) and getDefaultUserImage (UserImageService). Plain HTTP on the
// loopback address.
package com.ixdaria.stubs.servers;

import com.galroren.json.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;

public class SupportApiServer {

    private static final String LogDataPrefix = "gzb58_";

    /**
     * One upload received through the api/* endpoints: its action ("log", "lograwdata",
     * "reportclickthroughurl", "checkadvertiserapp"), its parameters, and for api/log the decoded
     * text of "data".
     */
    public static class LogEntry {
        private final String action;
        private final Map<String, String> parameters;
        private final String text;

        LogEntry(String action, Map<String, String> parameters, String text) {
            this.action = action;
            this.parameters = Collections.unmodifiableMap(new LinkedHashMap<>(parameters));
            this.text = text;
        }

        public String getAction() {
            return action;
        }

        public String getCategory() {
            return parameters.get("category");
        }

        public Map<String, String> getParameters() {
            return parameters;
        }

        /**
         * The decoded log text (api/log), or null.
         */
        public String getText() {
            return text;
        }
    }

    private final ApiKeys apiKeys;
    private final List<LogEntry> logEntries = new ArrayList<>();
    private volatile String countryCode;
    private volatile String region;
    private HttpServer server;
    private ExecutorService executor;

    SupportApiServer(ApiKeys apiKeys) throws IOException {
        this.apiKeys = apiKeys;

        // A loopback client can't be located: the answer is a setting (data file, or setGeoLocation).
        JsonObject geoLocation = StandInData.readJson("support-api/geo-location.json");
        this.countryCode = geoLocation.getString("countryCode");
        this.region = geoLocation.getString("region");
    }

    void start(InetAddress address) throws IOException {
        server = HttpServer.create(new InetSocketAddress(address, 0), 32);
        executor = StandInServers.newExecutor("support-api");
        server.setExecutor(executor);
        server.createContext("/api/", this::handleApi);
        server.createContext("/getGeoLocation", this::handleGeoLocation);
        server.createContext("/getStaticContent", this::handleStaticContent);
        server.createContext("/getDefaultUserImage", this::handleDefaultUserImage);
        server.start();
    }

    void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * The location getGeoLocation answers from now on.
     */
    public void setGeoLocation(String countryCode, String region) {
        this.countryCode = countryCode;
        this.region = region;
    }

    public List<LogEntry> getLogEntries() {
        synchronized (logEntries) {
            return new ArrayList<>(logEntries);
        }
    }

    private void handleApi(HttpExchange exchange) throws IOException {
        try {
            String action = exchange.getRequestURI().getPath().substring("/api/".length()).toLowerCase(Locale.US);

            Map<String, String> parameters;
            try {
                parameters = HttpExchanges.parameters(exchange);
            } catch (HttpExchanges.TooLargeException e) {
                HttpExchanges.sendError(exchange, 413, "RequestTooLarge");
                return;
            }

            if (!apiKeys.verifyApiRequest(ApiKeys.SupportApi, parameters) || !action.equals(parameters.get("requestAction"))) {
                HttpExchanges.sendError(exchange, 403, "InvalidSignature");
                return;
            }

            String text = null;
            switch (action) {
                case "log": {
                    String data = parameters.get("data");
                    if (data == null) {
                        HttpExchanges.sendError(exchange, 400, "MissingData");
                        return;
                    }
                    try {
                        text = data.startsWith(LogDataPrefix) ? GzipBase58Decoder.decode(data.substring(LogDataPrefix.length())) : data;
                    } catch (IOException e) {
                        HttpExchanges.sendError(exchange, 400, "UndecodableData");
                        return;
                    }
                    System.out.println("[support-api] log " + parameters.get("category") + ": " + abbreviate(text, 300));
                    break;
                }
                case "lograwdata": {
                    int bytes;
                    try {
                        bytes = Base64.getDecoder().decode(parameters.getOrDefault("data", "")).length;
                    } catch (IllegalArgumentException e) {
                        HttpExchanges.sendError(exchange, 400, "UndecodableData");
                        return;
                    }
                    System.out.println("[support-api] raw data " + parameters.get("category") + ": " + bytes + " bytes ("
                            + parameters.get("fileExt") + ")");
                    break;
                }
                case "reportclickthroughurl":
                    System.out.println("[support-api] click-through URL " + parameters.get("url"));
                    break;
                case "checkadvertiserapp":
                    System.out.println("[support-api] advertiser app " + parameters.get("packageId"));
                    break;
                default:
                    HttpExchanges.sendError(exchange, 404, "UnknownAction");
                    return;
            }

            synchronized (logEntries) {
                logEntries.add(new LogEntry(action, parameters, text));
            }
            HttpExchanges.sendJson(exchange, 200, new JsonObject().put("success", true));
        } finally {
            exchange.close();
        }
    }

    private void handleGeoLocation(HttpExchange exchange) throws IOException {
        try {
            HttpExchanges.sendJson(exchange, 200, new JsonObject().put("countryCode", countryCode).put("region", region));
        } finally {
            exchange.close();
        }
    }

    /**
     * support-api/static-content/<appGroupName>/<requestType>.html, e.g. the help page "help2".
     */
    private void handleStaticContent(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> parameters = HttpExchanges.parameters(exchange);
            String appGroupName = parameters.get("appGroupName");
            String requestType = parameters.get("requestType");

            byte[] page = null;
            if (StandInData.isSafeSegment(appGroupName) && StandInData.isSafeSegment(requestType)) {
                page = StandInData.readBytes(String.format("support-api/static-content/%s/%s.html", appGroupName, requestType));
            }

            if (page == null) {
                HttpExchanges.send(exchange, 404, "text/plain; charset=utf-8", "No such content".getBytes());
            } else {
                HttpExchanges.send(exchange, 200, "text/html; charset=utf-8", page);
            }
        } finally {
            exchange.close();
        }
    }

    private void handleDefaultUserImage(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> parameters = HttpExchanges.parameters(exchange);
            long userId = HttpExchanges.longParameter(parameters, "imageUserId", 0);
            int size = HttpExchanges.intParameter(parameters, "size", 198);
            HttpExchanges.send(exchange, 200, "image/png", PlaceholderImage.png(userId, size));
        } finally {
            exchange.close();
        }
    }

    private static String abbreviate(String text, int length) {
        String oneLine = text.replace('\n', ' ');
        return (oneLine.length() <= length) ? oneLine : oneLine.substring(0, length) + "…";
    }
}
