/*
 * Wraps one TCP or TLS connection for a single connect and disconnect cycle. Connecting and the
 * blocking read loop run on a new thread, writes run on a single-thread executor, and events reach
 * the delegate mostly by posting to the given Handler. The flags hasConnected, connecting and
 * connected track the life cycle, and connecting is checked under connectingLock so that a
 * disconnect during the connect attempt cancels it. Closing is queued on the write executor behind
 * any pending writes, and the executor is then shut down.
 */
package com.ixdaria.android;

import android.os.Handler;

import com.ixdaria.dependencies.DependencyInjector;
import com.galroren.exception.ExceptionHandler;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.SocketFactory;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AndroidSocket {
    private static final Logger logger = LoggerFactory.getLogger("AndroidSocket");

    /**
     * Connect, failure, read and close-driven disconnect callbacks arrive on the Handler's thread.
     * A direct disconnect call reports socketDidDisconnect on the caller's thread instead.
     */
    public interface AndroidSocketDelegate {
        void socketDidConnect(AndroidSocket socket);
        void socketDidFailToConnect(AndroidSocket socket, Throwable t);
        void socketDidReadData(AndroidSocket socket, ByteBuffer data);
        void socketDidDisconnect(AndroidSocket socket, Throwable t);
    }

    /**
     * Lets the connect thread and disconnect agree on whether a connect attempt is still wanted.
     */
    Object connectingLock = new Object();

    Socket socket;

    private Handler handler;
    private AndroidSocketDelegate delegate;
    private ExceptionHandler exceptionHandler;

    /**
     * Set at the start of connect and kept after disconnect, so the getters still report them.
     */
    String connectedHost;
    int connectedPort;

    /**
     * Set by the first connect and never cleared, so an instance can connect only once.
     */
    boolean hasConnected;
    boolean connecting;
    boolean connected;

    private ExecutorService writeExecutorService;

    public AndroidSocket(AndroidSocketDelegate delegate, Handler handler) {
        this.delegate = delegate;
        this.handler = handler;
        // A single thread keeps writes in submission order, and the close queued later runs only
        // after them.
        this.writeExecutorService = Executors.newSingleThreadExecutor();

        // The exception handler is filled by injection through setExceptionHandler and is read on
        // every failure path.
        DependencyInjector.requestInjection(this, "ExceptionHandler", "exceptionHandler");
    }

    public void connect(final SocketFactory socketFactory, final String host, final int port) {
        // A second connect throws, even after a disconnect.
        if (this.hasConnected) {
            throw new RuntimeException("Don't re-use an AndroidSocket instance");
        }

        this.connectedHost = host;
        this.connectedPort = port;
        this.hasConnected = true;
        this.connecting = true;

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The socket is assigned on the background thread; send and close read this
                    // field later.
                    AndroidSocket.this.socket = socketFactory.createSocket();

                    final Socket finalSocket = AndroidSocket.this.socket;
                    // Disabling Nagle's algorithm sends small writes immediately instead of
                    // batching them.
                    finalSocket.setTcpNoDelay(true);

                    SocketAddress socketAddress = new InetSocketAddress(host, port);

                    finalSocket.connect(socketAddress);

                    if (socketFactory instanceof SSLSocketFactory) {
                        // Hostname checking applies only to SSL socket factories in non-debug
                        // builds. getSession completes the TLS handshake if needed, and a host
                        // mismatch is thrown as an SSLHandshakeException into the catch below.
                        boolean checkHostname = !AndroidUtils.isDebugBuild();

                        if (checkHostname) {
                            // Verify that the certificate matches the requested host.
                            HostnameVerifier hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
                            SSLSession sslSession = ((SSLSocket) finalSocket).getSession();
                            if (!hostnameVerifier.verify(host, sslSession)) {
                                throw new SSLHandshakeException("Expected " + host + ", found " + sslSession.getPeerPrincipal());
                            }
                        }
                    }
                } catch (final Throwable t) {
                    {
                        // On failure, the error is reported and the socket closed. If disconnect
                        // has already cleared connecting, it has told the delegate, so no failure
                        // callback follows.
                        AndroidSocket.this.exceptionHandler.handleException(t);
                        AndroidSocket.this.closeSocket();

                        synchronized (connectingLock) {
                            if (!connecting) {
                                // Connection attempt was cancelled. Bail out.

                                return;
                            }
                        }

                        AndroidSocket.this.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (AndroidSocket.this.delegate != null) {
                                    AndroidSocket.this.delegate.socketDidFailToConnect(AndroidSocket.this, t);
                                }
                            }
                        });

                        return;
                    }
                }

                // A disconnect that arrived during the connect has cleared connecting, so the new
                // socket is closed without telling the delegate.
                synchronized (connectingLock) {
                    if (!connecting) {
                        // Connection attempt was cancelled. Bail out.
                        AndroidSocket.this.closeSocket();
                        return;
                    }

                    AndroidSocket.this.connected = true;
                    AndroidSocket.this.connecting = false;
                }

                // socketDidConnect runs later on the Handler's thread and rechecks connected, in
                // case a disconnect slips in first.
                AndroidSocket.this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        AndroidSocket.this.socketDidConnect();
                    }
                });

                // The 2048-byte buffer is reused for every read. Each chunk is therefore copied
                // into its own ByteBuffer before posting; for example, a 300-byte read gives a
                // buffer with position 0 and limit 300.
                byte[] buffer = new byte[2048];

                try {
                    InputStream inputStream = AndroidSocket.this.socket.getInputStream();

                    int readCount = inputStream.read(buffer);
                    // A clean end of stream (-1) ends the loop and then calls socketDidClose with
                    // no cause.
                    while (readCount != -1) {
                        // A read of zero bytes posts nothing and loops again.
                        if (readCount > 0) {
                            final ByteBuffer byteBuffer = ByteBuffer.allocate(readCount);
                            byteBuffer.put(buffer, 0, readCount);
                            ((Buffer) byteBuffer).flip();

                            AndroidSocket.this.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    AndroidSocket.this.socketDidReadData(byteBuffer);
                                }
                            });
                        }

                        readCount = inputStream.read(buffer);
                    }

                    AndroidSocket.this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            AndroidSocket.this.socketDidClose(null);
                        }
                    });
                } catch (final Throwable t1) {
                    // For any read failure, disconnect in socketDidClose
                    AndroidSocket.this.exceptionHandler.handleException(t1);

                    // Closing the socket from disconnect makes the blocked read throw.
                    // socketDidClose then finds connected already false and does nothing more.
                    AndroidSocket.this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            AndroidSocket.this.socketDidClose(t1);
                        }
                    });
                }
            }
        }).start();
    }

    public void send(final byte[] data) {
        // The check runs on the caller's thread before queueing; queued writes run in order on the
        // write thread.
        if (!connected) {
            throw new RuntimeException("Attempt to send data on a socket that isn't connected");
        }

        writeExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // A failed write reports the error and posts socketDidClose with that cause,
                    // so the delegate hears about the disconnect on the Handler's thread.
                    AndroidSocket.this.socket.getOutputStream().write(data);
                } catch (final Throwable t) {
                    AndroidSocket.this.exceptionHandler.handleException(t);

                    // Post a disconnect ... use postDelayed so that the disconnect is async.
                    AndroidSocket.this.handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            AndroidSocket.this.socketDidClose(t);
                        }
                    }, 0);
                }

            }
        });
    }

    protected void socketDidConnect() {
        // Drops a connect notice that runs after a disconnect.
        if (connected && this.delegate != null) {
            this.delegate.socketDidConnect(this);
        }
    }

    protected void socketDidReadData(ByteBuffer data) {
        // Drops read data that arrives after the connection is marked closed.
        if (connected && this.delegate != null) {
            this.delegate.socketDidReadData(this, data);
        }
    }

    protected void socketDidClose(Throwable t) {
        // Only the first close acts. Clearing connected first makes later read or write failures
        // no-ops, and shutdown lets the queued close finish while rejecting new tasks.
        if (connected) {
            connected = false;
            writeExecutorService.execute(new Runnable() {
                @Override
                public void run() {
                    AndroidSocket.this.closeSocket();
                }
            });
            // The write thread ends once the close has run.
            writeExecutorService.shutdown();
            if (this.delegate != null) {
                this.delegate.socketDidDisconnect(this, t);
            }
        }
    }

    /**
     * Errors while closing are reported and logged at debug level, not rethrown.
     */
    private void closeSocket() {
        try {
            if (this.socket != null) {
                this.socket.close();
            }
        } catch (Throwable t) {
            this.exceptionHandler.handleException(t);
            logger.debug("Exception closing socket", t);
        }
    }

    /**
     * When connected, this behaves like socketDidClose with a null cause, but it calls the
     * delegate synchronously.
     */
    public void disconnect() {
        if (connected) {
            connected = false;

            writeExecutorService.execute(new Runnable() {
                @Override
                public void run() {
                    AndroidSocket.this.closeSocket();
                }
            });
            // The write thread ends once the close has run.
            writeExecutorService.shutdown();

            if (this.delegate != null) {
                this.delegate.socketDidDisconnect(this, null);
            }
        } else {
            // While a connect is in progress, clearing connecting under the lock makes the connect
            // thread close the socket and stay silent, and the delegate is told here with a null
            // cause.
            boolean wasConnecting = false;

            synchronized (connectingLock) {
                if (connecting) {
                    wasConnecting = true;
                    connecting = false;
                }
            }

            if (wasConnecting && this.delegate != null) {
                this.delegate.socketDidDisconnect(this, null);
            } else if (!wasConnecting && connected) {
                disconnect();
            }
        }
    }

    /**
     * The flush is queued behind any pending sends on the write thread; disconnect is then posted
     * to the Handler's thread.
     */
    public void disconnectAfterWriting() {
        writeExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Flush pending writes before closing ... otherwise unsent data gets cut off.
                    AndroidSocket.this.socket.getOutputStream().flush();
                } catch (final Throwable t) {
                    AndroidSocket.this.exceptionHandler.handleException(t);
                }

                // Post a disconnect ... use postDelayed so that the disconnect is async.
                AndroidSocket.this.handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        AndroidSocket.this.disconnect();
                    }
                }, 0);
            }
        });
    }

    public void setExceptionHandler(ExceptionHandler exceptionHandler) {
        this.exceptionHandler = exceptionHandler;
    }

    public void setDelegate(AndroidSocketDelegate delegate) {
        this.delegate = delegate;
    }

    public boolean isConnected() {
        return connected;
    }

    public String getConnectedHost() {
        return connectedHost;
    }

    public int getConnectedPort() {
        return connectedPort;
    }
}
