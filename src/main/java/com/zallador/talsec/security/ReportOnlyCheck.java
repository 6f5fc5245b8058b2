/*
 * Base for checks that only report. dispatch logs every result, records the reporter's security
 * value when the result asks for it, and sends an event carrying that value when a threat is
 * detected. Its message texts and the class constant are built by running byte arrays through the
 * private in-place decode and reading the output as UTF-8. decode is a loop over a switch: each
 * pass derives a selector from a state value, runs one step, and sets the state for the next pass.
 * Unless overridden, the check reports itself as neither compromised nor enabled.
 */
package com.zallador.talsec.security;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public abstract class ReportOnlyCheck extends BaseSecurityCheck {
    /**
     * Set once in the static initializer; interning makes equal strings share one instance.
     */
    public static final String DECODED_TEXT;
    /**
     * Supplies the security value that is logged and reported, and receives the detection event.
     */
    public final SecurityCallback reporter;

    static {
        byte[] text = {};
        decode(text, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        DECODED_TEXT = new String(text, charset).intern();
    }

    public ReportOnlyCheck(ReportDispatcher reportDispatcher, SecurityCallback reporter) {
        super(reportDispatcher);
        this.reporter = reporter;
    }

    /**
     * Logging always happens first; recording and reporting are independent tests, so a single
     * result can trigger both.
     */
    public void dispatch(CheckResult result) {
        // A new array is built for each message because decode rewrites its argument in place.
        byte[] messageBytes = {};
        decode(messageBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        logResult(new String(messageBytes, charset).intern(), result);
        if (result.shouldRecord()) {
            byte[] warningBytes = {};
            decode(warningBytes, new byte[]{});
            logValue(new String(warningBytes, charset).intern(), this.reporter.getSecurityInfo().getValue());
        }
        if (result.isDetected()) {
            // The value is read again from getSecurityInfo at report time rather than cached.
            Integer value = reporter.getSecurityInfo().getValue();
            byte[] alertBytes = {};
            decode(alertBytes, new byte[]{});
            reporter.reportEvent(value, new String(alertBytes, charset).intern());
        }
    }

    // Transforms data in place using key; both arrays are modified.
    private static void decode(byte[] data, byte[] key) {
        // These locals carry decode's progress between passes; keyBytes and target are assigned
        // only in the setup step.
        byte[] source = data;
        byte[] keyBytes = null;
        int index = 0;
        int position = 0;
        int tail = 0;
        int state = -894652659;
        byte[] target = null;
        while (true) {
            // The selector is derived from state with bit arithmetic; in folded, (x ^ c) + 2 * (x
            // & c) equals x + c.
            int high = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int shifted = state >>> 8;
            int merged = shifted + high - (shifted & high);
            int folded = (merged ^ 0x56e7650f) + (merged & 0x56e7650f) * 2;
            int flag = 1;
            switch (folded - 1434379843 + (~folded & 0x557ee643) * 2) {
                case -1970406716:
                    {
                        // Rewrites one key byte in place, taken from key bytes at offset
                        // target.length - index, before the state returns to the dispatch.
                        int length = target.length;
                        int negIndex = 0 - index;
                        int notNegIndex = ~negIndex;
                        int keyPosition = (length | negIndex) - (0x23ed3929 & notNegIndex & length) + ((negIndex | 0x23ed3929) & length);
                        byte current = keyBytes[keyPosition];
                        int otherLength = target.length;
                        byte next = keyBytes[(otherLength ^ notNegIndex) + (negIndex | otherLength) * 2 + 1];
                        int negCurrent = (byte) 0 - (byte) current;
                        keyBytes[keyPosition] = (byte) ((byte) ((byte) 2 * (byte) (next & ~negCurrent)) - (byte) (next ^ negCurrent));
                        state = -34715366;
                        continue;
                    }
                case -1882653318:
                    {
                        // Because position advances in steps of 4 from 0, byte3 works out to
                        // position + 3 and byte2 to position + 2; byte1 comes from IndexMixer.
                        int byte3 = position - 1 - (position | 0xfffffffc);
                        byte keyHigh = (byte) keyBytes[byte3];
                        int keyTop = (keyHigh & 0x1000000) * (keyHigh | 0x1000000) + (keyHigh & 0xfeffffff) * (~keyHigh & 0x1000000);
                        int byte2 = position + 3 + (-1 - position | 0xfffffffd);
                        int keyThird = keyBytes[byte2] & 0xff;
                        int keyThirdShifted = keyThird * (~keyThird & 0x10000);
                        int keyUpper = ~((keyTop | (0x45bca602 | ~keyThirdShifted)) - (keyThirdShifted & 0x45bca602 | keyTop));
                        int byte1 = IndexMixer.mix(0x29123d34 & position, position, 1, 0x29123d35 & position);
                        int keySecond = keyBytes[byte1] & 0xff;
                        int keyLower = (~keyUpper & keySecond * (~keySecond & 0x100)) + keyUpper;
                        // keyWord and dataWord put the four bytes together in the same order the
                        // result is written back: the byte at position is the lowest and byte3 the
                        // highest.
                        int keyWord = keyLower - 1 - (~(keyBytes[position] & 0xff) | keyLower);
                        byte dataHigh = (byte) target[byte3];
                        int dataTop = (dataHigh & 0x1000000) * (dataHigh | 0x1000000) + (0xfeffffff & dataHigh) * (~dataHigh & 0x1000000);
                        int dataThird = target[byte2] & 0xff;
                        int dataThirdShifted = dataThird * (~dataThird & 0x10000);
                        int dataUpper = ~((dataTop | (~dataThirdShifted | 0xe56f6087)) - (dataThirdShifted & 0xe56f6087 | dataTop));
                        int dataSecond = target[byte1] & 0xff;
                        int dataSecondShifted = dataSecond * (~dataSecond & 0x100);
                        int dataFirst = target[position] & 0xff;
                        int dataWord = (dataSecondShifted + dataUpper - (dataSecondShifted & dataUpper) & ~dataFirst) + dataFirst;
                        double keyValue = keyWord;
                        // Any comparison with NaN is false, so the sign term is 1, 1 >>> 31 is 0,
                        // and shiftedKey equals keyWord.
                        int shiftedKey = keyWord << ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) >>> 31);
                        // a + b - 2 * (a & b) is a ^ b, so mixed is the key word XOR the data
                        // word.
                        int mixed = shiftedKey + dataWord - (shiftedKey & dataWord) * 2;
                        int result = 659933421 - (mixed & 2 | -1983400303 - mixed);
                        // The low byte goes to position and each following byte to the next index,
                        // so the block is written back in place.
                        target[position] = (byte) result;
                        target[byte1] = (byte) (result >>> 8);
                        target[byte2] = (byte) (result >>> 16);
                        target[byte3] = (byte) (result >>> 24);
                        // (p ^ 4) + 2 * (p & 4) is p + 4, which moves to the next 4-byte block.
                        position = (position ^ 4) + (position & 4) * 2;
                        int length = target.length;
                        int negRemainder = 0 - target.length % 4;
                        long current = position;
                        // limit is length - length % 4, the end of the last whole block; a 10-byte
                        // array gives a limit of 8.
                        long limit = (length ^ negRemainder) + (length & negRemainder) * 2;
                        // more is 1 exactly when position < limit, meaning another whole block is
                        // left.
                        int more = (current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1;
                        if (more != 0) {
                            state = 196573321;
                        } else {
                            state = 145880015;
                        }
                        // When blocks remain, this overrides the state just chosen, so the value
                        // set in the if branch is never used.
                        if (more != 0) {
                            state = -826922365;
                        }
                        continue;
                    }
                case -625567707:
                    return;
                case 172635213:
                    {
                        int length = target.length;
                        int negTail = 0 - tail;
                        // Reads the key byte at target.length - tail. The NaN comparison is never
                        // at most -1, so flag stays 1.
                        double value = (byte) keyBytes[(length ^ negTail) + (length & negTail) * 2];
                        if ((value < Double.NaN ? -1 : value == Double.NaN ? 0 : 1) <= -1) {
                            flag = 0;
                        }
                        if (flag != 0) {
                            state = -34715366;
                        } else {
                            state = 196573321;
                        }
                        // index takes the count of tail bytes still to process.
                        index = tail;
                        continue;
                    }
                case 614184219:
                    {
                        int length = target.length;
                        int negIndex = 0 - index;
                        int masked = MaskMixer.mix(negIndex, -4, 1, length);
                        int otherLength = target.length;
                        // dataByte sits at target.length - index, and keyByte at the same offset;
                        // the stored value (k + d) - 2 * (k & d) is k ^ d.
                        byte dataByte = target[(otherLength ^ negIndex) + (otherLength & negIndex) * 2];
                        int keyLength = target.length;
                        int posIndex = 0 - negIndex;
                        byte keyByte = keyBytes[(~posIndex & keyLength) * 2 - (keyLength ^ posIndex)];
                        target[OffsetMixer.mix(0, length & 2 | masked, negIndex * 3, 1)] = (byte) ((byte) ((byte) keyByte + (byte) dataByte)
                                - (byte) ((byte) 2 * (byte) (keyByte & dataByte)));
                        // The two constants are bitwise complements, so (c | x) + (~c | x) works
                        // out to index - 1.
                        tail = (0xebda5001 | index) + (0x1425affe | index);
                        long current = index;
                        long limit = 2;
                        // Stops after the step for index 1. In a 10-byte array, the tail steps
                        // read offsets 8 and then 9 as index goes from 2 to 1.
                        int below = (current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1;
                        state = below != 0 ? 196573321 : 1298988808;
                        if (below != 0) {
                            break;
                        }
                        continue;
                    }
                // This is the setup step: remainder is data.length % 4, and the expression below
                // is length - remainder, so an array with no whole block skips the block steps.
                case 835516413:
                    {
                        int length = data.length;
                        int remainder = 0 - (0 - data.length % 4);
                        if ((length ^ remainder) - (~length & remainder) * 2 <= 0) {
                            flag = 0;
                        }
                        state = flag != 0 ? 196573321 : 145880015;
                        if (flag != 0) {
                            state = -826922365;
                        }
                        keyBytes = key;
                        target = source;
                        position = 0;
                        continue;
                    }
                case 1888416065:
                    {
                        // tail is the count of bytes after the last whole block; zero means there
                        // is no tail and the loop leaves.
                        tail = target.length % 4;
                        long current = tail;
                        long limit = 1;
                        int below = (current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1;
                        state = below != 0 ? 196573321 : 1298988808;
                        if (below != 0) {
                            break;
                        }
                        continue;
                    }
                // An unrecognised selector sends the machine to a fixed state instead of throwing.
                default:
                    state = 196573321;
                    continue;
            }
            // Reached only through break; steps that use continue skip this assignment and keep
            // the state they set.
            state = -518432968;
        }
    }

    @Override
    public boolean isCompromised() {
        return false;
    }

    @Override
    public boolean isEnabled() {
        return false;
    }
}
