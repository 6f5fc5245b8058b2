/*
 * Runs a recurring freshness check and reports the results. Session callbacks feed it: onStart
 * stamps lastTouchMillis, and onMessage reports a failing result carrying the message text. start
 * schedules runCheck on a single-thread executor. runCheck compares the last stamp against a
 * 10-second window, passes a CheckResult through the inherited evaluate, and hands the outcome to
 * applyResult for logging. Results from both paths are applied under the monitor's own lock. stop
 * cancels the schedule.
 */
package com.zallador.talsec.security;

import android.content.Context;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class IntervalMonitor extends BaseSecurityCheck implements SessionHandle.EventCallback, Monitor {

    /**
     * Both tags are decoded once at class load by this class's own decrypt, in the same order as
     * ConfigKeys.
     */
    public static final String emptyKey;
    public static final String checkTag;

    /**
     * The first check runs 15 seconds after start. PERIOD_SECONDS is both the scheduling delay
     * and, multiplied by 1000, the freshness window in isFresh.
     */
    public static final int INITIAL_DELAY_SECONDS = 15;
    public static final int PERIOD_SECONDS = 10;

    public final SecurityCallback callback;
    /**
     * The stamp is taken at construction, so until onStart fires, freshness is measured from when
     * the object was created.
     */
    public long lastTouchMillis = System.currentTimeMillis();

    /**
     * start creates a new executor each time it is called. stop shuts the executor down but keeps
     * the reference.
     */
    public ScheduledExecutorService executor;
    public ScheduledFuture<?> scheduledTask;

    static {
        byte[] data = {};
        decrypt(data, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        emptyKey = new String(data, charset).intern();
        byte[] tagData = {};
        decrypt(tagData, new byte[]{});
        checkTag = new String(tagData, charset).intern();
    }

    public IntervalMonitor(ReportDispatcher dispatcher, SecurityCallback callback) {
        super(dispatcher);
        this.callback = callback;
    }

    /**
     * The result is always logged under a decoded tag. When shouldRecord is true, a second decoded
     * tag is also logged with the value 0.
     */
    public final void applyResult(CheckResult result) {
        byte[] tag = {};
        decrypt(tag, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        logResult(new String(tag, charset).intern(), result);
        if (result.shouldRecord()) {
            byte[] valueTag = {};
            decrypt(valueTag, new byte[]{});
            String intern = new String(valueTag, charset).intern();
            logValue(intern, 0);
        }
    }

    public final void runCheck() {
        // Locking on this matches the lock taken in onMessage's thread, so a scheduled check and a
        // message never apply results at the same time.
        synchronized (this) {
            applyResult(evaluate((ResultSupplier) () -> new CheckResult(isFresh(), true, true)));
        }
    }

    public final boolean isFresh() {
        long last = this.lastTouchMillis;
        long current = System.currentTimeMillis();
        if (last <= current) {
            // 10 * 1000 gives a 10,000 ms window. A stamp exactly 10,000 ms old still counts as
            // fresh; at 10,001 ms a detail is stored and false is returned.
            if ((current - last) <= PERIOD_SECONDS * 1000) {
                return true;
            }
            byte[] detailTag = {};
            decrypt(detailTag, new byte[]{});
            Charset charset = StandardCharsets.UTF_8;
            String tag = new String(detailTag, charset).intern();
            byte[] detailValue = {};
            decrypt(detailValue, new byte[]{});
            putDetail(tag, new String(detailValue, charset).intern());
            return false;
        }
        // When the stamp is later than the current clock, as after the system time is set back,
        // the check counts as fresh and stores no detail.
        byte[] firstData = {};
        decrypt(firstData, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        new String(firstData, charset).intern();
        byte[] secondData = {};
        decrypt(secondData, new byte[]{});
        new String(secondData, charset).intern();
        return true;
    }

    /**
     * Decodes {@code data} in place using {@code key}.
     */
    public static void decrypt(byte[] data, byte[] key) {
        if (data.length == 0) return; // a blank hidden string: its key is blank too
        // After the empty-input return, the steps match ConfigKeys.decrypt: word XOR first, then
        // tail bytes, with the key array altered in place.
        byte[] source = data;
        byte[] keyBytes = null;
        int tail = 0;
        int offset = 0;
        int remainder = 0;
        int state = 1516727821;
        byte[] target = null;
        // Flattened state machine: each case is one step of the decoding
        while (true) {
            int stateBit = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int shifted = state >>> 8;
            int mixed = BitBlend.apply(0x26cc2060 & ~stateBit & shifted, shifted, stateBit, (stateBit | 0x26cc2060) & shifted);
            int sum = (mixed ^ 0x264c5215) + (mixed & 0x264c5215) * 2;
            int flag = 1;
            switch (~sum + (sum | 1) * 2 ^ 0x3962f1ef) {
                case -1896910703:
                    {
                        int length = target.length;
                        int negTail = 0 - tail;
                        int index = (length ^ negTail) + (length & negTail) * 2;
                        byte current = keyBytes[index];
                        int targetLength = target.length;
                        int posTail = 0 - negTail;
                        int combined = posTail | targetLength;
                        byte other = keyBytes[BitSplice.apply(posTail, 2, combined, targetLength ^ posTail ^ combined)];
                        keyBytes[index] = (byte) ((byte) ((byte) 2 * (byte) (other | current)) - (byte) (other ^ current));
                        state = -746753280;
                        continue;
                    }
                case -1725904394:
                    {
                        remainder = target.length % 4;
                        long left = remainder;
                        long right = 1;
                        if (((left < right ? -1 : left == right ? 0 : 1) >>> 31 & 1) != 0) {
                            state = -458924450;
                            continue;
                        }
                        break;
                    }
                case -1399959314:
                    {
                        int index3 = BitBlend.apply(0xb82b9fa4 & offset, offset, 3, 0xb82b9fa7 & offset);
                        byte keyTop = (byte) keyBytes[index3];
                        int keyHigh = (keyTop & 0x1000000) * (keyTop | 0x1000000) + (keyTop & 0xfeffffff) * (~keyTop & 0x1000000);
                        int offsetMinusOne = offset - 1;
                        int index2 = offsetMinusOne - (offset | 0xfffffffd);
                        int keyByte2 = keyBytes[index2] & 0xff;
                        int keyPart2 = keyByte2 * (~keyByte2 & 0x10000);
                        int keyAcc = BitMerge.apply(keyPart2, keyHigh, 1, -1 - keyPart2 | -1 - keyHigh);
                        int index1 = offsetMinusOne - (offset | 0xfffffffe);
                        int keyByte1 = keyBytes[index1] & 0xff;
                        int keyPart1 = keyByte1 * (~keyByte1 & 0x100);
                        int keyAcc1 = keyPart1 - 1 - (~keyAcc | keyPart1);
                        int keyByte0 = keyBytes[offset] & 0xff;
                        int keyWord = BitMerge.apply(keyAcc1, keyByte0, 1, -1 - keyAcc1 | -1 - keyByte0);
                        byte dataTop = (byte) target[index3];
                        int dataHigh = (0x1000000 & dataTop) * (dataTop | 0x1000000) + (0xfeffffff & dataTop) * (~dataTop & 0x1000000);
                        int dataByte2 = target[index2] & 0xff;
                        int dataAcc = (dataByte2 * (~dataByte2 & 0x10000) & ~dataHigh) + dataHigh;
                        int dataByte1 = target[index1] & 0xff;
                        int dataPart1 = dataByte1 * (~dataByte1 & 0x100);
                        int dataAcc1 = ~((~dataPart1 | 0x3652d953 | dataAcc) - (dataPart1 & 0x3652d953 | dataAcc));
                        int dataByte0 = target[offset] & 0xff;
                        int dataWord = ~((~dataAcc1 | 0x557285b4 | dataByte0) - (dataAcc1 & 0x557285b4 | dataByte0));
                        double keyValue = keyWord;
                        int shiftedKey = keyWord << ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) >>> 31);
                        int maskedKey = -1254002618 - (shiftedKey & 2 | -1672003491 - shiftedKey);
                        int word = maskedKey + dataWord - (maskedKey & dataWord) * 2;
                        target[offset] = (byte) word;
                        target[index1] = (byte) (word >>> 8);
                        target[index2] = (byte) (word >>> 16);
                        target[index3] = (byte) (word >>> 24);
                        offset = (offset ^ 4) + (offset & 4) * 2;
                        int length = target.length;
                        int negRemainder = 0 - target.length % 4;
                        long left = offset;
                        long limit = BitFold.apply(0, length & 2 | BitJoin.apply(negRemainder, -4, 1, length), negRemainder * 3, 1);
                        int below = (left < limit ? -1 : left == limit ? 0 : 1) >>> 31 & 1;
                        state = below != 0 ? -1605440657 : -365117735;
                        if (below != 0) {
                            continue;
                        }
                        state = -169475207;
                        continue;
                    }
                case -1135475043:
                    return;
                case 180635757:
                    {
                        int length = data.length;
                        int negRemainder = 0 - data.length % 4;
                        if ((length ^ ~negRemainder) + (length | negRemainder) * 2 + 1 <= 0) {
                            flag = 0;
                        }
                        state = flag != 0 ? -1605440657 : -365117735;
                        if (flag == 0) {
                            state = -169475207;
                        }
                        keyBytes = key;
                        target = source;
                        offset = 0;
                        continue;
                    }
                case 511524454:
                    {
                        int length = target.length;
                        int negTail = 0 - tail;
                        int posTail = 0 - negTail;
                        int lengthA = target.length;
                        byte current = target[(lengthA | negTail) * 2 - (lengthA ^ negTail)];
                        int lengthB = target.length;
                        byte keyValue = keyBytes[(negTail ^ lengthB) + (lengthB & negTail) * 2];
                        target[(length ^ posTail) - (~length & posTail) * 2] = (byte) ((byte) ((byte) keyValue - (byte) current)
                                + (byte) ((byte) 2 * (byte) (~keyValue & current)));
                        remainder = BitSum.apply(tail, 3, ~tail * 2, 1);
                        long left = tail;
                        long right = 2;
                        if (((left < right ? -1 : left == right ? 0 : 1) >>> 31 & 1) != 0) {
                            state = -458924450;
                            continue;
                        }
                        break;
                    }
                case 961838909:
                    {
                        int length = target.length;
                        int negRemainder = 0 - remainder;
                        double value = (byte) keyBytes[(length | negRemainder) - (0x9dab291 & ~negRemainder & length) + ((negRemainder | 0x9dab291) & length)];
                        if ((value < Double.NaN ? -1 : value == Double.NaN ? 0 : 1) <= -1) {
                            flag = 0;
                        }
                        state = flag != 0 ? -365117735 : 1093626513;
                        if (flag != 0) {
                            state = -746753280;
                        }
                        tail = remainder;
                        continue;
                    }
                default:
                    state = -365117735;
                    continue;
            }
            state = -365117735;
        }
    }

    @Override
    public void onStart() {
        // Each session start restarts the 10-second window.
        lastTouchMillis = System.currentTimeMillis();
    }

    @Override
    public void onMessage(final String str) {
        // Each message gets its own thread, so the caller returns at once. Inside the lambda, this
        // is the monitor, so the lock is the same one runCheck uses.
        new Thread(() -> {
            synchronized (this) {
                applyResult(evaluate(() -> {
                    byte[] tag = {};
                    decrypt(tag, new byte[]{});
                    // The raw message text is stored as a detail under a decoded tag, and the
                    // result's first argument is always false, unlike the freshness path.
                    putDetail(new String(tag, StandardCharsets.UTF_8).intern(), str);
                    return new CheckResult(false, true, true);
                }));
            }
        }).start();
    }

    @Override
    public void initialize(Context context) {}

    @Override
    public boolean isReady() { return false; }

    @Override
    public boolean isBlocked() { return false; }

    @Override
    public boolean isActive() {
        // The monitor counts as active from start until stop clears scheduledTask.
        return scheduledTask != null;
    }

    @Override
    public void start() {
        executor = Executors.newScheduledThreadPool(1);
        // With a fixed delay, each run starts 10 seconds after the previous run ends. The single
        // thread means runs never overlap.
        scheduledTask = executor.scheduleWithFixedDelay(this::runCheck,
                INITIAL_DELAY_SECONDS, PERIOD_SECONDS, TimeUnit.SECONDS);
    }

    @Override
    public void stop() {
        if (scheduledTask != null) {
            // cancel(true) may interrupt a check that is running, and clearing the field makes
            // isActive false.
            scheduledTask.cancel(true);
            scheduledTask = null;
        }
        if (executor != null) {
            // shutdown refuses new tasks and lets the executor's thread end once it has no work
            // left.
            executor.shutdown();
        }
    }
}
