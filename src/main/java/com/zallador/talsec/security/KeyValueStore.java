/*
 * Keeps one string in a SecurePrefs instance under a key name that decodeBytes rebuilds from
 * bytes, read as interned UTF-8 text. get, put and clear each rebuild that name on every call,
 * then read, write or remove the entry. The static initializer builds the name once into
 * storageKey when the class loads. decodeBytes rewrites its data array in place: first each whole
 * 4-byte word against the key bytes at the same offsets, then the trailing length % 4 bytes one at
 * a time, so key must be at least as long as data.
 */
package com.zallador.talsec.security;

import android.content.Context;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class KeyValueStore {
    /**
     * Filled once by the static initializer; get, put and clear do not read it and decode the name
     * again instead.
     */
    public static final String storageKey;
    public final SecurePrefs storage;

    public KeyValueStore(Context context) {
        this.storage = new SecurePrefs(context);
    }

    /**
     * Rebuilds the name on every call and passes on whatever storage.getString returns for it,
     * unchanged.
     */
    public String get() {
        byte[] keyBytes = {};
        decodeBytes(keyBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        return storage.getString(new String(keyBytes, charset).intern());
    }

    public void clear() {
        byte[] keyBytes = {};
        decodeBytes(keyBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        storage.removeKey(new String(keyBytes, charset).intern());
    }

    /**
     * Writes str under the same decoded name that get and clear use, so all three work on one
     * entry.
     */
    public void put(String str) {
        byte[] keyBytes = {};
        decodeBytes(keyBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        storage.putString(new String(keyBytes, charset).intern(), str);
    }

    // Decodes data in place with key; the control flow is flattened into a state machine.
    public static void decodeBytes(byte[] data, byte[] key) {
        // Holds the caller's array; the setup case binds dataBytes to it and keyBytes to key
        // without copying, so every rewrite is visible to the caller.
        byte[] source = data;
        byte[] keyBytes = null;
        int tail = 0;
        int position = 0;
        int nextTail = 0;
        // Starting state; each pass derives a case label from state, and each case sets the next
        // state until the label of the returning case comes up.
        int state = -894652659;
        byte[] dataBytes = null;
        while (true) {
            // The two products equal state << 24 whether bit 24 is set or not, and shifted +
            // highBit − (shifted & highBit) is their OR, so mixed is state rotated right by 8
            // bits; folded then adds 0x56e7650f, since (a ^ c) + 2(a & c) = a + c.
            int highBit = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int shifted = state >>> 8;
            int mixed = shifted + highBit - (shifted & highBit);
            int folded = (mixed ^ 0x56e7650f) + (mixed & 0x56e7650f) * 2;
            int flag = 1;
            switch (folded - 1434379843 + (~folded & 0x557ee643) * 2) {
                // Both index expressions reduce to length − tail, so current and other are the
                // same key byte; the store computes other − (−current), doubling that byte modulo
                // 256 inside the caller's key array.
                case -1970406716:
                    {
                        int length = dataBytes.length;
                        int negTail = 0 - tail;
                        int invertedNegTail = ~negTail;
                        int index = (length | negTail) - (0x23ed3929 & invertedNegTail & length) + ((negTail | 0x23ed3929) & length);
                        byte current = keyBytes[index];
                        int lengthAgain = dataBytes.length;
                        byte other = keyBytes[(lengthAgain ^ invertedNegTail) + (negTail | lengthAgain) * 2 + 1];
                        int negCurrent = (byte) 0 - (byte) current;
                        keyBytes[index] = (byte) ((byte) ((byte) 2 * (byte) (other & ~negCurrent)) - (byte) (other ^ negCurrent));
                        state = -34715366;
                        continue;
                    }
                // Word step: bytes position through position + 3 are weighted 1, 2^8, 2^16 and
                // 2^24 in key and in data, the two words are combined, and the result goes back
                // into data.
                case -1882653318:
                    {
                        // With position a multiple of 4, position | 0xfffffffc is −4, so index3 is
                        // position + 3; index2 likewise reduces to position + 2.
                        int index3 = position - 1 - (position | 0xfffffffc);
                        byte keyTop = (byte) keyBytes[index3];
                        int keyHigh = (keyTop & 0x1000000) * (keyTop | 0x1000000) + (keyTop & 0xfeffffff) * (~keyTop & 0x1000000);
                        int index2 = position + 3 + (-1 - position | 0xfffffffd);
                        int keyThird = keyBytes[index2] & 0xff;
                        int keyThirdShifted = keyThird * (~keyThird & 0x10000);
                        int keyUpper = ~((keyHigh | (0x45bca602 | ~keyThirdShifted)) - (keyThirdShifted & 0x45bca602 | keyHigh));
                        int index1 = MaskCombiner.combine(0x29123d34 & position, position, 1, 0x29123d35 & position);
                        int keySecond = keyBytes[index1] & 0xff;
                        int keyPartial = (~keyUpper & keySecond * (~keySecond & 0x100)) + keyUpper;
                        int keyWord = keyPartial - 1 - (~(keyBytes[position] & 0xff) | keyPartial);
                        byte dataTop = (byte) dataBytes[index3];
                        int dataHigh = (dataTop & 0x1000000) * (dataTop | 0x1000000) + (0xfeffffff & dataTop) * (~dataTop & 0x1000000);
                        int dataThird = dataBytes[index2] & 0xff;
                        int dataThirdShifted = dataThird * (~dataThird & 0x10000);
                        int dataUpper = ~((dataHigh | (~dataThirdShifted | 0xe56f6087)) - (dataThirdShifted & 0xe56f6087 | dataHigh));
                        int dataSecond = dataBytes[index1] & 0xff;
                        int dataSecondShifted = dataSecond * (~dataSecond & 0x100);
                        int dataFirst = dataBytes[position] & 0xff;
                        int dataWord = (dataSecondShifted + dataUpper - (dataSecondShifted & dataUpper) & ~dataFirst) + dataFirst;
                        double keyWordValue = keyWord;
                        // Every comparison with NaN is false, so the ternary gives 1 and 1 >>> 31
                        // is 0: keyWord is used unshifted.
                        int shiftedKey = keyWord << ((keyWordValue < Double.NaN ? -1 : keyWordValue == Double.NaN ? 0 : 1) >>> 31);
                        // a + b − 2(a & b) equals a ^ b, so xored is keyWord XOR dataWord before
                        // the last mixing step.
                        int xored = shiftedKey + dataWord - (shiftedKey & dataWord) * 2;
                        int result = 659933421 - (xored & 2 | -1983400303 - xored);
                        dataBytes[position] = (byte) result;
                        dataBytes[index1] = (byte) (result >>> 8);
                        dataBytes[index2] = (byte) (result >>> 16);
                        dataBytes[index3] = (byte) (result >>> 24);
                        // (p ^ 4) + 2(p & 4) equals p + 4 for any p, so position moves to the next
                        // word.
                        position = (position ^ 4) + (position & 4) * 2;
                        int length = dataBytes.length;
                        int negRemainder = 0 - dataBytes.length % 4;
                        long positionValue = position;
                        // negRemainder is −(length % 4), and the expression equals length +
                        // negRemainder, the word-aligned length; length 10 gives a limit of 8.
                        long limit = (length ^ negRemainder) + (length & negRemainder) * 2;
                        // more is 1 exactly when position < limit; because the second test
                        // overrides the first, more selects −826922365 and otherwise 145880015,
                        // the same pair the setup case picks from.
                        int more = (positionValue < limit ? -1 : positionValue == limit ? 0 : 1) >>> 31 & 1;
                        if (more != 0) {
                            state = 196573321;
                        } else {
                            state = 145880015;
                        }
                        if (more != 0) {
                            state = -826922365;
                        }
                        continue;
                    }
                case -625567707:
                    return;
                // Reads key at length − nextTail, so key must reach that index; the NaN comparison
                // is false, so flag stays 1, and tail then takes nextTail.
                case 172635213:
                    {
                        int length = dataBytes.length;
                        int negTail = 0 - nextTail;
                        double keyByteValue = (byte) keyBytes[(length ^ negTail) + (length & negTail) * 2];
                        if ((keyByteValue < Double.NaN ? -1 : keyByteValue == Double.NaN ? 0 : 1) <= -1) {
                            flag = 0;
                        }
                        if (flag != 0) {
                            state = -34715366;
                        } else {
                            state = 196573321;
                        }
                        tail = nextTail;
                        continue;
                    }
                // Both lookups reduce to index length − tail; keyByte + current − 2(keyByte &
                // current) is their XOR, stored at the index OffsetMixer.combine yields.
                case 614184219:
                    {
                        int length = dataBytes.length;
                        int negTail = 0 - tail;
                        int partialIndex = IndexMixer.combine(negTail, -4, 1, length);
                        int lengthAgain = dataBytes.length;
                        byte current = dataBytes[(lengthAgain ^ negTail) + (lengthAgain & negTail) * 2];
                        int lengthThird = dataBytes.length;
                        int tailOffset = 0 - negTail;
                        byte keyByte = keyBytes[(~tailOffset & lengthThird) * 2 - (lengthThird ^ tailOffset)];
                        dataBytes[OffsetMixer.combine(0, length & 2 | partialIndex, negTail * 3, 1)] = (byte) ((byte) ((byte) keyByte + (byte) current)
                                - (byte) ((byte) 2 * (byte) (keyByte & current)));
                        // The two masks are bitwise complements, and (c | t) + (~c | t) equals t −
                        // 1, so nextTail is tail − 1; tail 3 gives 2.
                        nextTail = (0xebda5001 | tail) + (0x1425affe | tail);
                        long tailValue = tail;
                        long limit = 2;
                        // below is 1 when tail < 2, so the byte just handled was the last; the
                        // break then sets state to −518432968, the same finish used when there are
                        // no trailing bytes.
                        int below = (tailValue < limit ? -1 : tailValue == limit ? 0 : 1) >>> 31 & 1;
                        state = below != 0 ? 196573321 : 1298988808;
                        if (below != 0) {
                            break;
                        }
                        continue;
                    }
                case 835516413:
                    {
                        int length = data.length;
                        int remainder = 0 - (0 - data.length % 4);
                        // The left side equals length − length % 4; for length 3 it is 0, so flag
                        // becomes 0 because no whole word exists. Net effect below: flag 1 picks
                        // −826922365 and flag 0 picks 145880015.
                        if ((length ^ remainder) - (~length & remainder) * 2 <= 0) {
                            flag = 0;
                        }
                        state = flag != 0 ? 196573321 : 145880015;
                        if (flag != 0) {
                            state = -826922365;
                        }
                        keyBytes = key;
                        dataBytes = source;
                        position = 0;
                        continue;
                    }
                // nextTail is the number of trailing bytes, 0 to 3; length 10 gives 2. With none,
                // below is 1 and the break leads to the finishing state.
                case 1888416065:
                    {
                        nextTail = dataBytes.length % 4;
                        long tailValue = nextTail;
                        long limit = 1;
                        int below = (tailValue < limit ? -1 : tailValue == limit ? 0 : 1) >>> 31 & 1;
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
            state = -518432968;
        }
    }

    static {
        // Runs at class initialization, so storageKey is set before any constructor or method of
        // the class runs.
        byte[] keyBytes = {};
        decodeBytes(keyBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        storageKey = new String(keyBytes, charset).intern();
    }
}
