/*
 * Builds a JSON object holding the Android OS release, manufacturer and model from
 * android.os.Build, each stored under a key string produced at run time by the static decode
 * routine. decode rewrites a byte array in place with a key of at least the same length. It first
 * XORs each whole four-byte little-endian word of data with the key word at the same offset. It
 * then XORs the one to three trailing bytes one at a time. The static initializer runs the same
 * decoding three times at class load to fill the three static strings, while toJson decodes its
 * own keys again on each call.
 */
package com.zallador.talsec.security;

import android.os.Build;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collects basic software and hardware information about the user's device.
 */
public final class DeviceInfo {

    /**
     * Returns the device's OS release, manufacturer and model as JSON.
     *
     * @return JSON with the device information
     */
    public JSONObject toJson() throws JSONException {
        // A new object is built on every call, so callers may modify the result without affecting
        // later calls.
        JSONObject jsonObject = new JSONObject();
        byte[] firstBytes = {};
        decode(firstBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        jsonObject.put(new String(firstBytes, charset).intern(), Build.VERSION.RELEASE);
        byte[] secondBytes = {};
        decode(secondBytes, new byte[]{});
        jsonObject.put(new String(secondBytes, charset).intern(), Build.MANUFACTURER);
        byte[] thirdBytes = {};
        decode(thirdBytes, new byte[]{});
        jsonObject.put(new String(thirdBytes, charset).intern(), Build.MODEL);
        return jsonObject;
    }

    /**
     * Set once by the static initializer; toJson does not read these fields.
     */
    public static final String firstString;

    public static final String secondString;

    public static final String thirdString;

    // Transforms data in place using key.
    public static void decode(byte[] data, byte[] key) {
        byte[] source = data;
        byte[] target = null;
        int state = -585497720;
        int tailPos = 0;
        int wordPos = 0;
        int nextTailPos = 0;
        byte[] keyBytes = null;
        while (true) {
            // Each pass folds the current state into a selector for the switch below, and every
            // case sets state to choose the next step.
            int highBit = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int shifted = state >>> 8;
            int folded = ~((~shifted | 0xf1cb17fb | highBit) - (shifted & 0xf1cb17fb | highBit));
            int mixed = -1081514022 - (folded & 2 | -10362931 - folded);
            int selector = StateMixer.mix(mixed | 0xe67a7917, 2, mixed, -428181225);
            state = -1057239115;
            int flag = 1;
            switch (selector) {
                case -1819084085:
                    {
                        int length = target.length;
                        int negTail = 0 - tailPos;
                        int readLength = target.length;
                        int offset = 0 - negTail;
                        // Reads the tail byte at length - tailPos; for length 10 and tailPos 2
                        // that is index 8.
                        byte current = target[(readLength & ~offset) - (~readLength & offset)];
                        int keyLength = target.length;
                        byte keyByte = keyBytes[(keyLength | negTail) - (0x9bfb9859 & ~negTail & keyLength) + ((negTail | 0x9bfb9859) & keyLength)];
                        // 2*(k | c) - k - c equals k XOR c, written to index length - tailPos, so
                        // each tail byte is XORed with the key byte at the same position.
                        target[(length | negTail) * 2 - (length ^ negTail)] = (byte) ((byte) ((byte) ((byte) 2 * (byte) (keyByte | current))
                                - (byte) keyByte) - (byte) current);
                        // Steps the tail counter down by one: 3 gives 2, 2 gives 1, and 1 gives 0.
                        nextTailPos = 4 - (5 - tailPos | tailPos & 2);
                        long position = tailPos;
                        long limit = 2;
                        int less = (position < limit ? -1 : position == limit ? 0 : 1) >>> 31 & 1;
                        state = less != 0 ? 2100390411 : -897645243;
                        if (less != 0) {
                            continue;
                        }
                        break;
                    }
                case -1350640889:
                    {
                        // length - length % 4 is the byte count covered by whole words; when it is
                        // zero, as for data shorter than four bytes, the word step is skipped.
                        int length = data.length;
                        int negRemainder = 0 - data.length % 4;
                        if ((length | negRemainder) - (0x3831aa16 & ~negRemainder & length) + ((negRemainder | 0x3831aa16) & length) <= 0) {
                            flag = 0;
                        }
                        state = flag != 0 ? -1469476344 : flag != 0 ? -897645243 : 1251644638;
                        keyBytes = key;
                        // target aliases data, so all writes land in the caller's array.
                        target = source;
                        wordPos = 0;
                        continue;
                    }
                case -477594107:
                    {
                        int length = target.length;
                        int negTail = 0 - tailPos;
                        // Evaluates to length - tailPos, the same position the tail step writes.
                        int index = (length | negTail) - (0xe14783f0 & ~negTail & length) + ((negTail | 0xe14783f0) & length);
                        byte current = keyBytes[index];
                        int otherLength = target.length;
                        byte other = keyBytes[(negTail | otherLength) * 2 - (otherLength ^ negTail)];
                        int negCurrent = (byte) 0 - (byte) current;
                        int combined = negCurrent | other;
                        keyBytes[index] = (byte) ((byte) ((byte) combined - (byte) ((byte) 2 * (byte) negCurrent))
                                + (byte) (other ^ negCurrent ^ combined));
                        continue;
                    }
                case 769572960:
                    return;
                case 783648904:
                    {
                        // For a word-aligned wordPos, the three offsets come out as wordPos + 3,
                        // wordPos + 2 and wordPos + 1, so bytes wordPos..wordPos+3 form one word.
                        int pos3 = wordPos + 4 + (-1 - wordPos | 0xfffffffc);
                        byte keyTop = (byte) keyBytes[pos3];
                        int keyHigh = (keyTop & 0x1000000) * (keyTop | 0x1000000) + (keyTop & 0xfeffffff) * (~keyTop & 0x1000000);
                        int lowBits = wordPos & 2;
                        int pos2 = wordPos + 2 - lowBits;
                        int keyByte2 = keyBytes[pos2] & 0xff;
                        // For a byte value below 256, ~x & 0x10000 is always 0x10000, so this is x
                        // << 16; the same pattern at 0x100 gives x << 8.
                        int keyShifted2 = keyByte2 * (~keyByte2 & 0x10000);
                        int keyPartial = ~((0x1bdaa809 | ~keyShifted2 | keyHigh) - (keyShifted2 & 0x1bdaa809 | keyHigh));
                        int pos1 = wordPos + 1 - (wordPos & 1);
                        int keyByte1 = keyBytes[pos1] & 0xff;
                        int keyShifted1 = keyByte1 * (~keyByte1 & 0x100);
                        int keyUpper = ~((keyPartial | (~keyShifted1 | 0x4f34c9ef)) - (keyShifted1 & 0x4f34c9ef | keyPartial));
                        int keyByte0 = keyBytes[wordPos] & 0xff;
                        int keyWord = BitCombiner.combine(keyUpper, keyByte0, 1, -1 - keyUpper | -1 - keyByte0);
                        byte dataTop = (byte) target[pos3];
                        int dataHigh = (dataTop & 0x1000000) * (dataTop | 0x1000000) + (0xfeffffff & dataTop) * (~dataTop & 0x1000000);
                        int dataByte2 = target[pos2] & 0xff;
                        int dataShifted2 = dataByte2 * (~dataByte2 & 0x10000);
                        int dataPartial = BitMerger.merge(~dataHigh & 0x622bed86 & dataShifted2, dataShifted2, dataHigh, (0x622bed86 | dataHigh) & dataShifted2);
                        int dataByte1 = target[pos1] & 0xff;
                        int dataShifted1 = dataByte1 * (~dataByte1 & 0x100);
                        int dataUpper = ~((dataPartial | (~dataShifted1 | 0x853f6546)) - (0x853f6546 & dataShifted1 | dataPartial));
                        int dataByte0 = target[wordPos] & 0xff;
                        int dataWord = BitCombiner.combine(dataUpper, dataByte0, 1, -1 - dataUpper | -1 - dataByte0);
                        double keyValue = keyWord;
                        int shiftedKey = keyWord << ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) >>> 31);
                        // s + d - 2*(s & d) equals s XOR d; the result is then written back low
                        // byte first, matching how the words were read.
                        int result = shiftedKey + dataWord - (shiftedKey & dataWord) * 2;
                        target[wordPos] = (byte) result;
                        target[pos1] = (byte) (result >>> 8);
                        target[pos2] = (byte) (result >>> 16);
                        target[pos3] = (byte) (result >>> 24);
                        // Because wordPos is a multiple of 4, lowBits is 0 and this reduces to
                        // wordPos + 4.
                        wordPos = -11 - (-15 - wordPos | lowBits);
                        int length = target.length;
                        int remainder = Modulo.remainder(target.length, 4, 0, 0);
                        long position = wordPos;
                        // With remainder equal to the low bits of length, both terms equal length
                        // - remainder, so the limit is the last word boundary: length 10 gives
                        // remainder 2 and limit 8, so words start at 0 and 4.
                        long limit = (length & ~remainder) * 2 - (length ^ remainder);
                        int less = (position < limit ? -1 : position == limit ? 0 : 1) >>> 31 & 1;
                        if (less != 0) {
                            state = -897645243;
                        } else {
                            state = 1251644638;
                        }
                        if (less != 0) {
                            state = -1469476344;
                        }
                        continue;
                    }
                case 1758587480:
                    {
                        int length = target.length;
                        int negNext = 0 - nextTailPos;
                        double keyValue = (byte) keyBytes[(length | negNext) - (~negNext & 0x310b7971 & length) + ((0x310b7971 | negNext) & length)];
                        if ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) <= -1) {
                            flag = 0;
                        }
                        if (flag != 0) {
                            state = -1057239115;
                        } else {
                            state = -897645243;
                        }
                        tailPos = nextTailPos;
                        continue;
                    }
                case 2013813686:
                    {
                        // The number of bytes left after the last whole word; zero means there is
                        // no tail to handle.
                        nextTailPos = target.length % 4;
                        long position = nextTailPos;
                        long limit = 1;
                        int less = (position < limit ? -1 : position == limit ? 0 : 1) >>> 31 & 1;
                        state = less != 0 ? 2100390411 : -897645243;
                        if (less != 0) {
                            continue;
                        }
                        break;
                    }
                default:
                    // Any selector without a matching case falls back to this state and loops
                    // again.
                    state = -897645243;
                    continue;
            }
            state = -2079636786;
        }
    }

    static {
        // Each string is decoded into its own array, because decode overwrites its input.
        byte[] firstBytes = {};
        decode(firstBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        firstString = new String(firstBytes, charset).intern();
        byte[] secondBytes = {};
        decode(secondBytes, new byte[]{});
        secondString = new String(secondBytes, charset).intern();
        byte[] thirdBytes = {};
        decode(thirdBytes, new byte[]{});
        thirdString = new String(thirdBytes, charset).intern();
    }
}
