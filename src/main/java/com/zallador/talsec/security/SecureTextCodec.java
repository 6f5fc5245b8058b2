/*
 * Handles a finished security check: it advances an optional progress listener, logs the result,
 * and logs the callback's security value when the result asks to be recorded. It reports an event
 * through the callback when the result is detected. Each text label is built from a byte array
 * that the private transformBytes rewrites in place before it is read as UTF-8. Two labels are
 * built once at class load; the others are rebuilt on every handleResult call. The preferences
 * flag set and the callback come in through the constructor and are shared by all methods.
 */
package com.zallador.talsec.security;

import java.nio.charset.StandardCharsets;

public abstract class SecureTextCodec extends BaseSecurityCheck {

    /**
     * Passed unchanged to the progress listener's setProgress in handleResult.
     */
    public static final int PROGRESS_BIT = 32;
    /**
     * Set once in the static initializer and interned, so equal strings share one instance.
     */
    public static final String EMPTY_TEXT_A;
    public static final String EMPTY_TEXT_B;
    public final BitFlags preferences;
    public final SecurityCallback callback;

    static {
        byte[] textA = {};
        // The array must be transformed before the String is built, because the constructor reads
        // whatever bytes the array holds at that moment.
        transformBytes(textA, new byte[] {});
        EMPTY_TEXT_A = new String(textA, StandardCharsets.UTF_8).intern();
        byte[] textB = {};
        transformBytes(textB, new byte[] {});
        EMPTY_TEXT_B = new String(textB, StandardCharsets.UTF_8).intern();
    }

    public SecureTextCodec(ReportDispatcher dispatcher, BitFlags preferences, SecurityCallback callback) {
        // The dispatcher is owned by the base class; this class keeps only the preferences and the
        // callback.
        super(dispatcher);
        this.preferences = preferences;
        this.callback = callback;
    }

    public void handleResult(CheckResult result) {
        SessionHandle.ProgressListener bar = callback.getThreatStatus();
        // The listener may be absent, so the progress step is skipped on null instead of failing.
        if (bar != null) bar.setProgress(PROGRESS_BIT);
        byte[] _msg = {};
        byte[] k0 = {};
        transformBytes(_msg, k0);
        String report = new String(_msg, StandardCharsets.UTF_8).intern();
        logResult(report, result);
        // The security value is logged only for results that ask to be recorded; the plain result
        // log above always runs.
        if (result.shouldRecord()) {
            byte[] _msg1 = {};
            byte[] k1 = {};
            transformBytes(_msg1, k1);
            String event = new String(_msg1, StandardCharsets.UTF_8).intern();
            logValue(event, callback.getSecurityInfo().getValue());
        }
        if (result.isDetected()) {
            // The level is read again here, so a value that changed since the earlier log is the
            // one that gets reported.
            Integer level = callback.getSecurityInfo().getValue();
            byte[] _msg2 = {};
            byte[] k2 = {};
            transformBytes(_msg2, k2);
            callback.reportEvent(level, new String(_msg2, StandardCharsets.UTF_8).intern());
        }
    }

    public void setEnabled(boolean z) {
        // Writes only the single flag position; the other bits in preferences are left as they
        // are.
        preferences.updateFlag(BitFlags.BitPosition.flag, z);
    }

    @Override
    public boolean isSupported() {
        return false;
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    // Decodes data in place using key.
    private static void transformBytes(byte[] data, byte[] key) {
        // Each switch case works on these locals and picks the next state. Only the case that
        // returns leaves the loop, and a case that breaks falls through to the state set after the
        // switch.
        byte[] source = data;
        byte[] keyBytes = null;
        int index = 0;
        int offset = 0;
        int tail = 0;
        int state = -894652659;
        byte[] output = null;
        while (true) {
            // Each pass derives the case selector from state using fixed bit arithmetic, so the
            // order of the steps is set entirely by the state values that the cases assign.
            int high = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int shifted = state >>> 8;
            int mixed = shifted + high - (shifted & high);
            int folded = (mixed ^ 0x56e7650f) + (mixed & 0x56e7650f) * 2;
            int flag = 1;
            switch (folded - 1434379843 + (~folded & 0x557ee643) * 2) {
                case -1970406716:
                    {
                        int length = output.length;
                        // This case adds the key byte at position length minus index into another
                        // key byte. The caller's key array is therefore changed as well as the
                        // data.
                        int negIndex = 0 - index;
                        int notNeg = ~negIndex;
                        int pos = (length | negIndex) - (0x23ed3929 & notNeg & length) + ((negIndex | 0x23ed3929) & length);
                        byte current = keyBytes[pos];
                        int length1 = output.length;
                        byte next = keyBytes[(length1 ^ notNeg) + (negIndex | length1) * 2 + 1];
                        int negCurrent = (byte) 0 - (byte) current;
                        keyBytes[pos] = (byte) ((byte) ((byte) 2 * (byte) (next & ~negCurrent)) - (byte) (next ^ negCurrent));
                        state = -34715366;
                        continue;
                    }
                case -1882653318:
                    {
                        int pos3 = offset - 1 - (offset | 0xfffffffc);
                        byte keyTop = (byte) keyBytes[pos3];
                        int keyHigh = (keyTop & 0x1000000) * (keyTop | 0x1000000) + (keyTop & 0xfeffffff) * (~keyTop & 0x1000000);
                        int pos2 = offset + 3 + (-1 - offset | 0xfffffffd);
                        int keyByte2 = keyBytes[pos2] & 0xff;
                        int keyShift2 = keyByte2 * (~keyByte2 & 0x10000);
                        int keyUpper = ~((keyHigh | (0x45bca602 | ~keyShift2)) - (keyShift2 & 0x45bca602 | keyHigh));
                        int pos1 = IndexArithmetic.compute(0x29123d34 & offset, offset, 1, 0x29123d35 & offset);
                        int keyByte1 = keyBytes[pos1] & 0xff;
                        int keyPartial = (~keyUpper & keyByte1 * (~keyByte1 & 0x100)) + keyUpper;
                        int keyWord = keyPartial - 1 - (~(keyBytes[offset] & 0xff) | keyPartial);
                        byte dataTop = (byte) output[pos3];
                        int dataHigh = (dataTop & 0x1000000) * (dataTop | 0x1000000) + (0xfeffffff & dataTop) * (~dataTop & 0x1000000);
                        int dataByte2 = output[pos2] & 0xff;
                        int dataShift2 = dataByte2 * (~dataByte2 & 0x10000);
                        int dataUpper = ~((dataHigh | (~dataShift2 | 0xe56f6087)) - (dataShift2 & 0xe56f6087 | dataHigh));
                        int dataByte1 = output[pos1] & 0xff;
                        int dataShift1 = dataByte1 * (~dataByte1 & 0x100);
                        int dataByte0 = output[offset] & 0xff;
                        int dataWord = (dataShift1 + dataUpper - (dataShift1 & dataUpper) & ~dataByte0) + dataByte0;
                        double keyValue = keyWord;
                        // Every comparison with NaN is false, so the ternary yields 1, and 1 >>>
                        // 31 is 0, which makes the shift zero and keeps shiftedKey equal to
                        // keyWord.
                        int shiftedKey = keyWord << ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) >>> 31);
                        // Sum minus twice the AND is XOR, so the data word is combined with the
                        // key word here.
                        int xored = shiftedKey + dataWord - (shiftedKey & dataWord) * 2;
                        int word = 659933421 - (xored & 2 | -1983400303 - xored);
                        // The word is written back low byte first: bits 0 to 7 go to offset and
                        // bits 24 to 31 go to offset plus 3.
                        output[offset] = (byte) word;
                        output[pos1] = (byte) (word >>> 8);
                        output[pos2] = (byte) (word >>> 16);
                        output[pos3] = (byte) (word >>> 24);
                        // XOR plus twice the AND equals the sum, so offset advances by 4.
                        offset = (offset ^ 4) + (offset & 4) * 2;
                        int length = output.length;
                        int negRemainder = 0 - output.length % 4;
                        long current = offset;
                        // The limit is the length rounded down to a multiple of 4. For a length of
                        // 10 it is 8, so words start at 0 and 4, and bytes 8 and 9 are left to the
                        // tail cases.
                        long limit = (length ^ negRemainder) + (length & negRemainder) * 2;
                        int less = (current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1;
                        if (less != 0) {
                            state = 196573321;
                        } else {
                            state = 145880015;
                        }
                        if (less != 0) {
                            state = -826922365;
                        }
                        continue;
                    }
                case -625567707:
                    return;
                case 172635213:
                    {
                        int length = output.length;
                        int negTail = 0 - tail;
                        double value = (byte) keyBytes[(length ^ negTail) + (length & negTail) * 2];
                        // The NaN comparisons are false, so the result is 1 and flag stays 1.
                        if ((value < Double.NaN ? -1 : value == Double.NaN ? 0 : 1) <= -1) {
                            flag = 0;
                        }
                        if (flag != 0) {
                            state = -34715366;
                        } else {
                            state = 196573321;
                        }
                        // This sets up the next tail pass: index takes the value that tail was
                        // given, which is one less than the previous index.
                        index = tail;
                        continue;
                    }
                case 614184219:
                    {
                        int length = output.length;
                        int negIndex = 0 - index;
                        int mixedIndex = OffsetArithmetic.compute(negIndex, -4, 1, length);
                        int length1 = output.length;
                        // Length plus negIndex reads data at position length minus index. With a
                        // length of 10 and a tail of 2, index 2 handles byte 8 and index 1 handles
                        // byte 9.
                        byte dataByte = output[(length1 ^ negIndex) + (length1 & negIndex) * 2];
                        int length2 = output.length;
                        int posIndex = 0 - negIndex;
                        byte keyByte = keyBytes[(~posIndex & length2) * 2 - (length2 ^ posIndex)];
                        output[PositionArithmetic.compute(0, length & 2 | mixedIndex, negIndex * 3, 1)] = (byte) ((byte) ((byte) keyByte + (byte) dataByte)
                                - (byte) ((byte) 2 * (byte) (keyByte & dataByte)));
                        // The two constants are bitwise complements of each other, so this sum
                        // works out to index minus 1.
                        tail = (0xebda5001 | index) + (0x1425affe | index);
                        long current = index;
                        long limit = 2;
                        int less = (current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1;
                        state = less != 0 ? 196573321 : 1298988808;
                        if (less != 0) {
                            // The pass with index 1 has just handled the last byte, so the loop
                            // leaves through the state set after the switch.
                            break;
                        }
                        continue;
                    }
                case 835516413:
                    {
                        int length = data.length;
                        // Negating twice leaves the value unchanged, so remainder is length mod 4.
                        int remainder = 0 - (0 - data.length % 4);
                        // XOR minus twice the AND of the complement works out to length minus
                        // remainder. A result of zero or less means the data has no full 4-byte
                        // word, including the case of empty data.
                        if ((length ^ remainder) - (~length & remainder) * 2 <= 0) {
                            flag = 0;
                        }
                        state = flag != 0 ? 196573321 : 145880015;
                        if (flag != 0) {
                            state = -826922365;
                        }
                        keyBytes = key;
                        // The output aliases the caller's array, so the caller sees the decoded
                        // bytes without any copy being made.
                        output = source;
                        offset = 0;
                        continue;
                    }
                case 1888416065:
                    {
                        // When the length is a multiple of 4 there are no trailing bytes, and the
                        // tail cases are skipped.
                        tail = output.length % 4;
                        long current = tail;
                        long limit = 1;
                        int less = (current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1;
                        state = less != 0 ? 196573321 : 1298988808;
                        if (less != 0) {
                            break;
                        }
                        continue;
                    }
                default:
                    // Any selector that matches no case is sent back to a fixed state.
                    state = 196573321;
                    continue;
            }
            state = -518432968;
        }
    }

}
