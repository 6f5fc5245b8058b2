/*
 * Reports a mock-location finding and holds the byte decoder its labels come from. process logs
 * each result under a decoded label, and logs the mock-location code when the result should be
 * recorded. It hands that code to the callback only when a threat is detected, and here isEnabled
 * and isSupported return false. decode is a state machine: each pass rotates the state into a case
 * selector. Its cases XOR whole four-byte words of the data with the key, then the leftover tail
 * bytes, until the returning case is reached.
 */
package com.zallador.talsec.security;

import java.nio.charset.StandardCharsets;

public abstract class BaseReporter extends BaseSecurityCheck {
    public static final String EMPTY;

    static {
        // decode rewrites the array in place, so it must run before the String is built from the
        // same bytes.
        byte[] bytes = new byte[0];
        decode(bytes, new byte[0]);
        EMPTY = new String(bytes, StandardCharsets.UTF_8).intern();
    }

    public final SecurityCallback callback;

    public BaseReporter(ReportDispatcher dispatcher, SecurityCallback callback) {
        super(dispatcher);
        this.callback = callback;
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public boolean isSupported() {
        return false;
    }

    /**
     * Each label array is decoded right before its string is built, and the record and store
     * labels only on their own branch. mockLocationCode() is read separately for logging and for
     * reporting.
     */
    public void process(CheckResult result) {
        byte[] labelBytes = new byte[0];
        decode(labelBytes, new byte[0]);
        logResult(new String(labelBytes, StandardCharsets.UTF_8).intern(), result);
        byte[] recordBytes = new byte[0];
        if (result.shouldRecord()) {
            decode(recordBytes, new byte[0]);
            logValue(new String(recordBytes, StandardCharsets.UTF_8).intern(), this.callback.getSecurityInfo().mockLocationCode());
        }
        byte[] storeBytes = new byte[0];
        if (result.isDetected()) {
            Integer value = callback.getSecurityInfo().mockLocationCode();
            decode(storeBytes, new byte[0]);
            callback.reportEvent(value, new String(storeBytes, StandardCharsets.UTF_8).intern());
        }
    }

    // Transforms the data in place with the key; the caller builds the string from the result.
    private static void decode(byte[] data, byte[] key) {
        byte[] source = data;
        byte[] buffer = null;
        // state picks the next case, wordIndex steps through the whole words, and tailIndex and
        // tailCount step through the bytes after them. The setup case points buffer at data, so
        // the data is changed in place.
        int state = -585497720;
        int tailIndex = 0;
        int wordIndex = 0;
        int tailCount = 0;
        byte[] keyBuffer = null;
        while (true) {
            // highBit is state << 24 and shifted is state >>> 8. Their bits do not overlap, and
            // the next line joins them, so folded is state rotated right by 8 bits. mixed and
            // StateSelector turn that into the selector.
            int highBit = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int shifted = state >>> 8;
            int folded = ~((~shifted | 0xf1cb17fb | highBit) - (shifted & 0xf1cb17fb | highBit));
            int mixed = -1081514022 - (folded & 2 | -10362931 - folded);
            int selector = StateSelector.apply(mixed | 0xe67a7917, 2, mixed, -428181225);
            // The case that changes a key byte continues without setting state, so the next pass
            // starts from this value; flag restarts at 1 on every pass.
            state = -1057239115;
            int flag = 1;
            switch (selector) {
                case -1819084085:
                    {
                        // Tail step: every index form here reduces to length - tailIndex, and
                        // 2*(k|d) - k - d equals k ^ d. With length 10 and tailIndex 2, byte 8 of
                        // the buffer is XORed with key byte 8.
                        int length = buffer.length;
                        int negIndex = 0 - tailIndex;
                        int dataIndexLength = buffer.length;
                        int index = 0 - negIndex;
                        byte dataByte = buffer[(dataIndexLength & ~index) - (~dataIndexLength & index)];
                        int keyIndexLength = buffer.length;
                        byte keyByte = keyBuffer[(keyIndexLength | negIndex) - (0x9bfb9859 & ~negIndex & keyIndexLength)
                                + ((negIndex | 0x9bfb9859) & keyIndexLength)];
                        buffer[(length | negIndex) * 2 - (length ^ negIndex)] = (byte) ((byte) ((byte) ((byte) 2
                                * (byte) (keyByte | dataByte)) - (byte) keyByte) - (byte) dataByte);
                        // Works out to tailIndex - 1 for tailIndex 1 to 3: 3 gives 4 - (2 | 2) =
                        // 2, 2 gives 4 - (3 | 2) = 1, and 1 gives 4 - (4 | 0) = 0.
                        tailCount = 4 - (5 - tailIndex | tailIndex & 2);
                        long current = tailIndex;
                        long limit = 2;
                        // The three-way compare is -1 only when current < limit, and >>> 31 & 1
                        // maps that to 1, otherwise 0. So tailIndex 1 sets 2100390411, and larger
                        // values break out of the switch.
                        int below = (current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1;
                        state = below != 0 ? 2100390411 : -897645243;
                        if (below != 0) {
                            continue;
                        }
                        break;
                    }
                case -1350640889:
                    {
                        int length = data.length;
                        int negRemainder = 0 - data.length % 4;
                        // The mask terms cancel, leaving length - length % 4 <= 0, which holds
                        // when there are fewer than four bytes. Length 6 gives 4, keeps flag at 1
                        // and sets -1469476344; length 3 gives 0, clears flag and sets 1251644638.
                        if ((length | negRemainder) - (0x3831aa16 & ~negRemainder & length)
                                + ((negRemainder | 0x3831aa16) & length) <= 0) {
                            flag = 0;
                        }
                        state = flag != 0 ? -1469476344 : flag != 0 ? -897645243 : 1251644638;
                        keyBuffer = key;
                        buffer = source;
                        wordIndex = 0;
                        continue;
                    }
                case -477594107:
                    {
                        int length = buffer.length;
                        int negIndex = 0 - tailIndex;
                        int keyIndex = (length | negIndex) - (0xe14783f0 & ~negIndex & length)
                                + ((negIndex | 0xe14783f0) & length);
                        byte keyByte = keyBuffer[keyIndex];
                        int otherLength = buffer.length;
                        byte other = keyBuffer[(negIndex | otherLength) * 2 - (otherLength ^ negIndex)];
                        int negated = (byte) 0 - (byte) keyByte;
                        int combined = negated | other;
                        keyBuffer[keyIndex] = (byte) ((byte) ((byte) combined - (byte) ((byte) 2 * (byte) negated))
                                + (byte) (other ^ negated ^ combined));
                        continue;
                    }
                // The only way out of the loop.
                case 769572960:
                    return;
                case 783648904:
                    {
                        // Word step: for a multiple of four, index3, index2 and index1 reduce to
                        // wordIndex + 3, + 2 and + 1, so wordIndex 4 reads bytes 4 to 7.
                        int index3 = wordIndex + 4 + (-1 - wordIndex | 0xfffffffc);
                        byte keyTopByte = (byte) keyBuffer[index3];
                        // keyTop is the sign-extended top byte shifted left 24 places (1 gives
                        // 0x1000000, -1 gives 0xff000000). keyShift2 and keyShift1 place unsigned
                        // bytes at bits 16 and 8, and the masked subtractions OR these
                        // non-overlapping parts.
                        int keyTop = (keyTopByte & 0x1000000) * (keyTopByte | 0x1000000)
                                + (keyTopByte & 0xfeffffff) * (~keyTopByte & 0x1000000);
                        int lowBits = wordIndex & 2;
                        int index2 = wordIndex + 2 - lowBits;
                        int keyByte2 = keyBuffer[index2] & 0xff;
                        int keyShift2 = keyByte2 * (~keyByte2 & 0x10000);
                        int keyUpper = ~((0x1bdaa809 | ~keyShift2 | keyTop) - (keyShift2 & 0x1bdaa809 | keyTop));
                        int index1 = wordIndex + 1 - (wordIndex & 1);
                        int keyByte1 = keyBuffer[index1] & 0xff;
                        int keyShift1 = keyByte1 * (~keyByte1 & 0x100);
                        int keyPartial = ~((keyUpper | (~keyShift1 | 0x4f34c9ef)) - (keyShift1 & 0x4f34c9ef | keyUpper));
                        int keyByte0 = keyBuffer[wordIndex] & 0xff;
                        // BytePacker with (a, b, 1, ~a | ~b) yields a | b, so keyWord is the four
                        // key bytes read little-endian; dataWord is built from the same four data
                        // positions.
                        int keyWord = BytePacker.apply(keyPartial, keyByte0, 1, -1 - keyPartial | -1 - keyByte0);
                        byte dataTopByte = (byte) buffer[index3];
                        int dataTop = (dataTopByte & 0x1000000) * (dataTopByte | 0x1000000)
                                + (0xfeffffff & dataTopByte) * (~dataTopByte & 0x1000000);
                        int dataByte2 = buffer[index2] & 0xff;
                        int dataShift2 = dataByte2 * (~dataByte2 & 0x10000);
                        int dataUpper = MaskArithmetic.apply(~dataTop & 0x622bed86 & dataShift2, dataShift2, dataTop,
                                (0x622bed86 | dataTop) & dataShift2);
                        int dataByte1 = buffer[index1] & 0xff;
                        int dataShift1 = dataByte1 * (~dataByte1 & 0x100);
                        int dataPartial = ~((dataUpper | (~dataShift1 | 0x853f6546)) - (0x853f6546 & dataShift1 | dataUpper));
                        int dataByte0 = buffer[wordIndex] & 0xff;
                        int dataWord = BytePacker.apply(dataPartial, dataByte0, 1, -1 - dataPartial | -1 - dataByte0);
                        double keyWordValue = keyWord;
                        // A comparison with NaN is always false, so the ternary gives 1, 1 >>> 31
                        // is 0, and shiftedKey equals keyWord.
                        int shiftedKey = keyWord
                                << ((keyWordValue < Double.NaN ? -1 : keyWordValue == Double.NaN ? 0 : 1) >>> 31);
                        // a + b - 2*(a & b) equals a ^ b; the XORed word is written back
                        // little-endian over the same four bytes.
                        int result = shiftedKey + dataWord - (shiftedKey & dataWord) * 2;
                        buffer[wordIndex] = (byte) result;
                        buffer[index1] = (byte) (result >>> 8);
                        buffer[index2] = (byte) (result >>> 16);
                        buffer[index3] = (byte) (result >>> 24);
                        // For a multiple of four, lowBits is 0, so this is -11 - (-15 - wordIndex)
                        // = wordIndex + 4, which turns 4 into 8.
                        wordIndex = -11 - (-15 - wordIndex | lowBits);
                        int length = buffer.length;
                        int remainder = RemainderArithmetic.apply(buffer.length, 4, 0, 0);
                        long current = wordIndex;
                        // (x & ~y)*2 - (x ^ y) equals x - y, so the limit is length minus
                        // remainder.
                        long limit = (length & ~remainder) * 2 - (length ^ remainder);
                        int below = (current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1;
                        // The second if overrides the first, so a wordIndex below the limit sets
                        // -1469476344 and anything else sets 1251644638.
                        if (below != 0) {
                            state = -897645243;
                        } else {
                            state = 1251644638;
                        }
                        if (below != 0) {
                            state = -1469476344;
                        }
                        continue;
                    }
                case 1758587480:
                    {
                        int length = buffer.length;
                        // The index reduces to length - tailCount. The NaN comparison gives 1, so
                        // flag stays 1, state becomes -1057239115 and tailIndex takes tailCount.
                        int negCount = 0 - tailCount;
                        double keyValue = (byte) keyBuffer[(length | negCount) - (~negCount & 0x310b7971 & length)
                                + ((0x310b7971 | negCount) & length)];
                        if ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) <= -1) {
                            flag = 0;
                        }
                        if (flag != 0) {
                            state = -1057239115;
                        } else {
                            state = -897645243;
                        }
                        tailIndex = tailCount;
                        continue;
                    }
                case 2013813686:
                    {
                        // The count of bytes after the last whole word, for example 2 for length
                        // 10; a count of 0 sets 2100390411.
                        tailCount = buffer.length % 4;
                        long current = tailCount;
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
            // Cases that break instead of continuing end up here, and this replaces the state they
            // set.
            state = -2079636786;
        }
    }
}
