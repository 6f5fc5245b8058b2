/*
 * Provides a base for security checks that turns off start and end logging and turns each
 * CheckResult into a log entry, an optional counter entry and an optional event on the
 * SecurityCallback. Every key and event text is produced by running a byte array through the
 * private in-place decode routine, then building a UTF-8 String and interning it. decode walks a
 * state machine: it first combines the data with the key four bytes at a time, then handles the
 * final length % 4 bytes one by one.
 */
package com.zallador.talsec.security;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public abstract class BaseCheck extends BaseSecurityCheck {
    /**
     * Receives the event that handleResult sends when a result is detected.
     */
    public final SecurityCallback reporter;
    /**
     * Assigned once in the static initializer from a decoded byte array, and interned.
     */
    public static final String EMPTY;

    static {
        byte[] encoded = {};
        // decode changes the array in place, so it must run before the String constructor reads
        // that array.
        decode(encoded, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        EMPTY = new String(encoded, charset).intern();
    }

    public BaseCheck(ReportDispatcher dispatcher, SecurityCallback reporter) {
        super(dispatcher);
        this.reporter = reporter;
    }

    /**
     * Returns false here; subclasses inherit this unless they override it.
     */
    @Override
    public boolean shouldLogStart() {
        return false;
    }

    @Override
    public boolean shouldLogEnd() {
        return false;
    }

    /**
     * Always logs the result first, then runs two independent tests: shouldRecord adds a counter
     * entry and isDetected notifies the reporter. A single result can trigger either, both or
     * neither.
     */
    public void handleResult(CheckResult result) {
        byte[] encoded = {};
        decode(encoded, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        logResult(new String(encoded, charset).intern(), result);
        boolean detected = result.shouldRecord();
        if (detected) {
            byte[] encodedKey = {};
            decode(encodedKey, new byte[]{});
            String key = new String(encodedKey, charset).intern();
            // The value logged under this key is always 1.
            logValue(key, 1);
        }

        if (result.isDetected()) {
            byte[] encodedEvent = {};
            decode(encodedEvent, new byte[]{});
            // The event is always sent with code 1 and a decoded text.
            reporter.reportEvent(1, new String(encodedEvent, charset).intern());
        }
    }

    // Decodes the data in place with the given key, four bytes at a time, then the remaining tail bytes.
    private static void decode(byte[] data, byte[] key) {
        byte[] source = data;
        byte[] keyBuf = null;
        int tailPos = 0;
        int offset = 0;
        int tailIndex = 0;
        // Each pass of the loop derives a case label from state, and each case sets the next
        // state. Only the return case ends the method.
        int state = -894652659;
        byte[] dataBuf = null;
        while (true) {
            int masked = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int shifted = state >>> 8;
            int mixed = shifted + masked - (shifted & masked);
            int salted = (mixed ^ 0x56e7650f) + (mixed & 0x56e7650f) * 2;
            int flag = 1;
            switch (salted - 1434379843 + (~salted & 0x557ee643) * 2) {
                case -1970406716:
                    {
                        // Writes a new byte into keyBuf, so the caller's key array can change as
                        // well as the data array.
                        int length = dataBuf.length;
                        int negPos = 0 - tailPos;
                        int invNegPos = ~negPos;
                        int keyIndex = (length | negPos) - (0x23ed3929 & invNegPos & length) + ((negPos | 0x23ed3929) & length);
                        byte keyByte = keyBuf[keyIndex];
                        int nextLength = dataBuf.length;
                        byte previousByte = keyBuf[(nextLength ^ invNegPos) + (negPos | nextLength) * 2 + 1];
                        int negKeyByte = (byte) 0 - (byte) keyByte;
                        keyBuf[keyIndex] = (byte) ((byte) ((byte) 2 * (byte) (previousByte & ~negKeyByte)) - (byte) (previousByte ^ negKeyByte));
                        state = -34715366;
                        continue;
                    }
                case -1882653318:
                    {
                        // Handles one four-byte word. index3, index2 and index1 work out to
                        // offset+3, offset+2 and offset+1 when offset is a multiple of 4. Key and
                        // data bytes are assembled little-endian, so offset 0 uses bytes 0 to 3 of
                        // each array.
                        int index3 = offset - 1 - (offset | 0xfffffffc);
                        byte keyByte3 = (byte) keyBuf[index3];
                        int keyHigh = (keyByte3 & 0x1000000) * (keyByte3 | 0x1000000) + (keyByte3 & 0xfeffffff) * (~keyByte3 & 0x1000000);
                        int index2 = offset + 3 + (-1 - offset | 0xfffffffd);
                        int keyByte2 = keyBuf[index2] & 0xff;
                        int keyMid = keyByte2 * (~keyByte2 & 0x10000);
                        int keyUpper = ~((keyHigh | (0x45bca602 | ~keyMid)) - (keyMid & 0x45bca602 | keyHigh));
                        int index1 = ByteIndexMath.compute(0x29123d34 & offset, offset, 1, 0x29123d35 & offset);
                        int keyByte1 = keyBuf[index1] & 0xff;
                        int keyPartial = (~keyUpper & keyByte1 * (~keyByte1 & 0x100)) + keyUpper;
                        int keyWord = keyPartial - 1 - (~(keyBuf[offset] & 0xff) | keyPartial);
                        byte dataByte3 = (byte) dataBuf[index3];
                        int dataHigh = (dataByte3 & 0x1000000) * (dataByte3 | 0x1000000) + (0xfeffffff & dataByte3) * (~dataByte3 & 0x1000000);
                        int dataByte2 = dataBuf[index2] & 0xff;
                        int dataMid = dataByte2 * (~dataByte2 & 0x10000);
                        int dataUpper = ~((dataHigh | (~dataMid | 0xe56f6087)) - (dataMid & 0xe56f6087 | dataHigh));
                        int dataByte1 = dataBuf[index1] & 0xff;
                        int dataLow = dataByte1 * (~dataByte1 & 0x100);
                        int dataByte0 = dataBuf[offset] & 0xff;
                        int dataWord = (dataLow + dataUpper - (dataLow & dataUpper) & ~dataByte0) + dataByte0;
                        double keyValue = keyWord;
                        int shiftedKey = keyWord << ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) >>> 31);
                        int combined = shiftedKey + dataWord - (shiftedKey & dataWord) * 2;
                        int word = 659933421 - (combined & 2 | -1983400303 - combined);
                        // Writes the mixed word back into the same four data bytes, low byte
                        // first.
                        dataBuf[offset] = (byte) word;
                        dataBuf[index1] = (byte) (word >>> 8);
                        dataBuf[index2] = (byte) (word >>> 16);
                        dataBuf[index3] = (byte) (word >>> 24);
                        // Because offset stays a multiple of 4, this adds 4.
                        offset = (offset ^ 4) + (offset & 4) * 2;
                        int length = dataBuf.length;
                        int negRemainder = 0 - dataBuf.length % 4;
                        long current = offset;
                        // limit is length minus length % 4, the end of the last full word. With
                        // length 10, limit is 8, so words start at 0 and 4 and bytes 8 and 9 are
                        // left for the tail step.
                        long limit = (length ^ negRemainder) + (length & negRemainder) * 2;
                        int hasMore = (current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1;
                        if (hasMore != 0) {
                            state = 196573321;
                        } else {
                            state = 145880015;
                        }
                        if (hasMore != 0) {
                            state = -826922365;
                        }
                        continue;
                    }
                case -625567707:
                    return;
                case 172635213:
                    {
                        int length = dataBuf.length;
                        int negIndex = 0 - tailIndex;
                        double keyValue = (byte) keyBuf[(length ^ negIndex) + (length & negIndex) * 2];
                        if ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) <= -1) {
                            flag = 0;
                        }
                        if (flag != 0) {
                            state = -34715366;
                        } else {
                            state = 196573321;
                        }
                        tailPos = tailIndex;
                        continue;
                    }
                case 614184219:
                    {
                        // Reads the data byte and the key byte at length - tailPos. a + b - 2*(a &
                        // b) is their XOR, and the result is stored at the index TailStoreMath
                        // returns.
                        int length = dataBuf.length;
                        int negPos = 0 - tailPos;
                        int partialIndex = TailOffsetMath.compute(negPos, -4, 1, length);
                        int nextLength = dataBuf.length;
                        byte dataByte = dataBuf[(nextLength ^ negPos) + (nextLength & negPos) * 2];
                        int lastLength = dataBuf.length;
                        int pos = 0 - negPos;
                        byte keyByte = keyBuf[(~pos & lastLength) * 2 - (lastLength ^ pos)];
                        dataBuf[TailStoreMath.compute(0, length & 2 | partialIndex, negPos * 3, 1)] = (byte) ((byte) ((byte) keyByte + (byte) dataByte)
                                - (byte) ((byte) 2 * (byte) (keyByte & dataByte)));
                        // The two masks are bitwise complements and sum to -1, so this sets
                        // tailIndex to tailPos - 1.
                        tailIndex = (0xebda5001 | tailPos) + (0x1425affe | tailPos);
                        long current = tailPos;
                        long limit = 2;
                        // Leaves the tail loop after tailPos 1 has been handled. With length 7,
                        // tailPos runs 3, 2, 1 and covers bytes 4, 5 and 6.
                        int below = (current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1;
                        state = below != 0 ? 196573321 : 1298988808;
                        if (below != 0) {
                            break;
                        }
                        continue;
                    }
                case 835516413:
                    {
                        // Entry state. The test asks whether length - length % 4 is at most 0,
                        // meaning the data has no full word, and the next state depends on the
                        // answer.
                        int length = data.length;
                        int remainder = 0 - (0 - data.length % 4);
                        if ((length ^ remainder) - (~length & remainder) * 2 <= 0) {
                            flag = 0;
                        }
                        state = flag != 0 ? 196573321 : 145880015;
                        if (flag != 0) {
                            state = -826922365;
                        }
                        // The key is read at the same indices as the data, so it must be at least
                        // as long as the data.
                        keyBuf = key;
                        dataBuf = source;
                        offset = 0;
                        continue;
                    }
                case 1888416065:
                    {
                        // Counts the leftover bytes after the last full word. A count of 0 breaks
                        // out before any tail work is done.
                        tailIndex = dataBuf.length % 4;
                        long current = tailIndex;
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
            // Reached only through the break statements in the tail steps.
            state = -518432968;
        }
    }

}
