/*
 * Check that, given a CheckResult, signals progress bit 64, logs the result and, when asked or
 * when a threat is detected, logs and reports the callback's reporterValue. Unlike
 * AbstractDetector it stores no flag, and its isEnabled returns false. Labels come from the
 * private decode routine, which transforms a byte array in place with a key, first in whole 4-byte
 * words and then in the bytes left over after them.
 */
package com.zallador.talsec.security;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public abstract class AbstractReporter extends BaseSecurityCheck {
    /**
     * Progress bit sent before anything else in apply. It differs from the 1 used by
     * AbstractDetector.
     */
    public static final int PROGRESS_BIT = 64;
    public static final String LABEL;
    public final SecurityCallback callback;

    static {
        // Decoded once at class initialisation; intern makes every equal label share a single
        // String instance.
        byte[] label = {};
        decode(label, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        LABEL = new String(label, charset).intern();
    }

    public AbstractReporter(ReportDispatcher reporter, SecurityCallback callback) {
        super(reporter);
        this.callback = callback;
    }

    /**
     * Runs progress, result logging, optional value logging and then reporting, in that order.
     * Nothing is stored on the check itself, so repeated calls only repeat the logs and events.
     */
    public void apply(CheckResult result) {
        // A missing listener is tolerated: progress is skipped and the rest of apply still runs.
        SessionHandle.ProgressListener listener = this.callback.getThreatStatus();
        if (listener != null) {
            listener.setProgress(PROGRESS_BIT);
        }

        // A fresh array is made on every call because decode mutates it; a shared array would be
        // transformed again on each call.
        byte[] resultLabel = {};
        decode(resultLabel, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        logResult(new String(resultLabel, charset).intern(), result);

        // The value is logged whenever shouldRecord is true, whether or not anything was detected.
        if (result.shouldRecord()) {
            byte[] valueLabel = {};
            decode(valueLabel, new byte[]{});
            logValue(new String(valueLabel, charset).intern(), this.callback.getSecurityInfo().reporterValue());
        }

        if (result.isDetected()) {
            // reporterValue is fetched again rather than reused from the log above, so the event
            // sees the value current at this point.
            Integer newFlagValue = callback.getSecurityInfo().reporterValue();
            byte[] eventLabel = {};
            decode(eventLabel, new byte[]{});
            callback.reportEvent(
                    newFlagValue,
                    new String(eventLabel, charset).intern()
            );
        }
    }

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
        // Starting state of the dispatch loop. Each pass turns state into a selector, runs one
        // case and sets the next state, until the case that returns is reached.
        int state = -894652659;
        byte[] dataBytes = null;
        while (true) {
            int topBit = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int shifted = state >>> 8;
            // topBit is state << 24 and shifted is state >>> 8. Since a + b - (a & b) equals a |
            // b, merged is state rotated right by 8 bits.
            int merged = shifted + topBit - (shifted & topBit);
            // (a ^ b) + 2*(a & b) equals a + b, so this adds a constant before the final mix into
            // the case selector.
            int mixed = (merged ^ 0x56e7650f) + (merged & 0x56e7650f) * 2;
            int flag = 1;
            switch (mixed - 1434379843 + (~mixed & 0x557ee643) * 2) {
                case -1970406716:
                    {
                        // Replaces one key byte with its sum with a neighbouring key byte. 2*(a &
                        // ~b) - (a ^ b) equals a - b, and b here is the negated current byte. The
                        // key array passed in is modified as well as the data.
                        int length = dataBytes.length;
                        int negPos = 0 - tailPos;
                        int notNegPos = ~negPos;
                        int index = (length | negPos) - (0x23ed3929 & notNegPos & length) + ((negPos | 0x23ed3929) & length);
                        byte current = keyBytes[index];
                        int otherLength = dataBytes.length;
                        byte next = keyBytes[(otherLength ^ notNegPos) + (negPos | otherLength) * 2 + 1];
                        int negCurrent = (byte) 0 - (byte) current;
                        keyBytes[index] = (byte) ((byte) ((byte) 2 * (byte) (next & ~negCurrent)) - (byte) (next ^ negCurrent));
                        state = -34715366;
                        continue;
                    }
                case -1882653318:
                    {
                        // Word step. Because -1 - x is ~x, index3 is offset + (~offset & 3) and
                        // index2 works out to offset + 2. With offset a multiple of 4, these are
                        // offset + 3 and offset + 2.
                        int index3 = offset - 1 - (offset | 0xfffffffc);
                        byte keyByte3 = (byte) keyBytes[index3];
                        int keyHigh = (keyByte3 & 0x1000000) * (keyByte3 | 0x1000000) + (keyByte3 & 0xfeffffff) * (~keyByte3 & 0x1000000);
                        int index2 = offset + 3 + (-1 - offset | 0xfffffffd);
                        int keyByte2 = keyBytes[index2] & 0xff;
                        int keyMid = keyByte2 * (~keyByte2 & 0x10000);
                        int keyUpper = ~((keyHigh | (0x45bca602 | ~keyMid)) - (keyMid & 0x45bca602 | keyHigh));
                        int index1 = IndexMixer.mix(0x29123d34 & offset, offset, 1, 0x29123d35 & offset);
                        int keyByte1 = keyBytes[index1] & 0xff;
                        int keyPartial = (~keyUpper & keyByte1 * (~keyByte1 & 0x100)) + keyUpper;
                        // keyWord is keyPartial | keyByte0, which completes an int built from the
                        // four key bytes with the lowest at offset. The data bytes are packed the
                        // same way.
                        int keyWord = keyPartial - 1 - (~(keyBytes[offset] & 0xff) | keyPartial);
                        byte dataByte3 = (byte) dataBytes[index3];
                        int dataHigh = (dataByte3 & 0x1000000) * (dataByte3 | 0x1000000) + (0xfeffffff & dataByte3) * (~dataByte3 & 0x1000000);
                        int dataByte2 = dataBytes[index2] & 0xff;
                        int dataMid = dataByte2 * (~dataByte2 & 0x10000);
                        int dataUpper = ~((dataHigh | (~dataMid | 0xe56f6087)) - (dataMid & 0xe56f6087 | dataHigh));
                        int dataByte1 = dataBytes[index1] & 0xff;
                        int dataLow = dataByte1 * (~dataByte1 & 0x100);
                        int dataByte0 = dataBytes[offset] & 0xff;
                        int dataWord = (dataLow + dataUpper - (dataLow & dataUpper) & ~dataByte0) + dataByte0;
                        double keyAsDouble = keyWord;
                        // NaN comparisons are false, so the shift amount is 0 and keyWord passes
                        // through unchanged.
                        int shiftedKey = keyWord << ((keyAsDouble < Double.NaN ? -1 : keyAsDouble == Double.NaN ? 0 : 1) >>> 31);
                        // a + b - 2*(a & b) equals a ^ b, so the key word is XORed into the data
                        // word before a final adjustment. The result goes back to
                        // offset..offset+3, lowest byte first.
                        int xored = shiftedKey + dataWord - (shiftedKey & dataWord) * 2;
                        int word = 659933421 - (xored & 2 | -1983400303 - xored);
                        dataBytes[offset] = (byte) word;
                        dataBytes[index1] = (byte) (word >>> 8);
                        dataBytes[index2] = (byte) (word >>> 16);
                        dataBytes[index3] = (byte) (word >>> 24);
                        // Advances offset by four, since (a ^ 4) + 2*(a & 4) equals a + 4.
                        offset = (offset ^ 4) + (offset & 4) * 2;
                        int length = dataBytes.length;
                        int negRemainder = 0 - dataBytes.length % 4;
                        long current = offset;
                        // limit is length - length % 4, the end of the last whole word. For 10
                        // bytes that is 8, so words start at 0 and 4.
                        long limit = (length ^ negRemainder) + (length & negRemainder) * 2;
                        int below = (current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1;
                        // below is 1 while offset < limit. In that case the second check overrides
                        // the first assignment.
                        if (below != 0) {
                            state = 196573321;
                        } else {
                            state = 145880015;
                        }
                        if (below != 0) {
                            state = -826922365;
                        }
                        continue;
                    }
                case -625567707:
                    return;
                case 172635213:
                    {
                        int length = dataBytes.length;
                        int negCount = 0 - tailCount;
                        double keyValue = (byte) keyBytes[(length ^ negCount) + (length & negCount) * 2];
                        // A byte compared with NaN is never below it, so flag stays 1 and state is
                        // always -34715366.
                        if ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) <= -1) {
                            flag = 0;
                        }
                        if (flag != 0) {
                            state = -34715366;
                        } else {
                            state = 196573321;
                        }
                        // tailPos takes the count from the previous step before any tail byte is
                        // touched.
                        tailPos = tailCount;
                        continue;
                    }
                case 614184219:
                    {
                        // Tail step. Data and key bytes are read at length - tailPos, and k + d -
                        // 2*(k & d) equals k ^ d. For 10 bytes, tailPos 2 and then 1 picks indices
                        // 8 and 9.
                        int length = dataBytes.length;
                        int negPos = 0 - tailPos;
                        int mixedIndex = LengthMixer.mix(negPos, -4, 1, length);
                        int otherLength = dataBytes.length;
                        byte dataByte = dataBytes[(otherLength ^ negPos) + (otherLength & negPos) * 2];
                        int thirdLength = dataBytes.length;
                        int pos = 0 - negPos;
                        byte keyByte = keyBytes[(~pos & thirdLength) * 2 - (thirdLength ^ pos)];
                        dataBytes[OffsetMixer.mix(0, length & 2 | mixedIndex, negPos * 3, 1)] = (byte) ((byte) ((byte) keyByte + (byte) dataByte)
                                - (byte) ((byte) 2 * (byte) (keyByte & dataByte)));
                        // The two masks add up to -1, so (A | t) + (B | t) reduces to t - 1,
                        // giving tailPos - 1. The break is taken once tailPos is below 2.
                        tailCount = (0xebda5001 | tailPos) + (0x1425affe | tailPos);
                        long current = tailPos;
                        long limit = 2;
                        int below = (current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1;
                        state = below != 0 ? 196573321 : 1298988808;
                        if (below != 0) {
                            break;
                        }
                        continue;
                    }
                case 835516413:
                    {
                        int length = data.length;
                        // 0 - (0 - x) is x, the remainder, and (a ^ b) - 2*(~a & b) equals a - b.
                        // This tests whether any whole words exist: 3 bytes give 0 and clear flag.
                        int remainder = 0 - (0 - data.length % 4);
                        if ((length ^ remainder) - (~length & remainder) * 2 <= 0) {
                            flag = 0;
                        }
                        state = flag != 0 ? 196573321 : 145880015;
                        if (flag != 0) {
                            state = -826922365;
                        }
                        // The working arrays and offset are set whichever state was chosen.
                        keyBytes = key;
                        dataBytes = source;
                        offset = 0;
                        continue;
                    }
                case 1888416065:
                    {
                        // Counts the bytes after the last whole word. A count below 1 means there
                        // is no tail, and the break is taken.
                        tailCount = dataBytes.length % 4;
                        long current = tailCount;
                        long limit = 1;
                        int below = (current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1;
                        state = below != 0 ? 196573321 : 1298988808;
                        if (below != 0) {
                            break;
                        }
                        continue;
                    }
                default:
                    state = 196573321;
                    continue;
            }
            // Set only after a case breaks out of the switch, which the tail cases do when their
            // bound check holds.
            state = -518432968;
        }
    }

    @Override
    public boolean isEnabled() {
        // Constant false, unlike AbstractDetector.
        return false;
    }
}
