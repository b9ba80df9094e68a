// Stand-in for the game's config server and static content server, the two hosts the code names
// itself (AndroidUtils.getClientConfigUrl, MenuMessageBuilder): HTTPS with the stand-in
// certificate. config-v2.appconfig.example serves
// /client-configs/{production|beta/<version>|debug/<env>}/<appGroup>/<os>/<file> from
// config-server/<os>/<file> (config.json, menuScreenMessageData.json, multiplayer/systemStatus-v3.json,
// multiplayer/tour2.json), with the stand-ins' hosts and ports filled in; static-v2.example serves
// /apps/shared/... from static-server/apps/shared/... (the menu message template, the tour images).
package com.ixdaria.stubs.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

public class ConfigServer {

    public static final String ConfigHost = "config-v2.appconfig.example";
    public static final String StaticHost = "static-v2.example";

    /**
     * Hosts the code names that have no stand-in (UserSatisfactionDialog's feedback form,
     * AdTesterSelectionActivity's config): routed here all the same, and answered with 404.
     */
    public static final String[] UnservedHosts = { "config.example", "adtester-config.example" };

    /**
     * The app group whose files are here: the one of the app package com.ixdaria.hearts.
     */
    private static final String AppGroup = "hearts";

    /**
     * A placeholder in a served JSON file: a JSON string "@NAME@", replaced with the JSON value
     * that the stand-ins give NAME when the file is served.
     */
    private static final Pattern Placeholder = Pattern.compile("\"@([A-Z0-9_]+)@\"");

    private final SSLContext sslContext;
    private final Function<String, String> placeholderValues;
    private HttpsServer server;
    private ExecutorService executor;

    ConfigServer(SSLContext sslContext, Function<String, String> placeholderValues) {
        this.sslContext = sslContext;
        this.placeholderValues = placeholderValues;
    }

    void start(InetAddress address) throws IOException {
        server = HttpsServer.create(new InetSocketAddress(address, 0), 32);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        executor = StandInServers.newExecutor("config-server");
        server.setExecutor(executor);
        server.createContext("/", this::handle);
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

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (!"GET".equalsIgnoreCase(exchange.getRequestMethod()) && !"HEAD".equalsIgnoreCase(exchange.getRequestMethod())) {
                sendNotFound(exchange, 405);
                return;
            }

            String host = exchange.getRequestHeaders().getFirst("Host");
            host = (host == null) ? "" : host.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
            String path = exchange.getRequestURI().getPath();

            String dataPath = null;
            if (host.equals(ConfigHost)) {
                dataPath = configDataPath(path);
            } else if (host.equals(StaticHost) && path.startsWith("/apps/shared/")) {
                dataPath = "static-server" + path;
            }

            byte[] body = (dataPath == null) ? null : readDataFile(dataPath);
            if (body == null) {
                sendNotFound(exchange, 404);
                return;
            }

            if (dataPath.endsWith(".json")) {
                body = fillInPlaceholders(new String(body, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            }
            HttpExchanges.send(exchange, 200, HttpExchanges.contentTypeFor(dataPath), body);
        } finally {
            exchange.close();
        }
    }

    /**
     * The data file for a config URL path, or null when the path is not one the client builds.
     */
    static String configDataPath(String path) {
        if (!path.startsWith("/client-configs/")) {
            return null;
        }

        List<String> segments = Arrays.asList(path.substring("/client-configs/".length()).split("/"));
        int appGroupIndex;
        if (segments.size() == 4 && segments.get(0).equals("production")) {
            appGroupIndex = 1;      // production/<group>/<os>/<file>
        } else if (segments.size() == 5 && segments.get(0).equals("beta")) {
            appGroupIndex = 1;      // beta/<group>/<version>/<os>/<file>
        } else if (segments.size() == 5 && segments.get(0).equals("debug")) {
            appGroupIndex = 2;      // debug/<env>/<group>/<os>/<file>
        } else {
            return null;
        }

        if (!segments.get(appGroupIndex).equals(AppGroup)) {
            return null;
        }
        return String.format("config-server/%s/%s", segments.get(segments.size() - 2), segments.get(segments.size() - 1));
    }

    private static byte[] readDataFile(String dataPath) throws IOException {
        for (String segment : dataPath.split("/")) {
            if (!StandInData.isSafeSegment(segment)) {
                return null;
            }
        }
        return StandInData.readBytes(dataPath);
    }

    String fillInPlaceholders(String json) {
        Matcher matcher = Placeholder.matcher(json);
        StringBuilder filled = new StringBuilder();
        while (matcher.find()) {
            String value = placeholderValues.apply(matcher.group(1));
            matcher.appendReplacement(filled, Matcher.quoteReplacement((value != null) ? value : matcher.group()));
        }
        matcher.appendTail(filled);
        return filled.toString();
    }

    private static void sendNotFound(HttpExchange exchange, int status) throws IOException {
        HttpExchanges.send(exchange, status, "text/plain; charset=utf-8", "Not found".getBytes(StandardCharsets.UTF_8));
    }
}
