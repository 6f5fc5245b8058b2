/*
 * Serves SNTP over UDP on the loopback address at a port the system picks, answering each 48-byte
 * request from a daemon thread with this machine's clock shifted by offsetMillis. offsetMillis is
 * volatile, so a test can change it while the server runs, and close() ends the loop by making
 * receive throw.
 */
package com.zallador.talsec.security;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;

/** A time server on 127.0.0.1 that answers SNTP requests with its own clock, set apart from this one's. */
public final class SntpResponder implements AutoCloseable {
    private static final long SECONDS_1900_TO_1970 = 2208988800L;
    private final DatagramSocket socket;
    public volatile long offsetMillis;

    public SntpResponder(long offsetMillis) throws SocketException {
        this.offsetMillis = offsetMillis;
        socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::serve);
        thread.setDaemon(true);
        thread.start();
    }

    public int port() {
        return socket.getLocalPort();
    }

    private void serve() {
        try {
            while (true) {
                DatagramPacket request = new DatagramPacket(new byte[48], 48);
                socket.receive(request);
                byte[] answer = new byte[48];
                answer[0] = 0x1C; // version 3, server mode
                long now = System.currentTimeMillis() + offsetMillis;
                // Copies the request's transmit timestamp (bytes 40-47) into the reply's originate
                // field (bytes 24-31), as an SNTP reply echoes it.
                ByteBuffer.wrap(answer).position(24).put(request.getData(), 40, 8);
                putTimestamp(answer, 32, now);
                putTimestamp(answer, 40, now);
                socket.send(new DatagramPacket(answer, 48, request.getSocketAddress()));
            }
        } catch (Exception closed) {
            // the socket was closed
        }
    }

    /**
     * NTP timestamps hold seconds since 1900 in the high four bytes and units of 1/2^32 second in
     * the low four, so 500 ms becomes 0x80000000.
     */
    private static void putTimestamp(byte[] data, int offset, long millis) {
        ByteBuffer.wrap(data, offset, 8).putInt((int) (millis / 1000 + SECONDS_1900_TO_1970))
                .putInt((int) ((millis % 1000) * 0x100000000L / 1000));
    }

    @Override
    public void close() {
        socket.close();
    }
}
