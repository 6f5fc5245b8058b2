/*
 * Copies three strings from a PayloadSource and turns the non-null ones into a JSONObject whose
 * keys decrypt produces at run time; the static initializer fills FIRST_KEY to THIRD_KEY the same
 * way. decrypt changes data in place using a key at least as long as the data. A state value
 * selects each case in turn: setup, a loop over whole four-byte words, a remainder count, and a
 * per-byte step for the one to three trailing bytes, returning when none remain.
 */
package com.zallador.talsec.security;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public final class SecurityInfoPayload {
    public static final String FIRST_KEY;
    public static final String SECOND_KEY;
    public static final String THIRD_KEY;

    public final String primary;
    public final String secondary;
    public final String tertiary;

    /**
     * entity must be non-null. Each getter is called once here, and the values stay fixed in final
     * fields.
     */
    public SecurityInfoPayload(PayloadSource entity) {
        this.primary = entity.getPrimary();
        this.secondary = entity.getSecondary();
        this.tertiary = entity.getTertiary();
    }

    /**
     * Each non-null field adds one entry and null fields are left out, so all three null give an
     * empty object. Keys are decoded again on each call rather than read from the static
     * constants.
     */
    public JSONObject toJson() throws JSONException {
        final JSONObject json = new JSONObject();
        if (primary != null) {
            byte[] strbuf = {};
            decrypt(strbuf, new byte[]{});
            Charset charset = StandardCharsets.UTF_8;
            // Interning the UTF-8 text makes equal keys share one String instance.
            json.put(new String(strbuf, charset).intern(), primary);
        }
        if (secondary != null) {
            byte[] strbuf = {};
            decrypt(strbuf, new byte[]{});
            Charset charset = StandardCharsets.UTF_8;
            json.put(new String(strbuf, charset).intern(), secondary);
        }
        if (tertiary != null) {
            byte[] strbuf = {};
            decrypt(strbuf, new byte[]{});
            Charset charset = StandardCharsets.UTF_8;
            json.put(new String(strbuf, charset).intern(), tertiary);
        }
        return json;
    }

    static {
        // Runs once at class initialization, so all three constants are set before first use.
        byte[] strbuf = {};
        decrypt(strbuf, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        FIRST_KEY = new String(strbuf, charset).intern();
        byte[] strbuf1 = {};
        decrypt(strbuf1, new byte[]{});
        SECOND_KEY = new String(strbuf1, charset).intern();
        byte[] strbuf2 = {};
        decrypt(strbuf2, new byte[]{});
        THIRD_KEY = new String(strbuf2, charset).intern();
    }

    // Decodes data in place with key; key is modified as well.
    public static void decrypt(byte[] data, byte[] key) {
        // When data is non-empty, key needs at least data.length bytes because it is read at the
        // same positions as data; a null data fails on data.length in setup.
        byte[] source = data;
        byte[] keyBytes = null;
        // The selector maps this starting value to the setup case -1486048729.
        int state = -1003175592;
        int remainder = 0;
        int tailIndex = 0;
        int offset = 0;
        byte[] target = null;
        while (true) {
            // rotated works out to state rotated right by 8 bits. mixed reduces to rotated -
            // 1041234431, because bit 1 of -130029571 - rotated is set whenever bit 1 of rotated
            // is. ~mixed + 2(mixed | 1) equals mixed ^ 1, so the switch value is mixed ^ 1 ^
            // 0xbdd888e4.
            int stateHigh = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int stateLow = state >>> 8;
            int rotated = ~((~stateLow | 0xbeb383ec | stateHigh) - (stateLow & 0xbeb383ec | stateHigh));
            int mixed = -1171264002 - (rotated & 2 | -130029571 - rotated);
            switch (0xbdd888e4 ^ ~mixed + (mixed | 1) * 2) {
                case -1922532006:
                    {
                        int length = target.length;
                        int negRemainder = 0 - remainder;
                        // The key index comes from OpaqueIndex.compute. Any comparison with NaN is
                        // false, so the comparator gives 1, and state becomes 935800592, the
                        // single-byte step, with tailIndex set to remainder.
                        double keyValue = (byte) keyBytes[OpaqueIndex.compute(0, length & 2 | OpaqueOffset.compute(negRemainder, -4, 1, length), negRemainder * 3, 1)];
                        state = ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) <= -1 ? 0 : 1) != 0 ? 935800592
                                : -1671996003;
                        tailIndex = remainder;
                        continue;
                    }
                case -1486048729:
                    {
                        int length = data.length;
                        int remainderCount = 0 - (0 - data.length % 4);
                        int flag;
                        // (length & ~r) - (~length & r) equals length - r, so data shorter than
                        // four bytes, including empty data, goes straight to the remainder count
                        // via state -10521562.
                        if ((length & ~remainderCount) - (~length & remainderCount) <= 0) {
                            flag = 0;
                        } else {
                            flag = 1;
                        }
                        state = flag != 0 ? -1515449616 : 935800592;
                        if (flag == 0) {
                            state = -10521562;
                        }
                        // These alias the caller's arrays, so decoding writes into data directly.
                        keyBytes = key;
                        target = source;
                        offset = 0;
                        continue;
                    }
                case -497756741:
                    {
                        int length = target.length;
                        int negIndex = 0 - tailIndex;
                        int keyIndex = (length | negIndex) * 2 - (length ^ negIndex);
                        byte current = keyBytes[keyIndex];
                        int length1 = target.length;
                        byte otherKeyByte = keyBytes[(negIndex | length1) - (0x45569591 & ~negIndex & length1) + ((negIndex | 0x45569591) & length1)];
                        keyBytes[keyIndex] = (byte) ((byte) ((byte) (otherKeyByte ^ ~current) + (byte) ((byte) 2 * (byte) (otherKeyByte | current))) + (byte) 1);
                        break;
                    }
                case 256719606:
                    {
                        // With offset a multiple of four, index3 is offset + 3, index2 is offset +
                        // 2 and index1 is offset + 1.
                        int index3 = offset - 1 - (offset | 0xfffffffc);
                        byte keyTop = (byte) keyBytes[index3];
                        int keyPart3 = (keyTop & 0x1000000) * (keyTop | 0x1000000) + (keyTop & 0xfeffffff) * (~keyTop & 0x1000000);
                        int offsetPlusTwo = offset + 2;
                        int index2 = offsetPlusTwo - (offset & 2);
                        int keyByte2 = keyBytes[index2] & 0xff;
                        int keyPart2 = keyByte2 * (~keyByte2 & 0x10000);
                        // keyHigh comes from OpaqueOr.compute. keyWord then ORs in index1's byte
                        // shifted by 8 and the byte at offset in the low bits.
                        int keyHigh = OpaqueOr.compute(keyPart2, keyPart3, 1, -1 - keyPart2 | -1 - keyPart3);
                        int index1 = offsetPlusTwo + (-1 - offset | 0xfffffffe);
                        int keyByte1 = keyBytes[index1] & 0xff;
                        int keyPart1 = keyByte1 * (~keyByte1 & 0x100);
                        int keyUpper = keyPart1 - 1 - (~keyHigh | keyPart1);
                        int keyByte0 = keyBytes[offset] & 0xff;
                        int keyWord = ~((keyByte0 | (~keyUpper | 0xd2faa664)) - (keyUpper & 0xd2faa664 | keyByte0));
                        byte dataTop = (byte) target[index3];
                        int dataPart3 = (dataTop & 0x1000000) * (dataTop | 0x1000000) + (0xfeffffff & dataTop) * (~dataTop & 0x1000000);
                        int dataByte2 = target[index2] & 0xff;
                        int dataByte1 = target[index1] & 0xff;
                        int dataPart1 = dataByte1 * (~dataByte1 & 0x100);
                        int dataByte0 = target[offset] & 0xff;
                        int dataPart2 = dataByte2 * (~dataByte2 & 0x10000);
                        double keyValue = keyWord;
                        // Comparing with NaN always yields 1, and 1 >>> 31 is 0, so shiftedKey
                        // equals keyWord.
                        int shiftedKey = keyWord << ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) >>> 31);
                        // Each step here reduces to an addition: dataHigh is dataPart3 plus a
                        // fixed constant, and adding dataPart2, dataByte0 and dataPart1 gives the
                        // little-endian data word plus that constant.
                        int dataHigh = -659933419 - (dataPart3 & 2 | 1983400305 - dataPart3);
                        int dataUpper = (dataHigh ^ ~dataPart2) + (dataHigh | dataPart2) * 2 + 1;
                        int dataLower = (dataUpper ^ dataByte0) + (dataUpper & dataByte0) * 2;
                        int dataWord = (dataLower | dataPart1) - (0x8249843b & ~dataPart1 & dataLower) + ((dataPart1 | 0x8249843b) & dataLower);
                        // OpaqueXor.compute combines key and data words, and the result's four
                        // bytes go back low byte first to the positions they came from.
                        int result = OpaqueXor.compute(shiftedKey | dataWord, 2, shiftedKey, dataWord);
                        target[offset] = (byte) result;
                        target[index1] = (byte) (result >>> 8);
                        target[index2] = (byte) (result >>> 16);
                        target[index3] = (byte) (result >>> 24);
                        // offset advances by 4, and limit is length - length % 4. State
                        // -1515449616 repeats this case while whole words remain, and -10521562
                        // moves on to the remainder count.
                        offset = (offset ^ 4) + (offset & 4) * 2;
                        int length = target.length;
                        int negRemainder = 0 - target.length % 4;
                        long position = offset;
                        long limit = (length | negRemainder) * 2 - (length ^ negRemainder);
                        int less = (position < limit ? -1 : position == limit ? 0 : 1) >>> 31 & 1;
                        if (less != 0) {
                            state = -1515449616;
                        } else {
                            state = 935800592;
                        }
                        if (less != 0) {
                            continue;
                        }
                        state = -10521562;
                        continue;
                    }
                case 1429728656:
                    {
                        // A remainder of 0 sends state -1216566512, which selects the return case;
                        // 1 to 3 sends -1058029970 to the key check.
                        remainder = target.length % 4;
                        long count = remainder;
                        long limit = 1;
                        int less = (count < limit ? -1 : count == limit ? 0 : 1) >>> 31 & 1;
                        state = less != 0 ? -1216566512 : 935800592;
                        if (less != 0) {
                            continue;
                        }
                        state = -1058029970;
                        continue;
                    }
                case 1870596681:
                    return;
                case 1879000533:
                    {
                        int length = target.length;
                        int negIndex = 0 - tailIndex;
                        int index = 0 - negIndex;
                        int combined = index | length;
                        int length1 = target.length;
                        // Both bytes are read at length - tailIndex. ~k + 2(k | 1) equals k ^ 1,
                        // so the stored byte is key XOR data, written at (t | len) + (t & len) -
                        // 2t, which is also length - tailIndex.
                        byte dataByte = target[(index ^ length1) - (~length1 & index) * 2];
                        int length2 = target.length;
                        byte keyByte = keyBytes[(negIndex | length2) * 2 - (length2 ^ negIndex)];
                        target[combined - index * 2 + (length ^ index ^ combined)] = (byte) ((byte) ~keyByte
                                + (byte) ((byte) 2 * (byte) (keyByte | 1)) ^ dataByte ^ 1);
                        // ~t + 2t equals t - 1, so the next pass handles the following byte; for 6
                        // bytes, tailIndex 2 then 1 covers positions 4 and 5.
                        remainder = ~tailIndex + tailIndex * 2;
                        long position = tailIndex;
                        long limit = 2;
                        // After tailIndex 1 the last byte is done and state -1216566512 returns;
                        // otherwise -1058029970 goes back to the key check.
                        int less = (position < limit ? -1 : position == limit ? 0 : 1) >>> 31 & 1;
                        state = less != 0 ? -1216566512 : 935800592;
                        if (less != 0) {
                            continue;
                        }
                        state = -1058029970;
                        continue;
                    }
                default:
                    break;
            }
            state = 935800592;
        }
    }
}
