/*
 * Wraps a SecurePreferenceStore whose store name, key names, default key and default value are
 * produced at run time. Each one comes from passing a byte array through decryptInPlace and
 * interning the UTF-8 result. The static block builds the shared strings once per class load, and
 * the constructor hands the store name and the 37 key names to the superclass. readValue,
 * writeValue and removeValue each decode their preference key again on every call. decryptInPlace
 * loops over a state value; its cases XOR the data with the key in four-byte words and in single
 * bytes after the last whole word.
 */
package com.zallador.talsec.security;

import android.content.Context;

import java.nio.charset.StandardCharsets;

public class PrefsStore extends SecurePreferenceStore {
    public static final String defaultKey;
    public static final String defaultValue;
    /**
     * Filled once in the static block and passed to the superclass by every constructor call; the
     * array is shared, so changing an element changes it for every instance.
     */
    public static final String[] keyNames;

    static {
        // Each string is made the same way: decryptInPlace rewrites the array in place, then its
        // bytes are read as UTF-8 and interned so that equal names share one String instance.
        byte[] input = {};
        decryptInPlace(input, new byte[]{});
        defaultKey = new String(input, StandardCharsets.UTF_8).intern();
        byte[] input1 = {};
        decryptInPlace(input1, new byte[]{});
        defaultValue = new String(input1, StandardCharsets.UTF_8).intern();
        byte[] input2 = {};
        decryptInPlace(input2, new byte[]{});
        String string = new String(input2, StandardCharsets.UTF_8).intern();
        byte[] input3 = {};
        decryptInPlace(input3, new byte[]{});
        String string2 = new String(input3, StandardCharsets.UTF_8).intern();
        byte[] input4 = {};
        decryptInPlace(input4, new byte[]{});
        String string3 = new String(input4, StandardCharsets.UTF_8).intern();
        byte[] input5 = {};
        decryptInPlace(input5, new byte[]{});
        String string4 = new String(input5, StandardCharsets.UTF_8).intern();
        byte[] input6 = {};
        decryptInPlace(input6, new byte[]{});
        String string5 = new String(input6, StandardCharsets.UTF_8).intern();
        byte[] input7 = {};
        decryptInPlace(input7, new byte[]{});
        String string6 = new String(input7, StandardCharsets.UTF_8).intern();
        byte[] input8 = {};
        decryptInPlace(input8, new byte[]{});
        String string7 = new String(input8, StandardCharsets.UTF_8).intern();
        byte[] input9 = {};
        decryptInPlace(input9, new byte[]{});
        String string8 = new String(input9, StandardCharsets.UTF_8).intern();
        byte[] input10 = {};
        decryptInPlace(input10, new byte[]{});
        String string9 = new String(input10, StandardCharsets.UTF_8).intern();
        byte[] input11 = {};
        decryptInPlace(input11, new byte[]{});
        String string10 = new String(input11, StandardCharsets.UTF_8).intern();
        byte[] input12 = {};
        decryptInPlace(input12, new byte[]{});
        String string11 = new String(input12, StandardCharsets.UTF_8).intern();
        byte[] input13 = {};
        decryptInPlace(input13, new byte[]{});
        String string12 = new String(input13, StandardCharsets.UTF_8).intern();
        byte[] input14 = {};
        decryptInPlace(input14, new byte[]{});
        String string13 = new String(input14, StandardCharsets.UTF_8).intern();
        byte[] input15 = {};
        decryptInPlace(input15, new byte[]{});
        String string14 = new String(input15, StandardCharsets.UTF_8).intern();
        byte[] input16 = {};
        decryptInPlace(input16, new byte[]{});
        String string15 = new String(input16, StandardCharsets.UTF_8).intern();
        byte[] input17 = {};
        decryptInPlace(input17, new byte[]{});
        String string16 = new String(input17, StandardCharsets.UTF_8).intern();
        byte[] input18 = {};
        decryptInPlace(input18, new byte[]{});
        String string17 = new String(input18, StandardCharsets.UTF_8).intern();
        byte[] input19 = {};
        decryptInPlace(input19, new byte[]{});
        String string18 = new String(input19, StandardCharsets.UTF_8).intern();
        byte[] input20 = {};
        decryptInPlace(input20, new byte[]{});
        String string19 = new String(input20, StandardCharsets.UTF_8).intern();
        byte[] input21 = {};
        decryptInPlace(input21, new byte[]{});
        String string20 = new String(input21, StandardCharsets.UTF_8).intern();
        byte[] input22 = {};
        decryptInPlace(input22, new byte[]{});
        String string21 = new String(input22, StandardCharsets.UTF_8).intern();
        byte[] input23 = {};
        decryptInPlace(input23, new byte[]{});
        String string22 = new String(input23, StandardCharsets.UTF_8).intern();
        byte[] input24 = {};
        decryptInPlace(input24, new byte[]{});
        String string23 = new String(input24, StandardCharsets.UTF_8).intern();
        byte[] input25 = {};
        decryptInPlace(input25, new byte[]{});
        String string24 = new String(input25, StandardCharsets.UTF_8).intern();
        byte[] input26 = {};
        decryptInPlace(input26, new byte[]{});
        String string25 = new String(input26, StandardCharsets.UTF_8).intern();
        byte[] input27 = {};
        decryptInPlace(input27, new byte[]{});
        String string26 = new String(input27, StandardCharsets.UTF_8).intern();
        byte[] input28 = {};
        decryptInPlace(input28, new byte[]{});
        String string27 = new String(input28, StandardCharsets.UTF_8).intern();
        byte[] input29 = {};
        decryptInPlace(input29, new byte[]{});
        String string28 = new String(input29, StandardCharsets.UTF_8).intern();
        byte[] input30 = {};
        decryptInPlace(input30, new byte[]{});
        String string29 = new String(input30, StandardCharsets.UTF_8).intern();
        byte[] input31 = {};
        decryptInPlace(input31, new byte[]{});
        String string30 = new String(input31, StandardCharsets.UTF_8).intern();
        byte[] input32 = {};
        decryptInPlace(input32, new byte[]{});
        String string31 = new String(input32, StandardCharsets.UTF_8).intern();
        byte[] input33 = {};
        decryptInPlace(input33, new byte[]{});
        String string32 = new String(input33, StandardCharsets.UTF_8).intern();
        byte[] input34 = {};
        decryptInPlace(input34, new byte[]{});
        String string33 = new String(input34, StandardCharsets.UTF_8).intern();
        byte[] input35 = {};
        decryptInPlace(input35, new byte[]{});
        String string34 = new String(input35, StandardCharsets.UTF_8).intern();
        byte[] input36 = {};
        decryptInPlace(input36, new byte[]{});
        String string35 = new String(input36, StandardCharsets.UTF_8).intern();
        byte[] input37 = {};
        decryptInPlace(input37, new byte[]{});
        String string36 = new String(input37, StandardCharsets.UTF_8).intern();
        byte[] input38 = {};
        decryptInPlace(input38, new byte[]{});
        // The array holds 37 names in decoding order, string through string36 and then the last
        // array; the superclass receives this order, so inserting a name moves every later
        // position.
        keyNames = new String[]{string, string2, string3, string4, string5, string6, string7, string8, string9, string10, string11, string12, string13, string14, string15, string16, string17, string18, string19, string20, string21, string22, string23, string24, string25, string26, string27, string28, string29, string30, string31, string32, string33, string34, string35, string36, new String(input38, StandardCharsets.UTF_8).intern()};
    }

    public PrefsStore(Context context) {
        // The argument to super(...) cannot use the instance, so the name comes from a static
        // method and is decoded again on each construction, while keyNames is not.
        super(context, decodeStoreName(), keyNames);
    }

    // Decoded before the superclass constructor runs.
    private static String decodeStoreName() {
        byte[] bytes = {};
        decryptInPlace(bytes, new byte[]{});
        return new String(bytes, StandardCharsets.UTF_8).intern();
    }

    /**
     * Read the stored value.
     *
     * @return The stored value, or null if it is absent.
     */
    public String readValue() {
        byte[] bytes = {};
        decryptInPlace(bytes, new byte[]{});
        String buf = new String(bytes, StandardCharsets.UTF_8).intern();
        // Presence is tested on the first decoded name and the value is read under the second;
        // when the first is absent the method returns null without decoding the second.
        if (hasKey(buf)) {
            byte[] bytes2 = {};
            decryptInPlace(bytes2, new byte[]{});
            String stored = new String(bytes2, StandardCharsets.UTF_8).intern();
            return getString(stored);
        }
        return null;
    }

    /**
     * Remove the stored value.
     */
    public void removeValue() {
        byte[] bytes = {};
        decryptInPlace(bytes, new byte[]{});
        String key = new String(bytes, StandardCharsets.UTF_8).intern();
        // removeValue and writeValue decode their key from separate arrays, so removing what was
        // written depends on both arrays decoding to the same name.
        removeKey(key);
    }

    /**
     * Store the value.
     *
     * @param value value to store.
     */
    public void writeValue(String value) {
        byte[] bytes = {};
        decryptInPlace(bytes, new byte[]{});
        String buf = new String(bytes, StandardCharsets.UTF_8).intern();
        putString(buf, value);
    }

    /**
     * Transforms {@code input} in place, mixing it with {@code key}
     * (which is modified as well) through an obfuscated state machine.
     */
    public static void decryptInPlace(byte[] input, byte[] key) {
        // The setup case makes data the same array as input, so every write to data changes the
        // caller's array.
        byte[] source = input;
        byte[] data = null;
        // Starting state; each pass derives a selector from it, so the cases run in the order set
        // by the state values they store back.
        int state = -585497720;
        int tail = 0;
        int pos = 0;
        int nextTail = 0;
        byte[] currentKey = null;
        while (true) {
            // For any int this equals state << 24. When bit 24 is set, the first product is state
            // times 2^24 and the second is zero; otherwise the first is zero and the second is
            // state times 2^24.
            int high = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int shifted = state >>> 8;
            // shifted fills the low 24 bits and high the top 8, so this reduces to shifted | high,
            // which is state rotated right by 8; 0x12345678 becomes 0x78123456.
            int folded = ~((~shifted | 0xf1cb17fb | high) - (shifted & 0xf1cb17fb | high));
            int scrambled = -1081514022 - (folded & 2 | -10362931 - folded);
            int selector = StateMixer.mix(scrambled | 0xe67a7917, 2, scrambled, -428181225);
            // Reset before every switch, so a case that continues without setting state, such as
            // the key-doubling case, comes back with this value.
            state = -1057239115;
            // flag starts at 1 on every pass; only the setup case and the key-sign case can clear
            // it.
            int flag = 1;
            switch (selector) {
                case -1819084085:
                    {
                        // Tail step: the index expressions reduce to data.length - tail, because
                        // (a | b) * 2 - (a ^ b) is a + b, and 2 * (k | d) - k - d is k ^ d. The
                        // data byte at that index is therefore XORed with the key byte at the same
                        // index; for length 10 and tail 2 this changes data[8].
                        int length = data.length;
                        int negTail = 0 - tail;
                        int dataLength = data.length;
                        int posTail = 0 - negTail;
                        byte dataByte = data[(dataLength & ~posTail) - (~dataLength & posTail)];
                        int keyLength = data.length;
                        byte keyByte = currentKey[(keyLength | negTail) - (0x9bfb9859 & ~negTail & keyLength) + ((negTail | 0x9bfb9859) & keyLength)];
                        data[(length | negTail) * 2 - (length ^ negTail)] = (byte) ((byte) ((byte) ((byte) 2 * (byte) (keyByte | dataByte))
                                - (byte) keyByte) - (byte) dataByte);
                        // Steps tail down by one for tail 1 to 3: tail 3 gives 4 - (2 | 2) = 2,
                        // tail 2 gives 4 - (3 | 2) = 1, and tail 1 gives 4 - (4 | 0) = 0.
                        nextTail = 4 - (5 - tail | tail & 2);
                        long current = tail;
                        long limit = 2;
                        // The comparison yields -1, 0 or 1, and >>> 31 & 1 keeps only the sign
                        // bit, so less is 1 exactly when tail < 2; the other bounds tests use the
                        // same pattern.
                        int less = (current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1;
                        state = less != 0 ? 2100390411 : -897645243;
                        if (less != 0) {
                            continue;
                        }
                        // Leaves the switch, where state is set to -2079636786.
                        break;
                    }
                case -1350640889:
                    {
                        // Setup: the test reduces to length - length % 4, the bytes that fill
                        // whole four-byte words, and flag is cleared when that is zero. A 10-byte
                        // input gives 8 and keeps flag at 1; a 3-byte input gives 0.
                        int length = input.length;
                        int negRemainder = 0 - input.length % 4;
                        if ((length | negRemainder) - (0x3831aa16 & ~negRemainder & length) + ((negRemainder | 0x3831aa16) & length) <= 0) {
                            flag = 0;
                        }
                        // When flag is 0 the inner test is also 0, so this picks 1251644638;
                        // otherwise it picks -1469476344.
                        state = flag != 0 ? -1469476344 : flag != 0 ? -897645243 : 1251644638;
                        // data and currentKey now alias input and key, so later writes land in the
                        // caller's arrays, and pos restarts at the first word.
                        currentKey = key;
                        data = source;
                        pos = 0;
                        continue;
                    }
                case -477594107:
                    {
                        // Both reads use index data.length - tail, so target and other are the
                        // same key byte. With a = -target and b = other, (a | b) - 2a + (a ^ b ^
                        // (a | b)) becomes b - a, which is twice the byte cut to 8 bits: 3 becomes
                        // 6, and -56 becomes -112.
                        int length = data.length;
                        int negTail = 0 - tail;
                        int keyIndex = (length | negTail) - (0xe14783f0 & ~negTail & length) + ((negTail | 0xe14783f0) & length);
                        byte target = currentKey[keyIndex];
                        int otherLength = data.length;
                        byte other = currentKey[(negTail | otherLength) * 2 - (otherLength ^ negTail)];
                        int negTarget = (byte) 0 - (byte) target;
                        int combined = negTarget | other;
                        currentKey[keyIndex] = (byte) ((byte) ((byte) combined - (byte) ((byte) 2 * (byte) negTarget))
                                + (byte) (other ^ negTarget ^ combined));
                        continue;
                    }
                // This is the method's only return statement; the result is left in the input and
                // key arrays.
                case 769572960:
                    return;
                case 783648904:
                    {
                        // Word step at pos, a multiple of 4: index3, index2 and index1 reduce to
                        // pos + 3, pos + 2 and pos + 1. For pos 8, ~8 | ~3 is -1, so index3 is 8 +
                        // 4 - 1 = 11. A key shorter than the bytes read throws
                        // ArrayIndexOutOfBoundsException.
                        int index3 = pos + 4 + (-1 - pos | 0xfffffffc);
                        byte keyByte3 = (byte) currentKey[index3];
                        // As with high above, this is keyByte3 << 24. keyMid and keyLow are the
                        // unsigned bytes shifted left by 16 and by 8, because those bits are clear
                        // in any value below 256, so each multiplier becomes 0x10000 or 0x100.
                        int keyHigh = (keyByte3 & 0x1000000) * (keyByte3 | 0x1000000) + (keyByte3 & 0xfeffffff) * (~keyByte3 & 0x1000000);
                        int posBit2 = pos & 2;
                        int index2 = pos + 2 - posBit2;
                        int keyByte2 = currentKey[index2] & 0xff;
                        int keyMid = keyByte2 * (~keyByte2 & 0x10000);
                        // The bit ranges do not overlap, so this reduces to keyMid | keyHigh, and
                        // the next step adds keyLow the same way. OrCombiner.combine(a, b, 1, ~a |
                        // ~b) is a + b + 1 + ~(a & b), which is a | b, so keyWord is the four key
                        // bytes read low byte first.
                        int keyUpper = ~((0x1bdaa809 | ~keyMid | keyHigh) - (keyMid & 0x1bdaa809 | keyHigh));
                        int index1 = pos + 1 - (pos & 1);
                        int keyByte1 = currentKey[index1] & 0xff;
                        int keyLow = keyByte1 * (~keyByte1 & 0x100);
                        int keyPartial = ~((keyUpper | (~keyLow | 0x4f34c9ef)) - (keyLow & 0x4f34c9ef | keyUpper));
                        int keyByte0 = currentKey[pos] & 0xff;
                        int keyWord = OrCombiner.combine(keyPartial, keyByte0, 1, -1 - keyPartial | -1 - keyByte0);
                        byte dataByte3 = (byte) data[index3];
                        int dataHigh = (dataByte3 & 0x1000000) * (dataByte3 | 0x1000000) + (0xfeffffff & dataByte3) * (~dataByte3 & 0x1000000);
                        int dataByte2 = data[index2] & 0xff;
                        int dataMid = dataByte2 * (~dataByte2 & 0x10000);
                        // MaskCombiner.combine returns a + b + c - d, which here is (dataMid & C)
                        // + dataMid + dataHigh - (dataMid & C). dataUpper therefore equals dataMid
                        // | dataHigh, and dataWord is the data bytes read low byte first.
                        int dataUpper = MaskCombiner.combine(~dataHigh & 0x622bed86 & dataMid, dataMid, dataHigh, (0x622bed86 | dataHigh) & dataMid);
                        int dataByte1 = data[index1] & 0xff;
                        int dataLow = dataByte1 * (~dataByte1 & 0x100);
                        int dataPartial = ~((dataUpper | (~dataLow | 0x853f6546)) - (0x853f6546 & dataLow | dataUpper));
                        int dataByte0 = data[pos] & 0xff;
                        int dataWord = OrCombiner.combine(dataPartial, dataByte0, 1, -1 - dataPartial | -1 - dataByte0);
                        double keyValue = keyWord;
                        // Any comparison with NaN is false, so the ternary gives 1, and 1 >>> 31
                        // is 0: the key word is shifted by zero.
                        int shiftedKey = keyWord << ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) >>> 31);
                        // a + b - 2 * (a & b) is a ^ b, so the bytes written back are the data
                        // word XORed with the key word, stored low byte first. Key bytes 01 00 00
                        // 00 over data bytes 03 00 00 00 leave 02 00 00 00.
                        int result = shiftedKey + dataWord - (shiftedKey & dataWord) * 2;
                        data[pos] = (byte) result;
                        data[index1] = (byte) (result >>> 8);
                        data[index2] = (byte) (result >>> 16);
                        data[index3] = (byte) (result >>> 24);
                        // With posBit2 zero, -11 - (-15 - pos) is pos + 4, which moves to the next
                        // word.
                        pos = -11 - (-15 - pos | posBit2);
                        int length = data.length;
                        int aligned = AlignedLength.compute(data.length, 4, 0, 0);
                        long current = pos;
                        // (a & ~b) * 2 - (a ^ b) equals a - b, so the limit is data.length minus
                        // the AlignedLength.compute result, and less is 1 while pos is below it.
                        long limit = (length & ~aligned) * 2 - (length ^ aligned);
                        int less = (current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1;
                        if (less != 0) {
                            state = -897645243;
                        } else {
                            state = 1251644638;
                        }
                        // When less is 1 this overrides the first branch, so the two outcomes are
                        // -1469476344 and 1251644638.
                        if (less != 0) {
                            state = -1469476344;
                        }
                        continue;
                    }
                case 1758587480:
                    {
                        // Reads the key byte at data.length - nextTail. Comparing it with NaN is
                        // false, so the ternary yields 1, the test 1 <= -1 fails, flag stays 1 and
                        // the state becomes -1057239115; an index past the key's end throws
                        // ArrayIndexOutOfBoundsException.
                        int length = data.length;
                        int negTail = 0 - nextTail;
                        double keyValue = (byte) currentKey[(length | negTail) - (~negTail & 0x310b7971 & length) + ((0x310b7971 | negTail) & length)];
                        if ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) <= -1) {
                            flag = 0;
                        }
                        if (flag != 0) {
                            state = -1057239115;
                        } else {
                            state = -897645243;
                        }
                        tail = nextTail;
                        continue;
                    }
                case 2013813686:
                    {
                        // Counts the bytes after the last whole word: a 10-byte array leaves 2,
                        // and less is 1 only when none are left, as for a 12-byte array.
                        nextTail = data.length % 4;
                        long current = nextTail;
                        long limit = 1;
                        int less = (current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1;
                        state = less != 0 ? 2100390411 : -897645243;
                        if (less != 0) {
                            continue;
                        }
                        break;
                    }
                // A selector without a case sets state to -897645243 and loops again.
                default:
                    state = -897645243;
                    continue;
            }
            // Reached only through a break, which the tail step and the tail count take when their
            // less test is 0.
            state = -2079636786;
        }
    }
}
