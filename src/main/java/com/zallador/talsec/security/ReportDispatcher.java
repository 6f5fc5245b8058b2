/*
 * Turns app, session and statistics data into report events and passes them, as JSON, to a native
 * entry point. Events either go out at once on the caller's thread or wait in a pending list that
 * a single-thread scheduler, started by each EventQueue, drains every five seconds after a
 * one-second delay. The pending list is the only state shared across threads, and every method
 * that reads or changes it is synchronized on the queue. Before the native call, each string is
 * encoded with two random salts and a trailing checksum byte. A native library is loaded once,
 * when EventQueue is first initialised, under a name rebuilt by unscramble.
 */
package com.zallador.talsec.security;

import android.content.Context;
import android.util.Base64;

import com.zallador.talsec_security.security.api.Natives;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

public class ReportDispatcher {

    public final ReportContext appInfo;
    /**
     * Only records whether a token was given; the token itself is held by the EventQueue.
     */
    public final boolean hasToken;
    public final SessionHandle sessionHandle;
    public final EventQueue eventQueue;
    public final ConfigProvider configProvider;

    public ReportDispatcher(ReportContext appInfo, SessionHandle sessionHandle, String token, ConfigProvider config, Reporter sink) {
        this.appInfo = appInfo;
        this.hasToken = token != null;
        this.sessionHandle = sessionHandle;
        this.configProvider = config;
        // Creating the queue starts its scheduler thread, so each dispatcher owns a separate
        // background thread.
        eventQueue = new EventQueue(config, token, sink);
    }

    public StatisticsStore getStatisticsStore() {
        return appInfo.getTracker();
    }

    public boolean isThreatOptimisationEnabled() {
        // Returns false in this class, which keeps the accessibility-package lookup in scan from
        // running unless a subclass overrides this.
        return false;
    }

    public final void sendEvent(ReportEvent event) {
        // Sends synchronously on the calling thread and does not touch the pending list, so it can
        // overtake events that are already queued.
        eventQueue.dispatch(event);
    }

    public final void sendEventAsync(ReportEvent event) {
        // The event waits for the next scheduled flush, which comes at most about five seconds
        // later.
        eventQueue.enqueue(event);
    }

    public void reportThreat(String tag, List<JsonWritable> threatsDetected, List<JsonWritable> threatsRemoved) {
        // The null argument and hasToken are passed to ReportSection unchanged; the synchronous
        // and async variants differ only in which queue method they call.
        ReportSection event = new ReportSection(appInfo, sessionHandle, tag, threatsDetected, threatsRemoved, getStatisticsStore(), null, hasToken);
        eventQueue.dispatch(event);
    }

    public void reportThreatAsync(String tag, List<JsonWritable> threatsDetected, List<JsonWritable> threatsRemoved) {
        ReportSection event = new ReportSection(appInfo, sessionHandle, tag, threatsDetected, threatsRemoved, getStatisticsStore(), null, hasToken);
        eventQueue.enqueue(event);
    }

    public void scan(Context context) {
        // Stays null while isThreatOptimisationEnabled returns false, and DeviceInfoEvent then
        // receives null.
        Set<String> accessibilityApps = isThreatOptimisationEnabled() ? DeviceInfoEvent.getEnabledAccessibilityPackages(context) : null;
        DeviceInfoEvent deviceInfoEvent = new DeviceInfoEvent(appInfo, sessionHandle, getStatisticsStore(), accessibilityApps, null, hasToken);
        eventQueue.enqueue(deviceInfoEvent);
    }

    public static class EventQueue {

        public final ConfigProvider configProvider;
        public final Reporter sink;
        public final String token;
        /**
         * A plain LinkedList, not a thread-safe one, so all access goes through the synchronized
         * methods below.
         */
        public final LinkedList<ReportEvent> pending = new LinkedList<>();

        static {
            byte[] libraryName = {};
            unscramble(libraryName, new byte[]{});
            Charset charset = StandardCharsets.UTF_8;
            // A failed load throws UnsatisfiedLinkError during class initialisation, and later
            // uses of EventQueue then fail with NoClassDefFoundError.
            System.loadLibrary(new String(libraryName, charset).intern());
        }

        public EventQueue(ConfigProvider configProvider, String token, Reporter sender) {
            this.token = token;
            sink = sender;
            this.configProvider = configProvider;
            ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

            Runnable task = this::flushPending;
            // The first flush runs after one second and then every five seconds; the executor is
            // held only by its own thread, not by a field.
            scheduler.scheduleAtFixedRate(task, 1L, 5L, TimeUnit.SECONDS);
        }


        public final String hashString(String str) {
            // Encodes as UTF-8 and hashes; a null str throws NullPointerException before digest is
            // reached.
            return digest(str.getBytes(StandardCharsets.UTF_8));
        }


        public void dispatch(ReportEvent event) {
            try {
                ConfigProvider.StringProvider configStore = configProvider.strings();
                // If building the JSON throws JSONException, the empty catch below drops the event
                // with no retry; other runtime exceptions still propagate to the caller.
                String jsonString = event.toJsonObject().toString();

                String configValues = configStore.values();
                String eventId = event.getIdentifier();

                // Both aux arguments are null, so xorEncode turns each into five zero bytes before
                // masking.
                sendNative(jsonString, configValues, null, null, token, eventId);
            } catch (JSONException e) {
            }
        }

        public final String digest(byte[] data) {
            try {
                byte[] algorithmBytes = {};
                unscramble(algorithmBytes, new byte[]{});
                Charset charset = StandardCharsets.UTF_8;
                // getInstance throws if the rebuilt algorithm name is not supported, which leads
                // into the catch below.
                MessageDigest digest = MessageDigest.getInstance(new String(algorithmBytes, charset).intern());
                byte[] hashBytes = digest.digest(data);
                // NO_WRAP leaves out line breaks, so the result is one continuous Base64 line.
                return Base64.encodeToString(hashBytes, Base64.NO_WRAP);
            } catch (Exception e) {
                // On any exception the method returns null, so callers of digest and hashString
                // must accept a null hash.
                byte[] firstBytes = {};
                unscramble(firstBytes, new byte[]{});
                Charset charset = StandardCharsets.UTF_8;
                new String(firstBytes, charset).intern();
                byte[] secondBytes = {};
                unscramble(secondBytes, new byte[]{});
                new String(secondBytes, charset).intern();
                return null;
            }
        }


        public final synchronized void flushPending() {
            // Holding the monitor while dispatching means enqueue calls from other threads block
            // until the list is empty and all sends are done.
            while (!pending.isEmpty()) {
                ReportEvent event = pollPending();
                if (event != null) {
                    dispatch(event);
                }
            }
        }


        public final synchronized ReportEvent pollPending() {
            if (pending.isEmpty()) {
                return null;
            }
            // Taking from the head while enqueue appends to the tail keeps events in arrival
            // order.
            return pending.remove(0);
        }


        public synchronized void enqueue(ReportEvent event) {
            pending.add(event);
        }

        public static void sendNative(String payload, String config, String aux1, String aux2, String appToken, String eventId) {
            // Each salt is a random value in 0..255 cast to a byte, so it falls in −128..127; both
            // are drawn anew for every send.
            byte saltA = (byte) (new Random().nextInt(256));
            byte saltB = (byte) (new Random().nextInt(256));

            // The six encoded arrays go in the order config, aux1, aux2, payload, token, eventId,
            // followed by saltA and saltB, all sharing the same two salts.
            Natives.a.d(
                    xorEncode(config, saltA, saltB),
                    xorEncode(aux1, saltA, saltB),
                    xorEncode(aux2, saltA, saltB),
                    xorEncode(payload, saltA, saltB),
                    xorEncode(appToken, saltA, saltB),
                    xorEncode(eventId, saltA, saltB),
                    saltA,
                    saltB);
        }


        // Masks each byte with saltB and appends a checksum seeded with saltA.
        public static byte[] xorEncode(String str, byte saltA, byte saltB) {
            // A null string is replaced by five zero bytes, so the output is never empty; for "A"
            // (0x41) with saltA 0x10 and saltB 0x05 the result is {0x44, 0x54}, since the checksum
            // 0x10 ^ 0x41 = 0x51 is masked to 0x54.
            byte[] bytes = (str != null) ? str.getBytes(StandardCharsets.UTF_8) : new byte[]{0, 0, 0, 0, 0};
            byte[] encoded = new byte[bytes.length + 1];
            byte xorKey = saltA;
            for (int i = 0; i < bytes.length; i++) {
                xorKey ^= bytes[i];
                encoded[i] = (byte) (bytes[i] ^ saltB);
            }
            encoded[bytes.length] = (byte) (xorKey ^ saltB);
            return encoded;
        }

        // Restores the given bytes in place using the key bytes.
        public static void unscramble(byte[] data, byte[] key) {
            // keyBuf later refers to the caller's key array, so the key-update case changes that
            // array.
            byte[] dataRef = data;
            byte[] keyBuf = null;
            int state = -1003175592;
            int remainder = 0;
            int tail = 0;
            int offset = 0;
            byte[] dataBuf = null;
            while (true) {
                int high = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
                int shifted = state >>> 8;
                int mixed = ~((~shifted | 0xbeb383ec | high) - (shifted & 0xbeb383ec | high));
                int folded = -1171264002 - (mixed & 2 | -130029571 - mixed);
                // The selector is computed from state alone, so each state maps to one fixed case;
                // unmatched values break out to the fallback state below.
                switch (0xbdd888e4 ^ ~folded + (folded | 1) * 2) {
                    case -1922532006:
                        {
                            int length = dataBuf.length;
                            int negTail = 0 - remainder;
                            double probe = (byte) keyBuf[BitMixerC.difference(0, length & 2 | BitOps.blend(negTail, -4, 1, length), negTail * 3, 1)];
                            // Comparisons with NaN are false, so the ternary yields 1 and this
                            // always picks 935800592.
                            state = ((probe < Double.NaN ? -1 : probe == Double.NaN ? 0 : 1) <= -1 ? 0 : 1) != 0 ? 935800592
                                    : -1671996003;
                            tail = remainder;
                            continue;
                        }
                    case -1486048729:
                        {
                            int length = data.length;
                            int padding = 0 - (0 - data.length % 4);
                            int nonEmpty;
                            // (a & ~b) − (~a & b) equals a − b, so this tests length − length % 4
                            // ≤ 0, meaning fewer than four bytes and no whole word.
                            if ((length & ~padding) - (~length & padding) <= 0) {
                                nonEmpty = 0;
                            } else {
                                nonEmpty = 1;
                            }
                            state = nonEmpty != 0 ? -1515449616 : 935800592;
                            if (nonEmpty == 0) {
                                state = -10521562;
                            }
                            keyBuf = key;
                            dataBuf = dataRef;
                            offset = 0;
                            continue;
                        }
                    case -497756741:
                        {
                            int length = dataBuf.length;
                            int negTail = 0 - tail;
                            // (a | b)·2 − (a ^ b) is a + b, so the index is length − tail.
                            int index = (length | negTail) * 2 - (length ^ negTail);
                            byte current = keyBuf[index];
                            int sameLength = dataBuf.length;
                            byte other = keyBuf[(negTail | sameLength) - (0x45569591 & ~negTail & sameLength) + ((negTail | 0x45569591) & sameLength)];
                            // The new key byte equals other + current, because (a ^ ~b) + 2(a | b)
                            // + 1 equals a + b.
                            keyBuf[index] = (byte) ((byte) ((byte) (other ^ ~current) + (byte) ((byte) 2 * (byte) (other | current))) + (byte) 1);
                            break;
                        }
                    case 256719606:
                        {
                            // For an offset divisible by 4 this is offset + 3; offset 8 gives 8 −
                            // 1 − (−4) = 11.
                            int idx3 = offset - 1 - (offset | 0xfffffffc);
                            byte keyTop = (byte) keyBuf[idx3];
                            int keyTopMix = (keyTop & 0x1000000) * (keyTop | 0x1000000) + (keyTop & 0xfeffffff) * (~keyTop & 0x1000000);
                            int offsetPlus2 = offset + 2;
                            // For an offset divisible by 4, offset & 2 is 0, so idx2 is offset +
                            // 2.
                            int idx2 = offsetPlus2 - (offset & 2);
                            int keyByte2 = keyBuf[idx2] & 0xff;
                            int keyMid2 = keyByte2 * (~keyByte2 & 0x10000);
                            int keyHigh = MixOps.merge(keyMid2, keyTopMix, 1, -1 - keyMid2 | -1 - keyTopMix);
                            // −1 − offset ORed with −2 gives −1 when offset is even, so idx1 is
                            // offset + 1.
                            int idx1 = offsetPlus2 + (-1 - offset | 0xfffffffe);
                            int keyByte1 = keyBuf[idx1] & 0xff;
                            int keyMid1 = keyByte1 * (~keyByte1 & 0x100);
                            int keyPartial = keyMid1 - 1 - (~keyHigh | keyMid1);
                            int keyByte0 = keyBuf[offset] & 0xff;
                            int keyWord = ~((keyByte0 | (~keyPartial | 0xd2faa664)) - (keyPartial & 0xd2faa664 | keyByte0));
                            byte dataTop = (byte) dataBuf[idx3];
                            int dataTopMix = (dataTop & 0x1000000) * (dataTop | 0x1000000) + (0xfeffffff & dataTop) * (~dataTop & 0x1000000);
                            int dataByte2 = dataBuf[idx2] & 0xff;
                            int dataByte1 = dataBuf[idx1] & 0xff;
                            int dataMid1 = dataByte1 * (~dataByte1 & 0x100);
                            int dataByte0 = dataBuf[offset] & 0xff;
                            int dataMid2 = dataByte2 * (~dataByte2 & 0x10000);
                            double probe = keyWord;
                            // The NaN comparison yields 1, and 1 >>> 31 is 0, so keyShifted equals
                            // keyWord.
                            int keyShifted = keyWord << ((probe < Double.NaN ? -1 : probe == Double.NaN ? 0 : 1) >>> 31);
                            int dataAcc1 = -659933419 - (dataTopMix & 2 | 1983400305 - dataTopMix);
                            int dataAcc2 = (dataAcc1 ^ ~dataMid2) + (dataAcc1 | dataMid2) * 2 + 1;
                            int dataAcc3 = (dataAcc2 ^ dataByte0) + (dataAcc2 & dataByte0) * 2;
                            int dataWord = (dataAcc3 | dataMid1) - (0x8249843b & ~dataMid1 & dataAcc3) + ((dataMid1 | 0x8249843b) & dataAcc3);
                            int result = FoldOps.fold(keyShifted | dataWord, 2, keyShifted, dataWord);
                            // The result is stored little-endian across the same four positions it
                            // was read from.
                            dataBuf[offset] = (byte) result;
                            dataBuf[idx1] = (byte) (result >>> 8);
                            dataBuf[idx2] = (byte) (result >>> 16);
                            dataBuf[idx3] = (byte) (result >>> 24);
                            // This is offset + 4.
                            offset = (offset ^ 4) + (offset & 4) * 2;
                            int length = dataBuf.length;
                            int negPad = 0 - dataBuf.length % 4;
                            long pos = offset;
                            // This equals length minus length % 4; a 7-byte array gives 4, so one
                            // word is processed and three bytes are left for the tail case.
                            long limit = (length | negPad) * 2 - (length ^ negPad);
                            int more = (pos < limit ? -1 : pos == limit ? 0 : 1) >>> 31 & 1;
                            if (more != 0) {
                                state = -1515449616;
                            } else {
                                state = 935800592;
                            }
                            if (more != 0) {
                                continue;
                            }
                            state = -10521562;
                            continue;
                        }
                    case 1429728656:
                        {
                            // A remainder of 0 means the array length is a multiple of four and no
                            // tail bytes remain.
                            remainder = dataBuf.length % 4;
                            long pos = remainder;
                            long limit = 1;
                            int below = (pos < limit ? -1 : pos == limit ? 0 : 1) >>> 31 & 1;
                            state = below != 0 ? -1216566512 : 935800592;
                            if (below != 0) {
                                continue;
                            }
                            state = -1058029970;
                            continue;
                        }
                    case 1870596681:
                        return;
                    case 1879000533:
                        {
                            int length = dataBuf.length;
                            int negTail = 0 - tail;
                            int tailPos = 0 - negTail;
                            int combined = tailPos | length;
                            int sameLength = dataBuf.length;
                            // (a ^ b) − 2(~a & b) equals a − b, so this reads byte length − tail.
                            byte dataByte = dataBuf[(tailPos ^ sameLength) - (~sameLength & tailPos) * 2];
                            int lengthCopy = dataBuf.length;
                            byte keyByte = keyBuf[(negTail | lengthCopy) * 2 - (lengthCopy ^ negTail)];
                            // The written index also works out to length − tail, and since ~k +
                            // 2(k | 1) equals k ^ 1, the stored byte is keyByte XOR dataByte.
                            dataBuf[combined - tailPos * 2 + (length ^ tailPos ^ combined)] = (byte) ((byte) ~keyByte
                                    + (byte) ((byte) 2 * (byte) (keyByte | 1)) ^ dataByte ^ 1);
                            // ~tail + 2·tail is tail − 1, so each pass moves one byte closer to
                            // the end.
                            remainder = ~tail + tail * 2;
                            long pos = tail;
                            long limit = 2;
                            int below = (pos < limit ? -1 : pos == limit ? 0 : 1) >>> 31 & 1;
                            state = below != 0 ? -1216566512 : 935800592;
                            if (below != 0) {
                                continue;
                            }
                            state = -1058029970;
                            continue;
                        }
                    default:
                        break;
                }
                // Every case that breaks instead of continuing lands here and resets state to the
                // same fallback value.
                state = 935800592;
            }
        }
    }
}
