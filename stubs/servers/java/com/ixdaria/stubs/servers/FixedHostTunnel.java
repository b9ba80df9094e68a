// Stand-in for the route from this JVM to the host names that the code names itself
// (config-v2.appconfig.example, static-v2.example on port 443): a ProxySelector, installed as the
// JVM's default, hands https requests for exactly those hosts to a small HTTP CONNECT tunnel on the
// loopback address, and the tunnel connects them to the local server that stands in for the host.
// The client still sees its own URL, host name and port, and checks the TLS certificate against
// that host name; it resolves no name and needs no port 443 here. Requests for other hosts go to
// the selector that was there before.
package com.ixdaria.stubs.servers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;

class FixedHostTunnel {

    private static final int HttpsPort = 443;
    private static final int MaxHeaderBytes = 8192;
    private static final int HeaderTimeoutMillis = 15000;
    private static final int MaxTunnels = 64;

    /**
     * Host name (lower case) to the local address of its stand-in.
     */
    private final Map<String, InetSocketAddress> routes;
    private final Set<Socket> openSockets = ConcurrentHashMap.newKeySet();
    private final Semaphore tunnelPermits = new Semaphore(MaxTunnels);
    private ServerSocket serverSocket;
    private volatile boolean running;

    FixedHostTunnel(Map<String, InetSocketAddress> routes) {
        this.routes = new ConcurrentHashMap<>();
        for (Map.Entry<String, InetSocketAddress> route : routes.entrySet()) {
            this.routes.put(route.getKey().toLowerCase(Locale.ROOT), route.getValue());
        }
    }

    void start(InetAddress address) throws IOException {
        serverSocket = new ServerSocket(0, 50, address);
        running = true;

        Thread acceptor = new Thread(this::acceptConnections, "stand-in-tunnel-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    void stop() {
        running = false;
        closeQuietly(serverSocket);
        for (Socket socket : openSockets) {
            closeQuietly(socket);
        }
        openSockets.clear();
    }

    int getPort() {
        return serverSocket.getLocalPort();
    }

    /**
     * The JVM-wide selector: this tunnel for https URLs of the routed hosts, fallback (the selector
     * that was installed before, or none) for everything else.
     */
    ProxySelector proxySelector(final ProxySelector fallback) {
        final List<Proxy> viaTunnel = Collections.singletonList(
                new Proxy(Proxy.Type.HTTP, new InetSocketAddress(serverSocket.getInetAddress(), serverSocket.getLocalPort())));

        return new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                String host = uri.getHost();
                if ("https".equalsIgnoreCase(uri.getScheme()) && host != null && routes.containsKey(host.toLowerCase(Locale.ROOT))
                        && (uri.getPort() == -1 || uri.getPort() == HttpsPort)) {
                    return viaTunnel;
                }
                return (fallback != null) ? fallback.select(uri) : Collections.singletonList(Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
                if (fallback != null && !viaTunnel.get(0).address().equals(address)) {
                    fallback.connectFailed(uri, address, e);
                }
            }
        };
    }

    private void acceptConnections() {
        while (running) {
            Socket client;
            try {
                client = serverSocket.accept();
            } catch (IOException e) {
                // Closed by stop(), or a failed accept: the loop ends with the tunnel.
                if (running) {
                    System.out.println("[stand-in tunnel] accept failed: " + e);
                }
                return;
            }

            if (!tunnelPermits.tryAcquire()) {
                reject(client, "503 Service Unavailable");
                continue;
            }
            openSockets.add(client);

            Thread connection = new Thread(() -> {
                try {
                    tunnel(client);
                } finally {
                    openSockets.remove(client);
                    closeQuietly(client);
                    tunnelPermits.release();
                }
            }, "stand-in-tunnel");
            connection.setDaemon(true);
            connection.start();
        }
    }

    /**
     * Reads "CONNECT host:443 HTTP/1.1" and its headers, connects to the host's stand-in, answers
     * 200 and copies bytes both ways until either side closes.
     */
    private void tunnel(Socket client) {
        Socket target = null;
        try {
            client.setSoTimeout(HeaderTimeoutMillis);
            String requestLine = readHeader(client.getInputStream());
            String[] parts = (requestLine == null) ? new String[0] : requestLine.split(" ");

            InetSocketAddress route = null;
            if (parts.length == 3 && parts[0].equals("CONNECT")) {
                int colon = parts[1].lastIndexOf(':');
                if (colon > 0 && parts[1].substring(colon + 1).equals(Integer.toString(HttpsPort))) {
                    route = routes.get(parts[1].substring(0, colon).toLowerCase(Locale.ROOT));
                }
            }
            if (route == null) {
                writeStatus(client, "403 Forbidden");
                return;
            }

            target = new Socket(route.getAddress(), route.getPort());
            openSockets.add(target);
            writeStatus(client, "200 Connection established");
            client.setSoTimeout(0);

            final Socket finalTarget = target;
            Thread upstream = new Thread(() -> copy(client, finalTarget), "stand-in-tunnel-up");
            upstream.setDaemon(true);
            upstream.start();
            copy(finalTarget, client);
            upstream.join(HeaderTimeoutMillis);
        } catch (IOException e) {
            // The client went away, or the stand-in did: the tunnel just ends.
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            if (target != null) {
                openSockets.remove(target);
                closeQuietly(target);
            }
        }
    }

    /**
     * The request line, after reading the whole header (up to the empty line), or null when the
     * client sent none or too much.
     */
    private static String readHeader(InputStream in) throws IOException {
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        int matched = 0;
        byte[] end = { '\r', '\n', '\r', '\n' };

        while (matched < end.length) {
            int b = in.read();
            if (b < 0 || header.size() >= MaxHeaderBytes) {
                return null;
            }
            header.write(b);
            matched = (b == end[matched]) ? matched + 1 : ((b == end[0]) ? 1 : 0);
        }

        String text = header.toString(StandardCharsets.ISO_8859_1);
        return text.substring(0, text.indexOf("\r\n"));
    }

    private static void writeStatus(Socket client, String status) throws IOException {
        OutputStream out = client.getOutputStream();
        out.write(("HTTP/1.1 " + status + "\r\n" + (status.startsWith("200") ? "" : "Content-Length: 0\r\nConnection: close\r\n") + "\r\n")
                .getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }

    private static void reject(Socket client, String status) {
        try {
            writeStatus(client, status);
        } catch (IOException e) {
            // Nothing to tell a client that is gone.
        } finally {
            closeQuietly(client);
        }
    }

    /**
     * Copies until end of stream or an error, then shuts down the receiving side's output so the
     * other direction ends too.
     */
    private static void copy(Socket from, Socket to) {
        byte[] buffer = new byte[16384];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
                out.flush();
            }
        } catch (IOException e) {
            // One side closed: end this direction.
        } finally {
            try {
                to.shutdownOutput();
            } catch (IOException e) {
                closeQuietly(to);
            }
        }
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            // Already closed.
        }
    }
}
