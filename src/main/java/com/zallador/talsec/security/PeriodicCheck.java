/*
 * Runs a once-per-call check that reads a stored time and count from a CounterStore. When more
 * than a day has passed since that time, it sets the store's flag. While the count is below ten,
 * it calls incrementSecond and records a detail entry. It then hands processResult the same
 * three-value CheckResult on every call. The reported strings are built at run time by the private
 * decode, which rewrites a byte array in place against a key array.
 */
package com.zallador.talsec.security;

import android.content.Context;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Reports an event while the stored counter is below {@link #MAX_COUNT}, refreshing the
 * counter state once the stored time is more than a day old.
 */
public class PeriodicCheck extends PeriodicTask {

    public final CounterStore store;
    /**
     * One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000.
     */
    public static final long DAY_MILLIS = 86400000L;
    /**
     * Exclusive bound: a detail is recorded when readCount returns 0 through 9, and not at 10 or
     * above.
     */
    public static final int MAX_COUNT = 10;
    public static final String MESSAGE;

    static {
        byte[] messageBytes = {};
        decode(messageBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        // intern returns the canonical String instance, so equal strings built elsewhere share
        // this object.
        MESSAGE = new String(messageBytes, charset).intern();
    }

    public PeriodicCheck(ReportDispatcher dispatcher, SecurityCallback callback, CounterStore store) {
        super(dispatcher, callback);
        this.store = store;
    }

    public void checkPeriod() {
        final long now = System.currentTimeMillis();

        // A null return means no time is stored, and the day test below is skipped entirely.
        Long firstRun = store.readLong();

        // The comparison is strictly greater. With firstRun = now - 90,000,000 the difference
        // exceeds 86,400,000 and the flag is set; at exactly 86,400,000 it is not.
        if (firstRun != null && (now - firstRun) > DAY_MILLIS) {
            store.setFlag();
        }

        // This runs on every call whatever the day test decided. A count of 9 records a detail and
        // a count of 10 records none.
        if (store.readCount() < MAX_COUNT) {
            store.incrementSecond();
            byte[] tagBytes = {};
            decode(tagBytes, new byte[]{});
            Charset charset = StandardCharsets.UTF_8;
            String tag = new String(tagBytes, charset).intern();
            byte[] messageBytes = {};
            decode(messageBytes, new byte[]{});
            putDetail(tag, new String(messageBytes, charset).intern());
        }

        // The same three values are passed whether or not a detail was recorded above.
        super.processResult(new CheckResult(false, true, true));
    }

    /**
     * Decodes an obfuscated string in place using the given key.
     */
    private static void decode(byte[] data, byte[] key) {
        byte[] keyBuffer = null;
        int index = 0;
        int nextIndex = 0;
        // This is the starting state. Each loop pass derives the switch selector from it by the
        // arithmetic below.
        int state = -1850458006;
        byte[] dataBuffer = null;
        while (true) {
            int shifted = state >>> 8;
            int flag = 1;
            int mixed = shifted - 1 - (~((0x1000000 & state) * (state | 0x1000000)
                    + (0xfeffffff & state) * (~state & 0x1000000)) | shifted);
            int selector = -1700147435 - (mixed & 2 | 2028104049 - mixed);
            // The fallback state is set before the switch, so a case that assigns no state of its
            // own leaves this value for the next pass.
            state = -1396193641;
            switch (0xaebb822b ^ ~selector + (selector | 1) * 2) {
                case -1940167324:
                    {
                        byte current = keyBuffer[index];
                        int negated = (byte) 0 - (byte) current;
                        keyBuffer[index] = (byte) ((byte) (current & ~negated) - (byte) (~current & negated));
                        state = 614229416;
                        continue;
                    }
                case -360299937:
                    {
                        double value = (byte) keyBuffer[nextIndex];
                        if ((value < Double.NaN ? -1 : value == Double.NaN ? 0 : 1) <= -1) {
                            flag = 0;
                        }
                        if (flag == 0) {
                            state = 427928065;
                        }
                        if (flag != 0) {
                            state = 614229416;
                        }
                        index = nextIndex;
                        continue;
                    }
                case 399486784:
                    return;
                case 585276366:
                    // An empty data array clears flag, which selects a different next state than
                    // non-empty data does.
                    if (data.length <= 0) {
                        flag = 0;
                    }
                    if (flag != 0) {
                        state = 1985663266;
                    } else {
                        state = -1396193641;
                    }
                    // The buffers and the start index are assigned only here, so the cases below
                    // rely on this case running first.
                    dataBuffer = data;
                    keyBuffer = key;
                    nextIndex = 0;
                    continue;
                case 1733787683:
                    {
                        byte dataByte = dataBuffer[index];
                        // The key is read at the same index as the data, so it must be at least as
                        // long as the data array or this read throws
                        // ArrayIndexOutOfBoundsException.
                        byte keyByte = keyBuffer[index];
                        // The expression (k + d) - 2 * (k & d) equals k ^ d, so each data byte is
                        // XORed with the key byte at the same position.
                        dataBuffer[index] = (byte) ((byte) ((byte) keyByte + (byte) dataByte)
                                - (byte) ((byte) 2 * (byte) (keyByte & dataByte)));
                        // The expression (i ^ 1) + (i & 1) * 2 equals i + 1, so this advances to
                        // the next byte.
                        nextIndex = (index ^ 1) + (index & 1) * 2;
                        long position = nextIndex;
                        long length = dataBuffer.length;
                        // The loop continues while the next index is still below the array length.
                        // For a 3-byte array it handles indexes 0, 1 and 2, then falls through.
                        if (((position < length ? -1 : position == length ? 0 : 1) >>> 31 & 1) != 0) {
                            state = 1985663266;
                            continue;
                        }
                        break;
                    }
                default:
                    break;
            }
            state = -1396193641;
        }
    }

    @Override
    public void initialize(Context context) {
    }
}
