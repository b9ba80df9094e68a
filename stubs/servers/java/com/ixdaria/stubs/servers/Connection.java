// Stand-in for one client connection of the game's multiplayer servers (room or game server):
// a TLS socket on this machine that reads the client's frames with the project's ProtocolDecoder
// and writes with its ProtocolEncoder. Reading runs on its own thread and hands each message to
// the server under the servers' lock; writes are encoded at once and written in order by a
// writer thread, so the server never waits on a client.
package com.ixdaria.stubs.servers;

import com.ixdaria.multiplayer.GameMessage;
import com.ixdaria.multiplayer.ProtocolDecoder;
import com.ixdaria.multiplayer.ProtocolEncoder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class Connection {
    private static final Logger logger = LoggerFactory.getLogger("StandInConnection");

    private static final byte[] Closing = new byte[0];

    /** Nothing received for this long (the client sends heartbeats every 15 s) closes it. */
    private static final int ReadTimeoutMillis = 120000;

    private final MessageServer server;
    private final Socket socket;
    private final ProtocolEncoder encoder = new ProtocolEncoder();
    private final ProtocolDecoder decoder = new ProtocolDecoder();
    private final BlockingQueue<byte[]> writes = new LinkedBlockingQueue<>();

    private volatile boolean closed;
    private boolean closeReported;

    /** What the server keeps for this connection (its client record). */
    Object attachment;

    Connection(MessageServer server, Socket socket) {
        this.server = server;
        this.socket = socket;
    }

    void start() {
        Thread reader = new Thread(this::readLoop, server.getName() + "-reader-" + socket.getPort());
        reader.setDaemon(true);
        reader.start();

        Thread writer = new Thread(this::writeLoop, server.getName() + "-writer-" + socket.getPort());
        writer.setDaemon(true);
        writer.start();
    }

    /**
     * Encodes now (the message may change later, e.g. its ack when it is sent again) and queues
     * the bytes. Messages to a closed connection are dropped.
     */
    void send(GameMessage message) {
        if (closed) {
            return;
        }

        logger.debug("{} SEND {}", server.getName(), message);

        writes.add(encoder.encode(message));
    }

    /**
     * Lets the queued writes go out, then closes the socket; the reader then reports the close.
     */
    void close() {
        if (!closed) {
            closed = true;
            writes.add(Closing);
        }
    }

    boolean isClosed() {
        return closed;
    }

    private void readLoop() {
        byte[] buffer = new byte[16384];

        try {
            socket.setSoTimeout(ReadTimeoutMillis);
            InputStream in = socket.getInputStream();

            int read;
            while (!closed && (read = in.read(buffer)) != -1) {
                List<GameMessage> messages = decoder.decode(ByteBuffer.wrap(buffer, 0, read));

                for (GameMessage message : messages) {
                    logger.debug("{} RECEIVED {}", server.getName(), message);

                    synchronized (server.lock) {
                        if (closed) {
                            break;
                        }

                        try {
                            server.messageReceived(this, message);
                        } catch (RuntimeException e) {
                            logger.error("{}: error handling '{}'", server.getName(), message.getName(), e);
                        }
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            if (!closed) {
                logger.debug("{}: connection ended: {}", server.getName(), e.toString());
            }
        } finally {
            closed = true;
            writes.add(Closing);
            reportClosed();
        }
    }

    private void writeLoop() {
        try {
            OutputStream out = socket.getOutputStream();

            while (true) {
                byte[] bytes = writes.take();
                if (bytes == Closing) {
                    break;
                }

                out.write(bytes);

                if (writes.isEmpty()) {
                    out.flush();
                }
            }

            out.flush();
        } catch (IOException | InterruptedException e) {
            logger.debug("{}: write ended: {}", server.getName(), e.toString());
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                // closing anyway
            }
        }
    }

    private void reportClosed() {
        synchronized (server.lock) {
            if (!closeReported) {
                closeReported = true;

                try {
                    server.connectionClosed(this);
                } catch (RuntimeException e) {
                    logger.error("{}: error after a connection closed", server.getName(), e);
                }
            }
        }
    }
}
