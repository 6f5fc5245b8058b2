/*
 * Base for a security check that, given a CheckResult, signals progress, stores the detection
 * outcome as a bit flag, then logs and reports it. apply drives the whole path: it signals the
 * callback's progress listener, writes DETECTION_STATE into the shared BitFlags, logs the result
 * under a decoded label, logs the callback's root code when the result asks to be recorded, and
 * raises an event carrying that code when something was detected. Every label comes from the
 * private decode routine, which rewrites a byte array in place with a key before it is turned into
 * a UTF-8 string.
 */
package com.zallador.talsec.security;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public abstract class AbstractDetector extends BaseSecurityCheck {
    /**
     * Bit passed to the progress listener at the start of apply. AbstractReporter sends 64 here,
     * so the two check types set different bits.
     */
    public static final int PROGRESS_BIT = 1;
    public static final String LABEL_ONE;
    public static final String LABEL_TWO;
    public final BitFlags preferences;
    /**
     * Supplies the progress listener, the security info whose root code is logged and reported,
     * and the sink that receives events from apply.
     */
    public final SecurityCallback callback;

    static {
        // Runs once at class load. Each label array is decoded in place, then turned into a UTF-8
        // string and interned, so every later use shares one canonical instance.
        byte[] first = {};
        decode(first, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        LABEL_ONE = new String(first, charset).intern();
        byte[] second = {};
        decode(second, new byte[]{});
        LABEL_TWO = new String(second, charset).intern();
    }

    public AbstractDetector(ReportDispatcher reporter, BitFlags preferences, SecurityCallback callback) {
        super(reporter);
        this.preferences = preferences;
        this.callback = callback;
    }

    /**
     * Progress is signalled first, and the flag is stored before any logging. If logging or
     * reporting then throws, the detection state has already been written.
     */
    public void apply(CheckResult result) {
        // The listener may be absent; progress is signalled only when one is set.
        SessionHandle.ProgressListener listener = this.callback.getThreatStatus();
        if (listener != null) {
            listener.setProgress(PROGRESS_BIT);
        }

        boolean newFlagValue = result.isDetected();
        // Both outcomes are written, so a clean result passes false rather than leaving the flag
        // untouched.
        this.setFlag(newFlagValue);

        // A new array is built on every call because decode rewrites its argument in place.
        // Decoding one shared array a second time would transform it again.
        byte[] resultLabel = {};
        decode(resultLabel, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        logResult(new String(resultLabel, charset).intern(), result);

        // shouldRecord gates only this value log; the event below depends on isDetected alone.
        if (result.shouldRecord()) {
            byte[] valueLabel = {};
            decode(valueLabel, new byte[]{});
            logValue(new String(valueLabel, charset).intern(), this.callback.getSecurityInfo().rootCode());
        }

        if (result.isDetected()) {
            // The event carries the same root code as the value log, read again from the callback
            // at this point.
            Integer oldFlagValue = callback.getSecurityInfo().rootCode();
            byte[] eventLabel = {};
            decode(eventLabel, new byte[]{});
            callback.reportEvent(
                    oldFlagValue,
                    new String(eventLabel, charset).intern()
            );
        }
    }

    /**
     * Constant false, regardless of any result passed to apply or the flag stored.
     */
    @Override
    public boolean isSecure() {
        return false;
    }

    /**
     * Decodes the data array in place with the given key.
     */
    private static void decode(byte[] data, byte[] key) {
        byte[] source = data;
        byte[] keyBytes = null;
        int tailPos = 0;
        int offset = 0;
        int tailCount = 0;
        // state drives a dispatch loop. On each pass a switch selector is derived from state, the
        // chosen case does one step and sets the next state, and the loop ends only in the case
        // that returns.
        int state = 1516727821;
        byte[] dataBytes = null;
        while (true) {
            // This equals state << 24. Bit 24 of state decides which of the two products is
            // non-zero, and either way the low byte ends up in the top byte.
            int topBit = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int shifted = state >>> 8;
            int merged = IndexMixer.mix(0x26cc2060 & ~topBit & shifted, shifted, topBit, (topBit | 0x26cc2060) & shifted);
            int mixed = (merged ^ 0x264c5215) + (merged & 0x264c5215) * 2;
            int flag = 1;
            switch (~mixed + (mixed | 1) * 2 ^ 0x3962f1ef) {
                case -1896910703:
                    {
                        // Replaces the key byte at length - tailPos with its sum with another key
                        // byte, because 2*(a|b) - (a^b) equals a+b, cut to 8 bits by the casts.
                        // keyBytes is the caller's key array, so the key is changed in place as
                        // well.
                        int length = dataBytes.length;
                        int negPos = 0 - tailPos;
                        int index = (length ^ negPos) + (length & negPos) * 2;
                        byte current = keyBytes[index];
                        int otherLength = dataBytes.length;
                        int pos = 0 - negPos;
                        int combined = pos | otherLength;
                        byte next = keyBytes[PositionMixer.mix(pos, 2, combined, otherLength ^ pos ^ combined)];
                        keyBytes[index] = (byte) ((byte) ((byte) 2 * (byte) (next | current)) - (byte) (next ^ current));
                        state = -746753280;
                        continue;
                    }
                case -1725904394:
                    {
                        // Starts the tail phase. length % 4 counts the bytes not covered by whole
                        // 4-byte words; for example, 10 bytes leave 2. The comparison gives 1
                        // exactly when tailCount is below 1, that is, when there are no tail
                        // bytes.
                        tailCount = dataBytes.length % 4;
                        long current = tailCount;
                        long limit = 1;
                        if (((current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1) != 0) {
                            state = -458924450;
                            continue;
                        }
                        break;
                    }
                case -1399959314:
                    {
                        // Handles one 4-byte word. Because -1 - x is ~x, index2 and index1 work
                        // out to offset + 2 and offset + 1 for any offset that is a multiple of 4.
                        // Key and data bytes at these positions are packed into ints, lowest byte
                        // at offset, matching the writes below.
                        int index3 = IndexMixer.mix(0xb82b9fa4 & offset, offset, 3, 0xb82b9fa7 & offset);
                        byte keyByte3 = (byte) keyBytes[index3];
                        // keyHigh is keyByte3 << 24 whatever the byte's sign. keyMid and keyLow
                        // use the unsigned value: ~b & 0x10000 is 0x10000 for any b in 0..255,
                        // which gives b << 16, and likewise b << 8.
                        int keyHigh = (keyByte3 & 0x1000000) * (keyByte3 | 0x1000000) + (keyByte3 & 0xfeffffff) * (~keyByte3 & 0x1000000);
                        int offsetMinusOne = offset - 1;
                        int index2 = offsetMinusOne - (offset | 0xfffffffd);
                        int keyByte2 = keyBytes[index2] & 0xff;
                        int keyMid = keyByte2 * (~keyByte2 & 0x10000);
                        int keyUpper = BitMixer.mix(keyMid, keyHigh, 1, -1 - keyMid | -1 - keyHigh);
                        int index1 = offsetMinusOne - (offset | 0xfffffffe);
                        int keyByte1 = keyBytes[index1] & 0xff;
                        int keyLow = keyByte1 * (~keyByte1 & 0x100);
                        int keyPartial = keyLow - 1 - (~keyUpper | keyLow);
                        int keyByte0 = keyBytes[offset] & 0xff;
                        int keyWord = BitMixer.mix(keyPartial, keyByte0, 1, -1 - keyPartial | -1 - keyByte0);
                        byte dataByte3 = (byte) dataBytes[index3];
                        int dataHigh = (0x1000000 & dataByte3) * (dataByte3 | 0x1000000) + (0xfeffffff & dataByte3) * (~dataByte3 & 0x1000000);
                        int dataByte2 = dataBytes[index2] & 0xff;
                        int dataUpper = (dataByte2 * (~dataByte2 & 0x10000) & ~dataHigh) + dataHigh;
                        int dataByte1 = dataBytes[index1] & 0xff;
                        int dataLow = dataByte1 * (~dataByte1 & 0x100);
                        int dataPartial = ~((~dataLow | 0x3652d953 | dataUpper) - (dataLow & 0x3652d953 | dataUpper));
                        int dataByte0 = dataBytes[offset] & 0xff;
                        int dataWord = ~((~dataPartial | 0x557285b4 | dataByte0) - (dataPartial & 0x557285b4 | dataByte0));
                        double keyAsDouble = keyWord;
                        // Any comparison with NaN is false, so the ternary gives 1, 1 >>> 31 is 0,
                        // and keyWord is shifted by zero places.
                        int shiftedKey = keyWord << ((keyAsDouble < Double.NaN ? -1 : keyAsDouble == Double.NaN ? 0 : 1) >>> 31);
                        int adjustedKey = -1254002618 - (shiftedKey & 2 | -1672003491 - shiftedKey);
                        // a + b - 2*(a & b) equals a ^ b, so the adjusted key is XORed into the
                        // data word. The result is then stored back byte by byte, lowest byte
                        // first.
                        int word = adjustedKey + dataWord - (adjustedKey & dataWord) * 2;
                        dataBytes[offset] = (byte) word;
                        dataBytes[index1] = (byte) (word >>> 8);
                        dataBytes[index2] = (byte) (word >>> 16);
                        dataBytes[index3] = (byte) (word >>> 24);
                        // (a ^ 4) + 2*(a & 4) equals a + 4, so the next word starts four bytes
                        // later.
                        offset = (offset ^ 4) + (offset & 4) * 2;
                        int length = dataBytes.length;
                        int negRemainder = 0 - dataBytes.length % 4;
                        long current = offset;
                        long limit = OffsetMixer.mix(0, length & 2 | LengthMixer.mix(negRemainder, -4, 1, length), negRemainder * 3, 1);
                        // below is 1 exactly when the new offset is still under the limit, which
                        // chooses between another word and leaving the word phase.
                        int below = (current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1;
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
                        // Entry step. length + (-(length % 4)) is the byte count covered by whole
                        // words, written as (a ^ ~b) + 2*(a|b) + 1, which equals a + b. With 3
                        // bytes this is 0, so flag drops to 0 and a different next state is
                        // chosen.
                        int length = data.length;
                        int negRemainder = 0 - data.length % 4;
                        if ((length ^ ~negRemainder) + (length | negRemainder) * 2 + 1 <= 0) {
                            flag = 0;
                        }
                        state = flag != 0 ? -1605440657 : -365117735;
                        if (flag == 0) {
                            state = -169475207;
                        }
                        // The working arrays and the word offset are set here whichever state was
                        // chosen, before any word or tail step reads them.
                        keyBytes = key;
                        dataBytes = source;
                        offset = 0;
                        continue;
                    }
                case 511524454:
                    {
                        // XORs one tail byte with the key byte at the same index, length -
                        // tailPos, because (k - d) + 2*(~k & d) equals k ^ d. For 10 bytes and
                        // tailPos 2, that index is 8.
                        int length = dataBytes.length;
                        int negPos = 0 - tailPos;
                        int pos = 0 - negPos;
                        int otherLength = dataBytes.length;
                        byte dataByte = dataBytes[(otherLength | negPos) * 2 - (otherLength ^ negPos)];
                        int thirdLength = dataBytes.length;
                        byte keyByte = keyBytes[(negPos ^ thirdLength) + (thirdLength & negPos) * 2];
                        dataBytes[(length ^ pos) - (~length & pos) * 2] = (byte) ((byte) ((byte) keyByte - (byte) dataByte)
                                + (byte) ((byte) 2 * (byte) (~keyByte & dataByte)));
                        tailCount = CounterMixer.mix(tailPos, 3, ~tailPos * 2, 1);
                        long current = tailPos;
                        long limit = 2;
                        // Branches on tailPos < 2; otherwise the break falls through to the state
                        // set after the switch.
                        if (((current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1) != 0) {
                            state = -458924450;
                            continue;
                        }
                        break;
                    }
                case 961838909:
                    {
                        int length = dataBytes.length;
                        int negCount = 0 - tailCount;
                        double keyValue = (byte) keyBytes[(length | negCount) - (0x9dab291 & ~negCount & length) + ((negCount | 0x9dab291) & length)];
                        // A byte compared with NaN is neither below nor equal, so the ternary
                        // gives 1 and flag stays 1. The state chosen is therefore always
                        // -746753280, whatever key byte was read.
                        if ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) <= -1) {
                            flag = 0;
                        }
                        state = flag != 0 ? -365117735 : 1093626513;
                        if (flag != 0) {
                            state = -746753280;
                        }
                        // tailPos copies tailCount so the following steps index back from the end
                        // of the array.
                        tailPos = tailCount;
                        continue;
                    }
                default:
                    // Any selector without a case falls back to a fixed state and the loop goes
                    // round again.
                    state = -365117735;
                    continue;
            }
            // Reached only from cases that break out of the switch instead of continuing.
            state = -365117735;
        }
    }

    public final void setFlag(boolean value) {
        // The given value goes only to the DETECTION_STATE position of preferences.
        preferences.updateFlag(BitFlags.BitPosition.DETECTION_STATE, value);
    }

    @Override
    public boolean isEnabled() {
        // Constant true, unlike AbstractReporter, which returns false.
        return true;
    }
}
