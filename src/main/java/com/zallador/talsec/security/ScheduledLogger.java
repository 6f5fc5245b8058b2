/*
 * Tracks progress steps as bits in a flags mask and reports each change, completion and periodic
 * random event through logcat and broadcasts limited to this app's package. SessionHandle
 * callbacks drive setProgress, getMessage, getLabel and onComplete, while start runs one
 * background task that sleeps a random 1–4.5 s and then calls logRandomMessage, and stop cancels
 * it. flags and lastTime are shared between these paths: setProgress grows flags, logRandomMessage
 * stamps lastTime, and readLabel turns the age of that stamp into a label. Each tag, message,
 * action and extra name is built at runtime by passing a byte array through decodeBytes before
 * turning it into a UTF-8 string.
 */
package com.zallador.talsec.security;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class ScheduledLogger implements SessionHandle.ProgressListener, SessionHandle.CompletionCallback {
    /**
     * Exclusive upper bound in milliseconds for sleepRandom; the lower bound of 1000 ms is added
     * on top of nextInt, so the range width is DELAY_LIMIT - 1000.
     */
    public static final int DELAY_LIMIT = 4500;
    /**
     * All eight low bits set; getMessage compares flags against it to tell a finished run from a
     * partial one.
     */
    public static final int ALL_FLAGS = 0xFF;

    public final Context context;
    public ScheduledExecutorService executor;
    public ScheduledFuture<?> future;
    public final SecureRandom random = new SecureRandom();
    /**
     * Bit mask of progress steps seen so far, grown only by setProgress and reported by
     * getMessage, onComplete and setProgress.
     */
    public int flags = 0;
    /**
     * Time of the last logRandomMessage call, or null until one has run; readLabel uses null to
     * pick its never-logged label.
     */
    public Long lastTime = null;

    public ScheduledLogger(Context context) {
        this.context = context;
    }

    public final void sleepRandom() {
        // nextInt(3500) gives 0..3499, so the delay is 1000..4499 ms; for example, a draw of 2500
        // sleeps 3.5 s.
        long delay = random.nextInt(DELAY_LIMIT - 1000) + 1000; // 1s - 4.5s
        try {
            Thread.sleep(delay);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that stop's cancel(true) raises, so the interrupt stays
            // visible after the sleep ends early.
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public String getLabel() {
        // The label depends only on how long ago logRandomMessage last ran, measured against the
        // current wall clock.
        return readLabel(System.currentTimeMillis());
    }

    @Override
    public String getMessage() {
        String prefix;
        // Only an exact match with ALL_FLAGS picks the first prefix, so flags of 0xFE or 0x7F take
        // the other branch.
        if (flags == ALL_FLAGS) {
            byte[] bytes = {};
            decodeBytes(bytes, new byte[]{});
            prefix = new String(bytes, StandardCharsets.UTF_8);
        } else {
            byte[] bytes = {};
            decodeBytes(bytes, new byte[]{});
            prefix = new String(bytes, StandardCharsets.UTF_8);
        }
        // Appends flags in decimal, so flags of 5 yield the prefix followed by "5".
        return prefix.intern() + flags;
    }

    @Override
    public void onComplete() {
        byte[] formatBytes = {};
        decodeBytes(formatBytes, new byte[]{});
        // The decoded format string receives flags as its only argument.
        String message = String.format(new String(formatBytes, StandardCharsets.UTF_8).intern(), flags);
        byte[] tagBytes = {};
        decodeBytes(tagBytes, new byte[]{});
        Log.v(new String(tagBytes, StandardCharsets.UTF_8).intern(), message);

        byte[] actionBytes = {};
        decodeBytes(actionBytes, new byte[]{});
        String action = new String(actionBytes, StandardCharsets.UTF_8).intern();
        // The action string concatenated with flags becomes the extra value, not the intent
        // action; broadcast supplies its own action.
        broadcast(action + flags);
        // Also sends a second broadcast and stamps lastTime, so after completion readLabel reports
        // a recent event.
        logRandomMessage();
    }

    public final void logRandomMessage() {
        // nextInt(4) returns 0..3, picking one of the four numbered cases.
        int choice = random.nextInt(4);
        switch (choice) {
            case 0: {
                byte[] tagBytes = {};
                decodeBytes(tagBytes, new byte[]{});
                String tag = new String(tagBytes, StandardCharsets.UTF_8).intern();
                byte[] messageBytes = {};
                decodeBytes(messageBytes, new byte[]{});
                Log.w(tag, new String(messageBytes, StandardCharsets.UTF_8).intern());
                break;
            }
            case 1: {
                byte[] tagBytes = {};
                decodeBytes(tagBytes, new byte[]{});
                String tag = new String(tagBytes, StandardCharsets.UTF_8).intern();
                byte[] messageBytes = {};
                decodeBytes(messageBytes, new byte[]{});
                Log.w(tag, new String(messageBytes, StandardCharsets.UTF_8).intern());
                break;
            }
            case 2: {
                byte[] tagBytes = {};
                decodeBytes(tagBytes, new byte[]{});
                String tag = new String(tagBytes, StandardCharsets.UTF_8).intern();
                byte[] messageBytes = {};
                decodeBytes(messageBytes, new byte[]{});
                // This case logs at debug level, while the other cases log at warning level.
                Log.d(tag, new String(messageBytes, StandardCharsets.UTF_8).intern());
                break;
            }
            case 3: {
                byte[] tagBytes = {};
                decodeBytes(tagBytes, new byte[]{});
                String tag = new String(tagBytes, StandardCharsets.UTF_8).intern();
                byte[] messageBytes = {};
                decodeBytes(messageBytes, new byte[]{});
                Log.w(tag, new String(messageBytes, StandardCharsets.UTF_8).intern());
                break;
            }
            default: {
                byte[] tagBytes = {};
                decodeBytes(tagBytes, new byte[]{});
                String tag = new String(tagBytes, StandardCharsets.UTF_8).intern();
                byte[] messageBytes = {};
                decodeBytes(messageBytes, new byte[]{});
                Log.w(tag, new String(messageBytes, StandardCharsets.UTF_8).intern());
                break;
            }
        }
        byte[] actionBytes = {};
        decodeBytes(actionBytes, new byte[]{});
        String action = new String(actionBytes, StandardCharsets.UTF_8).intern();
        broadcast(action);
        // Stamped after the broadcast, so readLabel measures age from the end of this call.
        lastTime = System.currentTimeMillis();
    }

    public void start() {
        executor = Executors.newScheduledThreadPool(1);
        // Single-thread pool, so runs never overlap; the 5 s fixed delay starts after each run
        // ends, giving about 6–9.5 s between messages, and the zero initial delay still means the
        // first message comes 1–4.5 s after start.
        future = executor.scheduleWithFixedDelay(() -> {
            sleepRandom();
            logRandomMessage();
        }, 0, 5, TimeUnit.SECONDS);
    }

    public void stop() {
        // cancel(true) interrupts a run that is in progress, which sleepRandom handles; the null
        // checks let stop be called before start.
        if (future != null) future.cancel(true);
        if (executor != null) executor.shutdown();
    }

    public final void broadcast(String message) {
        byte[] actionBytes = {};
        decodeBytes(actionBytes, new byte[]{});
        String action = new String(actionBytes, StandardCharsets.UTF_8).intern();
        Intent intent = new Intent(action);
        // Restricting the intent to this app's package keeps the broadcast from reaching receivers
        // in other apps.
        intent.setPackage(context.getPackageName());
        byte[] extraBytes = {};
        decodeBytes(extraBytes, new byte[]{});
        String extra = new String(extraBytes, StandardCharsets.UTF_8).intern();
        intent.putExtra(extra, message);
        context.sendBroadcast(intent);
    }

    public final String readLabel(long currentTime) {
        // Reads the field once so the null check and the subtraction use the same value even if
        // the background task updates lastTime meanwhile.
        Long last = lastTime;
        String lastTimeValue;
        if (last == null) {
            byte[] bytes = {};
            decodeBytes(bytes, new byte[]{});
            lastTimeValue = new String(bytes, StandardCharsets.UTF_8);
        } else {
            long delta = currentTime - last;
            // A negative delta happens when the wall clock moved backwards since the stamp, and it
            // gets its own label.
            if (delta < 0) {
                byte[] bytes = {};
                decodeBytes(bytes, new byte[]{});
                lastTimeValue = new String(bytes, StandardCharsets.UTF_8);
            } else if (delta < 10000) {
                byte[] bytes = {};
                decodeBytes(bytes, new byte[]{});
                lastTimeValue = new String(bytes, StandardCharsets.UTF_8);
            } else {
                byte[] bytes = {};
                decodeBytes(bytes, new byte[]{});
                lastTimeValue = new String(bytes, StandardCharsets.UTF_8);
            }
        }
        return lastTimeValue.intern();
    }

    @Override
    public void setProgress(int step) {
        // A step whose bits are all already present is ignored, so repeating a step neither
        // changes flags nor logs or broadcasts again.
        if ((flags & step) == step) {
            return;
        }
        // Example: flags 0x03 with step 0x04 becomes 0x07; eight single-bit steps together reach
        // ALL_FLAGS.
        flags = flags + step;
        byte[] formatBytes = {};
        decodeBytes(formatBytes, new byte[]{});
        String message = String.format(new String(formatBytes, StandardCharsets.UTF_8).intern(), flags);

        byte[] tagBytes = {};
        decodeBytes(tagBytes, new byte[]{});
        Log.v(new String(tagBytes, StandardCharsets.UTF_8).intern(), message);

        byte[] actionBytes = {};
        decodeBytes(actionBytes, new byte[]{});
        String action = new String(actionBytes, StandardCharsets.UTF_8).intern();
        // Unlike onComplete, this path does not call logRandomMessage, so lastTime is left
        // unchanged.
        broadcast(action + flags);
    }

    // Transforms the data in place with the given key, driven by an obfuscated state machine.
    public static void decodeBytes(byte[] bytes, byte[] key) {
        // target is later set to this same array, so the data is rewritten in place and nothing is
        // returned.
        byte[] source = bytes;
        byte[] target = null;
        // state selects the next step; each pass derives a case label from it through
        // StateOps.fold, so a state value and the case it reaches differ.
        int state = -585497720;
        int tailIndex = 0;
        int offset = 0;
        int remainder = 0;
        byte[] pad = null;
        while (true) {
            int highBit = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int shifted = state >>> 8;
            int mixed = ~((~shifted | 0xf1cb17fb | highBit) - (shifted & 0xf1cb17fb | highBit));
            int folded = -1081514022 - (mixed & 2 | -10362931 - mixed);
            int branch = StateOps.fold(folded | 0xe67a7917, 2, folded, -428181225);
            // Default next state for a pass; each case then overwrites it before continuing.
            state = -1057239115;
            int flag = 1;
            switch (branch) {
                case -1819084085:
                    {
                        int targetLength = target.length;
                        int negIndex = 0 - tailIndex;
                        int targetLength1 = target.length;
                        int index = 0 - negIndex;
                        // (len & ~t) - (~len & t) equals len - t, so this reads the byte tailIndex
                        // places from the end.
                        byte dataByte = target[(targetLength1 & ~index) - (~targetLength1 & index)];
                        int targetLength2 = target.length;
                        byte padByte = pad[(targetLength2 | negIndex) - (0x9bfb9859 & ~negIndex & targetLength2) + ((negIndex | 0x9bfb9859) & targetLength2)];
                        // 2*(p|d) - p - d equals p ^ d; for example p=0x0C and d=0x0A give
                        // 28-12-10=6, which is 0x06. The store index also works out to length
                        // minus tailIndex.
                        target[(targetLength | negIndex) * 2 - (targetLength ^ negIndex)] = (byte) ((byte) ((byte) ((byte) 2 * (byte) (padByte | dataByte))
                                - (byte) padByte) - (byte) dataByte);
                        remainder = 4 - (5 - tailIndex | tailIndex & 2);
                        long current = tailIndex;
                        long limit = 2;
                        int below = (current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1;
                        state = below != 0 ? 2100390411 : -897645243;
                        if (below != 0) {
                            continue;
                        }
                        break;
                    }
                case -1350640889:
                    {
                        int length = bytes.length;
                        int negRemainder = 0 - bytes.length % 4;
                        if ((length | negRemainder) - (0x3831aa16 & ~negRemainder & length) + ((negRemainder | 0x3831aa16) & length) <= 0) {
                            flag = 0;
                        }
                        state = flag != 0 ? -1469476344 : flag != 0 ? -897645243 : 1251644638;
                        // pad indexes the same positions as target, so the key has to be at least
                        // as long as the data to avoid an ArrayIndexOutOfBoundsException.
                        pad = key;
                        target = source;
                        offset = 0;
                        continue;
                    }
                case -477594107:
                    {
                        int targetLength = target.length;
                        int negIndex = 0 - tailIndex;
                        int index = (targetLength | negIndex) - (0xe14783f0 & ~negIndex & targetLength) + ((negIndex | 0xe14783f0) & targetLength);
                        byte padByte = pad[index];
                        int targetLength1 = target.length;
                        byte otherByte = pad[(negIndex | targetLength1) * 2 - (targetLength1 ^ negIndex)];
                        int negPad = (byte) 0 - (byte) padByte;
                        int combined = negPad | otherByte;
                        // Writes back into pad, which is the caller's key array, so the key can
                        // also be altered by the call.
                        pad[index] = (byte) ((byte) ((byte) combined - (byte) ((byte) 2 * (byte) negPad))
                                + (byte) (otherByte ^ negPad ^ combined));
                        continue;
                    }
                // The only exit from the loop.
                case 769572960:
                    return;
                case 783648904:
                    {
                        // With offset a multiple of 4, index3 works out to offset+3, index2 to
                        // offset+2 and index1 to offset+1; offset 4 gives 7, 6 and 5.
                        int index3 = offset + 4 + (-1 - offset | 0xfffffffc);
                        byte keyTop = (byte) pad[index3];
                        int keyHigh = (keyTop & 0x1000000) * (keyTop | 0x1000000) + (keyTop & 0xfeffffff) * (~keyTop & 0x1000000);
                        int secondBit = offset & 2;
                        int index2 = offset + 2 - secondBit;
                        int keyByte2 = pad[index2] & 0xff;
                        int keyMid = keyByte2 * (~keyByte2 & 0x10000);
                        int keyPartial = ~((0x1bdaa809 | ~keyMid | keyHigh) - (keyMid & 0x1bdaa809 | keyHigh));
                        int index1 = offset + 1 - (offset & 1);
                        int keyByte1 = pad[index1] & 0xff;
                        int keyLow = keyByte1 * (~keyByte1 & 0x100);
                        int keyUpper = ~((keyPartial | (~keyLow | 0x4f34c9ef)) - (keyLow & 0x4f34c9ef | keyPartial));
                        int keyByte0 = pad[offset] & 0xff;
                        int keyWord = JoinOps.join(keyUpper, keyByte0, 1, -1 - keyUpper | -1 - keyByte0);
                        byte dataTop = (byte) target[index3];
                        int dataHigh = (dataTop & 0x1000000) * (dataTop | 0x1000000) + (0xfeffffff & dataTop) * (~dataTop & 0x1000000);
                        int dataByte2 = target[index2] & 0xff;
                        int dataMid = dataByte2 * (~dataByte2 & 0x10000);
                        int dataPartial = MaskOps.merge(~dataHigh & 0x622bed86 & dataMid, dataMid, dataHigh, (0x622bed86 | dataHigh) & dataMid);
                        int dataByte1 = target[index1] & 0xff;
                        int dataLow = dataByte1 * (~dataByte1 & 0x100);
                        int dataUpper = ~((dataPartial | (~dataLow | 0x853f6546)) - (0x853f6546 & dataLow | dataPartial));
                        int dataByte0 = target[offset] & 0xff;
                        int dataWord = JoinOps.join(dataUpper, dataByte0, 1, -1 - dataUpper | -1 - dataByte0);
                        double keyValue = keyWord;
                        // Any comparison with NaN is false, so the ternary yields 1, 1 >>> 31 is
                        // 0, and keyWord is shifted by zero.
                        int shiftedKey = keyWord << ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) >>> 31);
                        // a + b - 2*(a & b) equals a ^ b; for example 0x0F and 0x05 give
                        // 15+5-10=10, which is 0x0A.
                        int word = shiftedKey + dataWord - (shiftedKey & dataWord) * 2;
                        // The combined word is stored back little-endian, with the lowest byte at
                        // offset.
                        target[offset] = (byte) word;
                        target[index1] = (byte) (word >>> 8);
                        target[index2] = (byte) (word >>> 16);
                        target[index3] = (byte) (word >>> 24);
                        // For an aligned offset, secondBit is 0 and this reduces to offset + 4, so
                        // 0 becomes 4.
                        offset = -11 - (-15 - offset | secondBit);
                        int targetLength = target.length;
                        int tailLength = ModuloOps.mod(target.length, 4, 0, 0);
                        long current = offset;
                        // (a & ~b)*2 - (a ^ b) equals a - b, so the word loop stops at the length
                        // minus the ModuloOps.mod result.
                        long limit = (targetLength & ~tailLength) * 2 - (targetLength ^ tailLength);
                        int more = (current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1;
                        if (more != 0) {
                            state = -897645243;
                        } else {
                            state = 1251644638;
                        }
                        if (more != 0) {
                            // When more words remain, this state replaces the one chosen just
                            // above.
                            state = -1469476344;
                        }
                        continue;
                    }
                case 1758587480:
                    {
                        int targetLength = target.length;
                        int negRemainder = 0 - remainder;
                        double padValue = (byte) pad[(targetLength | negRemainder) - (~negRemainder & 0x310b7971 & targetLength) + ((0x310b7971 | negRemainder) & targetLength)];
                        if ((padValue < Double.NaN ? -1 : padValue == Double.NaN ? 0 : 1) <= -1) {
                            flag = 0;
                        }
                        if (flag != 0) {
                            state = -1057239115;
                        } else {
                            state = -897645243;
                        }
                        tailIndex = remainder;
                        continue;
                    }
                case 2013813686:
                    {
                        // Length is never negative, so remainder is 0..3, and below is set only
                        // when it is 0.
                        remainder = target.length % 4;
                        long current = remainder;
                        long limit = 1;
                        int below = (current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1;
                        state = below != 0 ? 2100390411 : -897645243;
                        if (below != 0) {
                            continue;
                        }
                        break;
                    }
                default:
                    state = -897645243;
                    continue;
            }
            // Reached only when a case breaks instead of continuing.
            state = -2079636786;
        }
    }
}
