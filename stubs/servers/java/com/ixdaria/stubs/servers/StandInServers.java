// Starts and stops the stand-ins for the game's servers, on this machine only (the loopback
// address, free ports), and points this JVM at them while they run:
// - the config server and the static content server (ConfigServer, HTTPS), reached under the host
//   names the code names itself through FixedHostTunnel, the JVM's ProxySelector while running (the
//   other fixed hosts of the code, which have no stand-in, get 404 from it);
// - the support API (SupportApiServer) and the account API (AccountApiServer, on an AccountStore),
//   plain HTTP, whose hosts and ports config.json gives the app;
// - the room and game servers (TLS), whose "host:port" list config.json gives the app (see
//   startRoomAndGameServers);
// - the JVM's default TLS context (SSLContext and HttpsURLConnection defaults) trusts the stand-in
//   certificate (StandInTls).
// The settings that were there before come back on stop().
package com.ixdaria.stubs.servers;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.UnknownHostException;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public class StandInServers {

    /**
     * config.json placeholders ("@NAME@" in the data file): the address every stand-in listens on,
     * the two HTTP APIs' ports, and the room servers' "host:port" list (a JSON array).
     */
    public static final String StandInHostPlaceholder = "STAND_IN_HOST";
    public static final String AccountApiPortPlaceholder = "ACCOUNT_API_PORT";
    public static final String SupportApiPortPlaceholder = "SUPPORT_API_PORT";
    public static final String RoomServerHostPortPairsPlaceholder = "ROOM_SERVER_HOST_PORT_PAIRS";

    private static StandInServers running;

    private final InetAddress address;
    private final Map<String, String> configValues = new ConcurrentHashMap<>();

    private StandInTls tls;
    private ApiKeys apiKeys;
    private AccountStore accounts;
    private ConfigServer configServer;
    private SupportApiServer supportApi;
    private AccountApiServer accountApi;
    private FixedHostTunnel tunnel;
    private MultiplayerServers multiplayerServers;

    private boolean jvmSettingsInstalled;
    private ProxySelector previousProxySelector;
    private SSLContext previousSslContext;
    private SSLSocketFactory previousHttpsSocketFactory;

    public StandInServers() {
        try {
            // The loopback address, named without a lookup.
            this.address = InetAddress.getByAddress("localhost", new byte[] { 127, 0, 0, 1 });
        } catch (UnknownHostException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The stand-ins that are running in this JVM, or null.
     */
    public static synchronized StandInServers getRunning() {
        return running;
    }

    /**
     * Starts every stand-in and points the JVM at them. One set runs at a time in a JVM.
     */
    public StandInServers start() throws IOException {
        synchronized (StandInServers.class) {
            if (running != null) {
                throw new IllegalStateException("The stand-in servers are already running; stop them first");
            }
            running = this;
        }

        try {
            tls = StandInTls.load();
            apiKeys = ApiKeys.load();
            accounts = new AccountStore();

            supportApi = new SupportApiServer(apiKeys);
            supportApi.start(address);
            accountApi = new AccountApiServer(accounts, apiKeys);
            accountApi.start(address);
            configServer = new ConfigServer(tls.getServerContext(), configValues::get);
            configServer.start(address);

            configValues.put(StandInHostPlaceholder, "\"" + address.getHostAddress() + "\"");
            configValues.put(SupportApiPortPlaceholder, Integer.toString(supportApi.getPort()));
            configValues.put(AccountApiPortPlaceholder, Integer.toString(accountApi.getPort()));
            configValues.put(RoomServerHostPortPairsPlaceholder, "[]");

            Map<String, InetSocketAddress> routes = new LinkedHashMap<>();
            routes.put(ConfigServer.ConfigHost, new InetSocketAddress(address, configServer.getPort()));
            routes.put(ConfigServer.StaticHost, new InetSocketAddress(address, configServer.getPort()));
            // The other hosts the code names (the feedback form's, the ad tester's) have no stand-in:
            // their requests come here too and get 404, so none of them leaves this machine.
            for (String host : ConfigServer.UnservedHosts) {
                routes.put(host, new InetSocketAddress(address, configServer.getPort()));
            }
            tunnel = new FixedHostTunnel(routes);
            tunnel.start(address);

            installJvmSettings();

            startRoomAndGameServers();
        } catch (IOException | RuntimeException e) {
            stop();
            throw e;
        }

        System.out.printf("[stand-in servers] config and static hosts (https, via tunnel port %d) on %s:%d, support API on %d,"
                + " account API on %d%n", tunnel.getPort(), address.getHostAddress(), configServer.getPort(), supportApi.getPort(),
                accountApi.getPort());
        return this;
    }

    /**
     * Stops every stand-in and gives the JVM its earlier settings back.
     */
    public void stop() {
        stopRoomAndGameServers();

        restoreJvmSettings();

        if (tunnel != null) {
            tunnel.stop();
        }
        if (configServer != null) {
            configServer.stop();
        }
        if (accountApi != null) {
            accountApi.stop();
        }
        if (supportApi != null) {
            supportApi.stop();
        }

        synchronized (StandInServers.class) {
            if (running == this) {
                running = null;
            }
        }
    }

    private void installJvmSettings() throws IOException {
        try {
            previousSslContext = SSLContext.getDefault();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        previousHttpsSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        previousProxySelector = ProxySelector.getDefault();
        jvmSettingsInstalled = true;

        ProxySelector.setDefault(tunnel.proxySelector(previousProxySelector));
        // SSLSocketFactory.getDefault() (the room connection's sockets) reads SSLContext.getDefault()
        // on each call; HttpsURLConnection (Volley's HurlStack) keeps a factory of its own.
        SSLContext.setDefault(tls.getClientContext());
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getClientContext().getSocketFactory());
    }

    private void restoreJvmSettings() {
        if (jvmSettingsInstalled) {
            ProxySelector.setDefault(previousProxySelector);
            SSLContext.setDefault(previousSslContext);
            HttpsURLConnection.setDefaultSSLSocketFactory(previousHttpsSocketFactory);
            jvmSettingsInstalled = false;
        }
    }

    // ---- The room and game servers (TLS) ------------------------------------------------------

    /**
     * Starts the room and game server stand-ins, after all the others (so they can use
     * getAccounts(), getApiKeys(), getTls().getServerContext() and getAddress()), and gives
     * config.json their list: setRoomServerHostPortPairs(...). Until they are here, config.json names
     * no room server.
     */
    private void startRoomAndGameServers() throws IOException {
        multiplayerServers = new MultiplayerServers(accounts, apiKeys, tls.getServerContext());
        multiplayerServers.start(address);

        setRoomServerHostPortPairs(Collections.singletonList(multiplayerServers.getRoomServerHostPort()));
    }

    /**
     * Stops what startRoomAndGameServers started; runs first in stop(), also after a failed start.
     */
    private void stopRoomAndGameServers() {
        if (multiplayerServers != null) {
            multiplayerServers.stop();
            multiplayerServers = null;
        }
    }

    /**
     * The room servers config.json's RoomServerHostPortPairs names, e.g. "127.0.0.1:40001".
     */
    public void setRoomServerHostPortPairs(List<String> hostPortPairs) {
        StringBuilder json = new StringBuilder("[");
        for (String pair : hostPortPairs) {
            if (json.length() > 1) {
                json.append(',');
            }
            json.append('"').append(pair.replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
        }
        configValues.put(RoomServerHostPortPairsPlaceholder, json.append(']').toString());
    }

    // ---- Access --------------------------------------------------------------------------------

    /**
     * Sets the JSON value that replaces the placeholder "@name@" in the config server's JSON files.
     */
    public void setConfigValue(String name, String jsonValue) {
        configValues.put(name, jsonValue);
    }

    public String getConfigValue(String name) {
        return configValues.get(name);
    }

    /**
     * The loopback address every stand-in listens on.
     */
    public InetAddress getAddress() {
        return address;
    }

    public AccountStore getAccounts() {
        return accounts;
    }

    public ApiKeys getApiKeys() {
        return apiKeys;
    }

    public StandInTls getTls() {
        return tls;
    }

    public SupportApiServer getSupportApi() {
        return supportApi;
    }

    public AccountApiServer getAccountApi() {
        return accountApi;
    }

    public ConfigServer getConfigServer() {
        return configServer;
    }

    public MultiplayerServers getMultiplayerServers() {
        return multiplayerServers;
    }

    /**
     * A small pool of daemon threads for one server, so a JVM never waits for the stand-ins to exit.
     */
    static ExecutorService newExecutor(final String name) {
        final AtomicInteger count = new AtomicInteger();
        return Executors.newFixedThreadPool(4, runnable -> {
            Thread thread = new Thread(runnable, "stand-in-" + name + "-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        });
    }
}
