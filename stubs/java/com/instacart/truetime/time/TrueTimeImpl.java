/*
 * Stand-in for the TrueTime library (not served by the registry): a plain SNTP client (RFC 4330)
 * that asks one server. The server is the system property truetime.host
 * (default time.google.com), port truetime.port (default 123). See the README.
 */
package com.instacart.truetime.time;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.Date;

public class TrueTimeImpl implements TrueTime {
    static final long SECONDS_1900_TO_1970 = 2208988800L;
    static final int TIMEOUT_MILLIS = 3000;

    /** The server's time at the sync and the monotonic clock's reading then, kept together. */
    private volatile long[] synced;

    /** Asks the time server once; without an answer the time stays unknown. */
    public void sync() {
        try {
            long offset = requestOffset(System.getProperty("truetime.host", "time.google.com"),
                    Integer.getInteger("truetime.port", 123));
            long nanos = System.nanoTime();
            synced = new long[]{System.currentTimeMillis() + offset, nanos};
        } catch (Exception ignored) {
            // no answer: the time stays unknown
        }
    }

    @Override
    public boolean hasTheTime() {
        return synced != null;
    }

    /** The server's time at the sync plus the time passed since on the monotonic clock. */
    @Override
    public Date nowTrueOnly() {
        long[] sync = synced;
        if (sync == null) {
            throw new IllegalStateException("TrueTime was not synced");
        }
        return new Date(sync[0] + (System.nanoTime() - sync[1]) / 1_000_000);
    }

    /** The server's clock minus this machine's, from one SNTP request. */
    static long requestOffset(String host, int port) throws Exception {
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(TIMEOUT_MILLIS);
            byte[] buffer = new byte[48];
            buffer[0] = 0x1B; // version 3, client mode
            long sent = System.currentTimeMillis();
            writeTimestamp(buffer, 40, sent);
            socket.send(new DatagramPacket(buffer, buffer.length, InetAddress.getByName(host), port));
            DatagramPacket answer = new DatagramPacket(new byte[48], 48);
            socket.receive(answer);
            long received = System.currentTimeMillis();
            byte[] data = answer.getData();
            if (answer.getLength() < 48 || (data[0] & 0x7) != 4) {
                throw new IllegalStateException("not an SNTP server answer");
            }
            long serverReceived = readTimestamp(data, 32);
            long serverSent = readTimestamp(data, 40);
            return ((serverReceived - sent) + (serverSent - received)) / 2;
        }
    }

    static long readTimestamp(byte[] data, int offset) {
        ByteBuffer buffer = ByteBuffer.wrap(data, offset, 8);
        long seconds = buffer.getInt() & 0xFFFFFFFFL;
        long fraction = buffer.getInt() & 0xFFFFFFFFL;
        return (seconds - SECONDS_1900_TO_1970) * 1000 + fraction * 1000 / 0x100000000L;
    }

    static void writeTimestamp(byte[] data, int offset, long millis) {
        long seconds = millis / 1000 + SECONDS_1900_TO_1970;
        long fraction = (millis % 1000) * 0x100000000L / 1000;
        ByteBuffer.wrap(data, offset, 8).putInt((int) seconds).putInt((int) fraction);
    }
}
