/*
 * Builds org.json objects whose keys are made at run time by decrypt, which changes a byte array
 * in place using a key at least as long as the data. toJson takes the label and message from a
 * SessionHandle's listener, and the static initializer fills FIRST_KEY and SECOND_KEY the same
 * way. decrypt is a loop over a state value that selects one case per pass. The cases run in this
 * order: setup, a loop over whole four-byte words, a remainder count, and then one step per
 * trailing byte, returning when no bytes remain.
 */
package com.zallador.talsec.security;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public final class JsonPayloadBuilder {
    public static final String FIRST_KEY;
    public static final String SECOND_KEY;

    /**
     * Returns an empty object when the handle has no listener. Otherwise it decodes each key again
     * into a new buffer instead of reading FIRST_KEY or SECOND_KEY, and stores the listener's
     * label and message under those keys.
     */
    public static JSONObject toJson(SessionHandle dto) throws JSONException {
        final JSONObject json = new JSONObject();
        // A null dto throws NullPointerException here, before any JSON is built.
        final SessionHandle.ProgressListener threatInfo = dto.getListener();
        if (threatInfo != null) {
            byte[] strbuf = {};
            decrypt(strbuf, new byte[]{});
            Charset charset = StandardCharsets.UTF_8;
            // The decoded bytes are read as UTF-8 and interned, so equal key text always yields
            // the same String instance.
            json.put(new String(strbuf, charset).intern(), threatInfo.getLabel());
            byte[] strbuf1 = {};
            decrypt(strbuf1, new byte[]{});
            json.put(new String(strbuf1, charset).intern(), threatInfo.getMessage());
        }
        return json;
    }

    static {
        // Runs once when the class is initialized, so both constants are set before any code can
        // read them.
        byte[] strbuf = {};
        decrypt(strbuf, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        FIRST_KEY = new String(strbuf, charset).intern();
        byte[] strbuf1 = {};
        decrypt(strbuf1, new byte[]{});
        SECOND_KEY = new String(strbuf1, charset).intern();
    }

    // Decodes data in place with key; key is modified as well.
    public static void decrypt(byte[] data, byte[] key) {
        // When data is non-empty, key must hold at least data.length bytes, because every step
        // reads key at the same positions it writes in data; a shorter key throws
        // ArrayIndexOutOfBoundsException. A null data throws NullPointerException in setup.
        byte[] source = data;
        byte[] keyBytes = null;
        int tailIndex = 0;
        int offset = 0;
        int remainder = 0;
        // The selector below maps this starting value to the setup case 835516413.
        int state = -894652659;
        byte[] target = null;
        while (true) {
            // stateHigh is state shifted left by 24 and stateLow is state shifted right by 8, so
            // rotated is state rotated right by 8 bits. mixed is rotated plus 0x56e7650f, and the
            // switch expression reduces to mixed XOR 0x557ee643.
            int stateHigh = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int stateLow = state >>> 8;
            int rotated = stateLow + stateHigh - (stateLow & stateHigh);
            int mixed = (rotated ^ 0x56e7650f) + (rotated & 0x56e7650f) * 2;
            // flag is reset to 1 on every pass and is cleared only by the setup and key-check
            // cases.
            int flag = 1;
            switch (mixed - 1434379843 + (~mixed & 0x557ee643) * 2) {
                case -1970406716:
                    {
                        int length = target.length;
                        int negIndex = 0 - tailIndex;
                        int notNegIndex = ~negIndex;
                        int keyIndex = (length | negIndex) - (0x23ed3929 & notNegIndex & length) + ((negIndex | 0x23ed3929) & length);
                        byte current = keyBytes[keyIndex];
                        int length1 = target.length;
                        byte otherKeyByte = keyBytes[(length1 ^ notNegIndex) + (negIndex | length1) * 2 + 1];
                        int negCurrent = (byte) 0 - (byte) current;
                        keyBytes[keyIndex] = (byte) ((byte) ((byte) 2 * (byte) (otherKeyByte & ~negCurrent)) - (byte) (otherKeyByte ^ negCurrent));
                        state = -34715366;
                        continue;
                    }
                case -1882653318:
                    {
                        // When offset is a multiple of four, index3 works out to offset + 3 and
                        // index2 to offset + 2; index1 comes from OpaqueAdd.compute.
                        int index3 = offset - 1 - (offset | 0xfffffffc);
                        byte keyTop = (byte) keyBytes[index3];
                        // The part products move a byte into bits 24, 16 or 8, and the
                        // OR-equivalent steps join them, so keyWord and dataWord are the four
                        // bytes read little-endian, with the byte at offset lowest.
                        int keyPart3 = (keyTop & 0x1000000) * (keyTop | 0x1000000) + (keyTop & 0xfeffffff) * (~keyTop & 0x1000000);
                        int index2 = offset + 3 + (-1 - offset | 0xfffffffd);
                        int keyByte2 = keyBytes[index2] & 0xff;
                        int keyPart2 = keyByte2 * (~keyByte2 & 0x10000);
                        int keyHigh = ~((keyPart3 | (0x45bca602 | ~keyPart2)) - (keyPart2 & 0x45bca602 | keyPart3));
                        int index1 = OpaqueAdd.compute(0x29123d34 & offset, offset, 1, 0x29123d35 & offset);
                        int keyByte1 = keyBytes[index1] & 0xff;
                        int keyUpper = (~keyHigh & keyByte1 * (~keyByte1 & 0x100)) + keyHigh;
                        int keyWord = keyUpper - 1 - (~(keyBytes[offset] & 0xff) | keyUpper);
                        byte dataTop = (byte) target[index3];
                        int dataPart3 = (dataTop & 0x1000000) * (dataTop | 0x1000000) + (0xfeffffff & dataTop) * (~dataTop & 0x1000000);
                        int dataByte2 = target[index2] & 0xff;
                        int dataPart2 = dataByte2 * (~dataByte2 & 0x10000);
                        int dataHigh = ~((dataPart3 | (~dataPart2 | 0xe56f6087)) - (dataPart2 & 0xe56f6087 | dataPart3));
                        int dataByte1 = target[index1] & 0xff;
                        int dataPart1 = dataByte1 * (~dataByte1 & 0x100);
                        int dataByte0 = target[offset] & 0xff;
                        int dataWord = (dataPart1 + dataHigh - (dataPart1 & dataHigh) & ~dataByte0) + dataByte0;
                        double keyValue = keyWord;
                        // Every comparison with NaN is false, so the comparator gives 1, and 1 >>>
                        // 31 is 0; keyWord is therefore not shifted.
                        int shiftedKey = keyWord << ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) >>> 31);
                        // The sum minus twice the AND is a plain XOR of key and data words. result
                        // reduces to that XOR plus a fixed constant, because bit 1 of the
                        // subtracted operand is set whenever bit 1 of xored is.
                        int xored = shiftedKey + dataWord - (shiftedKey & dataWord) * 2;
                        int result = 659933421 - (xored & 2 | -1983400303 - xored);
                        // Writing the bytes back low byte first, at the same positions they were
                        // read from, changes the caller's data array in place.
                        target[offset] = (byte) result;
                        target[index1] = (byte) (result >>> 8);
                        target[index2] = (byte) (result >>> 16);
                        target[index3] = (byte) (result >>> 24);
                        // offset advances by 4. limit is length minus length % 4, so for 10 bytes
                        // the loop handles offsets 0 and 4 and leaves 2 bytes for the tail steps.
                        offset = (offset ^ 4) + (offset & 4) * 2;
                        int length = target.length;
                        int negRemainder = 0 - target.length % 4;
                        long position = offset;
                        long limit = (length ^ negRemainder) + (length & negRemainder) * 2;
                        int less = (position < limit ? -1 : position == limit ? 0 : 1) >>> 31 & 1;
                        // While whole words remain, state -826922365 returns to this case;
                        // otherwise state 145880015 leads to the remainder count.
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
                        int length = target.length;
                        int negRemainder = 0 - remainder;
                        // length plus negRemainder is length - remainder, the first trailing byte
                        // position; for length 7 and remainder 3 that is index 4.
                        double keyValue = (byte) keyBytes[(length ^ negRemainder) + (length & negRemainder) * 2];
                        // The comparison against NaN always yields 1, so flag stays 1 and state
                        // -34715366 selects the single-byte step.
                        if ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) <= -1) {
                            flag = 0;
                        }
                        if (flag != 0) {
                            state = -34715366;
                        } else {
                            state = 196573321;
                        }
                        // tailIndex counts how many trailing bytes are still to be decoded,
                        // starting from the remainder.
                        tailIndex = remainder;
                        continue;
                    }
                case 614184219:
                    {
                        int length = target.length;
                        int negIndex = 0 - tailIndex;
                        int partialIndex = OpaqueOffset.compute(negIndex, -4, 1, length);
                        int length1 = target.length;
                        // The data byte and key byte are both read at length - tailIndex, and (k +
                        // d) - 2(k & d) is their XOR, stored at the index OpaqueIndex.compute
                        // returns.
                        byte dataByte = target[(length1 ^ negIndex) + (length1 & negIndex) * 2];
                        int length2 = target.length;
                        int index = 0 - negIndex;
                        byte keyByte = keyBytes[(~index & length2) * 2 - (length2 ^ index)];
                        target[OpaqueIndex.compute(0, length & 2 | partialIndex, negIndex * 3, 1)] = (byte) ((byte) ((byte) keyByte + (byte) dataByte)
                                - (byte) ((byte) 2 * (byte) (keyByte & dataByte)));
                        // The two constants are bitwise complements, so (K | t) + (~K | t) equals
                        // t - 1 and remainder becomes tailIndex - 1.
                        remainder = (0xebda5001 | tailIndex) + (0x1425affe | tailIndex);
                        long position = tailIndex;
                        long limit = 2;
                        // With tailIndex 1 the last byte is done, and break leads through state
                        // -518432968 to the return case. Otherwise state 1298988808 goes back to
                        // the key check with the smaller count, so for 7 bytes tailIndex runs 3,
                        // 2, 1 over positions 4, 5, 6.
                        int less = (position < limit ? -1 : position == limit ? 0 : 1) >>> 31 & 1;
                        state = less != 0 ? 196573321 : 1298988808;
                        if (less != 0) {
                            break;
                        }
                        continue;
                    }
                case 835516413:
                    {
                        int length = data.length;
                        int remainderCount = 0 - (0 - data.length % 4);
                        // (length ^ r) - 2(~length & r) equals length - r. Inputs under four bytes
                        // therefore skip the word loop; a length of 0 or 3 gives 0 and goes
                        // straight to the remainder count.
                        if ((length ^ remainderCount) - (~length & remainderCount) * 2 <= 0) {
                            flag = 0;
                        }
                        state = flag != 0 ? 196573321 : 145880015;
                        if (flag != 0) {
                            state = -826922365;
                        }
                        // keyBytes and target refer to the caller's own arrays, so every write
                        // below changes data directly.
                        keyBytes = key;
                        target = source;
                        offset = 0;
                        continue;
                    }
                case 1888416065:
                    {
                        // A remainder of 0 means nothing is left, and break returns through state
                        // -518432968; an empty data array ends here without reading key.
                        remainder = target.length % 4;
                        long count = remainder;
                        long limit = 1;
                        int less = (count < limit ? -1 : count == limit ? 0 : 1) >>> 31 & 1;
                        state = less != 0 ? 196573321 : 1298988808;
                        if (less != 0) {
                            break;
                        }
                        continue;
                    }
                default:
                    state = 196573321;
                    continue;
            }
            // Each case that breaks out of the switch lands here, and this state selects the
            // return case -625567707.
            state = -518432968;
        }
    }
}
