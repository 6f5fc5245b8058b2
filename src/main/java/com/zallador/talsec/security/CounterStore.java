/*
 * Keeps small counters, timestamps and flags as decimal strings in a StringStore, under key names
 * that decode rebuilds at run time. One shared instance is created lazily by getInstance and wraps
 * the store it was first given. Each increment method writes a timestamp first, then reads its
 * counter, adds one and writes the counter back. Four static key strings are computed once in the
 * static initializer by the same in-place decode routine.
 */
package com.zallador.talsec.security;

import java.nio.charset.StandardCharsets;

public class CounterStore {
    /**
     * Every read and write goes through this store, which holds each value as a String.
     */
    public final StringStore store;

    /**
     * Assigned once when the class loads, from byte arrays rewritten by decode.
     */
    public static final String KEY_FIRST;
    public static final String KEY_SECOND;
    public static final String KEY_THIRD;
    public static final String KEY_FOURTH;
            static {
                    byte[] bytes0 = {};
                    decode(bytes0, new byte[]{});
                    KEY_FIRST = new String(bytes0, StandardCharsets.UTF_8).intern();
                        byte[] bytes1 = {};
                    decode(bytes1, new byte[]{});
                    KEY_SECOND = new String(bytes1, StandardCharsets.UTF_8).intern();
                        byte[] bytes2 = {};
                    decode(bytes2, new byte[]{});
                    KEY_THIRD = new String(bytes2, StandardCharsets.UTF_8).intern();
                        byte[] bytes3 = {};
                    decode(bytes3, new byte[]{});
                    KEY_FOURTH = new String(bytes3, StandardCharsets.UTF_8).intern();
                    }

    
    /**
     * volatile makes the double-checked null test in getInstance see a fully constructed instance
     * when another thread creates it.
     */
    public static volatile CounterStore instance = null;

    public CounterStore(StringStore store) {
        this.store = store;
    }

    /**
     * The store argument is used only by the call that creates the instance; later calls return
     * the existing instance and ignore it.
     */
    public static CounterStore getInstance(StringStore store) {
        if (instance == null) {
            synchronized (CounterStore.class) {
                if (instance == null) {
                    instance = new CounterStore(store);
                }
            }
        }
        return instance;
    }

    /**
     * Returns null when the key is absent. A stored value that is not a decimal number makes
     * Long.parseLong throw NumberFormatException.
     */
    public Long readLong() {
                byte[] keyBytes = {};
                decode(keyBytes, new byte[]{});
                String logStamp = 
                        (this.store.getString(
                                new String(keyBytes, StandardCharsets.UTF_8).intern()));
                return logStamp != null ? Long.parseLong(logStamp) : null;
    }

    /**
     * An absent value reads as 0, so the first increment stores 1.
     */
    public int readInt() {
                byte[] keyBytes = {};
                decode(keyBytes, new byte[]{});
                String logStamp = 
                        (this.store.getString(
                                new String(keyBytes, StandardCharsets.UTF_8).intern()));
                return logStamp != null ? Integer.parseInt(logStamp) : 0;
    }

    public int readCount() {
                byte[] keyBytes = {};
                decode(keyBytes, new byte[]{});
                String logStamp =  this.store.getString(
                new String(keyBytes, StandardCharsets.UTF_8).intern());
                return logStamp != null ? Integer.parseInt(logStamp) : 0;
    }

    /**
     * The timestamp is written before the counter is read. Example: a stored "4" leads to "5"
     * being written and 5 returned. At Integer.MAX_VALUE the addition wraps to Integer.MIN_VALUE.
     */
    public int incrementFirst() {
                recordTimeA();
                int throwCount = readInt();
                throwCount += 1;
                byte[] keyBytes = {};
                decode(keyBytes, new byte[]{});
                this.store.putString(
                        new String(keyBytes, StandardCharsets.UTF_8).intern(), String.valueOf(throwCount));
                return throwCount;
    }

    /**
     * Same order as incrementFirst, but it uses recordTimeB and readCount.
     */
    public int incrementSecond() {
                recordTimeB();
                int throwCount = readCount();
                throwCount += 1;
                byte[] keyBytes = {};
                decode(keyBytes, new byte[]{});
                this.store.putString(
                        new String(keyBytes, StandardCharsets.UTF_8).intern(), String.valueOf(throwCount));
                return throwCount;
    }

    /**
     * Overwrites a decoded key with a decoded value; setFlag follows the same pattern with its own
     * arrays.
     */
    public void clearFlag() {
                 byte[] keyBytes = {};
                 decode(keyBytes, new byte[]{});
                 String key = new String(keyBytes, StandardCharsets.UTF_8).intern();
                 byte[] valueBytes = {};
                 decode(valueBytes, new byte[]{});
                 this.store.putString(
                        key,        
                new String(valueBytes, StandardCharsets.UTF_8).intern());
    }

    public void setFlag() {
                 byte[] keyBytes = {};
                 decode(keyBytes, new byte[]{});
                 String key = new String(keyBytes, StandardCharsets.UTF_8).intern();
                 byte[] valueBytes = {};
                 decode(valueBytes, new byte[]{});
                 this.store.putString(
                        key,        
                new String(valueBytes, StandardCharsets.UTF_8).intern());
    }

    /**
     * The milliseconds are returned as well as stored, so a caller can use the exact value that
     * was written.
     */
    public long recordTimeA() {
                long lastLog = System.currentTimeMillis();
                 byte[] keyBytes = {};
                 decode(keyBytes, new byte[]{});
                 this.store.putString(
                         
                        new String(keyBytes, StandardCharsets.UTF_8).intern(), String.valueOf(lastLog));
                return lastLog;
    }

    public long recordTimeB() {
                long lastLog = System.currentTimeMillis();
                 byte[] keyBytes = {};
                 decode(keyBytes, new byte[]{});
                 this.store.putString(
                         
                        new String(keyBytes, StandardCharsets.UTF_8).intern(), String.valueOf(lastLog));
                return lastLog;
    }

    /**
     * Like readLong, gives null for a missing entry and throws on a non-numeric one.
     */
    public Long readLongValue() {
                 byte[] keyBytes = {};
                 decode(keyBytes, new byte[]{});
                 String logStamp =  this.store.getString(
                        new String(keyBytes, StandardCharsets.UTF_8).intern());
                return logStamp != null ?  Long.parseLong(logStamp) : null;
    }

    // Decodes the obfuscated bytes in place using the given key bytes.
    public static void decode(byte[] data, byte[] key) {
        // Same in-place layout as the other decode routine: whole little-endian words up to length
        // - length % 4, then the trailing bytes one at a time, with the state variable selecting
        // each step.
        byte[] source = data;
        byte[] keyBytes = null;
        int tail = 0;
        int offset = 0;
        int remainder = 0;
        int state = 1516727821;
        byte[] buffer = null;
        while (true) {
            // By the identity (x&y)*(x|y) + (x&~y)*(~x&y) = x*y, high is state << 24.
            int high = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int shifted = state >>> 8;
            int merged = MaskedUnion.compute(0x26cc2060 & ~high & shifted, shifted, high, (high | 0x26cc2060) & shifted);
            // (a ^ c) + (a & c) * 2 equals a + c, so a constant is added before the switch key is
            // formed.
            int mixed = (merged ^ 0x264c5215) + (merged & 0x264c5215) * 2;
            int flag = 1;
            switch (~mixed + (mixed | 1) * 2 ^ 0x3962f1ef) {
                case -1896910703:
                    {
                        // The index is length minus tail. 2*(a|b) - (a^b) equals a + b, so the key
                        // byte becomes other + current, truncated to a byte.
                        int length = buffer.length;
                        int negTail = 0 - tail;
                        int index = (length ^ negTail) + (length & negTail) * 2;
                        byte current = keyBytes[index];
                        int bufferLength = buffer.length;
                        int posTail = 0 - negTail;
                        int combined = posTail | bufferLength;
                        byte other = keyBytes[OffsetDifference.compute(posTail, 2, combined, bufferLength ^ posTail ^ combined)];
                        keyBytes[index] = (byte) ((byte) ((byte) 2 * (byte) (other | current)) - (byte) (other ^ current));
                        state = -746753280;
                        continue;
                    }
                case -1725904394:
                    {
                        // Example: 7 bytes give remainder 3. Zero trailing bytes leave the switch
                        // instead.
                        remainder = buffer.length % 4;
                        long value = remainder;
                        long limit = 1;
                        if (((value < limit ? -1 : value == limit ? 0 : 1) >>> 31 & 1) != 0) {
                            state = -458924450;
                            continue;
                        }
                        break;
                    }
                case -1399959314:
                    {
                        // With offset a multiple of 4, second is offset + 1 and third is offset +
                        // 2. Key and data bytes are each built into a little-endian word.
                        int top = MaskedUnion.compute(0xb82b9fa4 & offset, offset, 3, 0xb82b9fa7 & offset);
                        byte keyTop = (byte) keyBytes[top];
                        int keyTopShifted = (keyTop & 0x1000000) * (keyTop | 0x1000000) + (keyTop & 0xfeffffff) * (~keyTop & 0x1000000);
                        int offsetMinusOne = offset - 1;
                        int third = offsetMinusOne - (offset | 0xfffffffd);
                        int keyThird = keyBytes[third] & 0xff;
                        int keyThirdShifted = keyThird * (~keyThird & 0x10000);
                        int keyUpper = CarrySum.compute(keyThirdShifted, keyTopShifted, 1, -1 - keyThirdShifted | -1 - keyTopShifted);
                        int second = offsetMinusOne - (offset | 0xfffffffe);
                        int keySecond = keyBytes[second] & 0xff;
                        int keySecondShifted = keySecond * (~keySecond & 0x100);
                        int keyPartial = keySecondShifted - 1 - (~keyUpper | keySecondShifted);
                        int keyFirst = keyBytes[offset] & 0xff;
                        int keyWord = CarrySum.compute(keyPartial, keyFirst, 1, -1 - keyPartial | -1 - keyFirst);
                        byte dataTop = (byte) buffer[top];
                        int dataTopShifted = (0x1000000 & dataTop) * (dataTop | 0x1000000) + (0xfeffffff & dataTop) * (~dataTop & 0x1000000);
                        int dataThird = buffer[third] & 0xff;
                        int dataUpper = (dataThird * (~dataThird & 0x10000) & ~dataTopShifted) + dataTopShifted;
                        int dataSecond = buffer[second] & 0xff;
                        int dataSecondShifted = dataSecond * (~dataSecond & 0x100);
                        int dataPartial = ~((~dataSecondShifted | 0x3652d953 | dataUpper) - (dataSecondShifted & 0x3652d953 | dataUpper));
                        int dataFirst = buffer[offset] & 0xff;
                        int dataWord = ~((~dataPartial | 0x557285b4 | dataFirst) - (dataPartial & 0x557285b4 | dataFirst));
                        double keyValue = keyWord;
                        // Comparing with NaN always gives 1 here, so the shift count is 0 and
                        // keyShifted equals keyWord.
                        int keyShifted = keyWord << ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) >>> 31);
                        int adjusted = -1254002618 - (keyShifted & 2 | -1672003491 - keyShifted);
                        // a + b - 2*(a&b) equals a ^ b, so the adjusted key word is XORed into the
                        // data word.
                        int result = adjusted + dataWord - (adjusted & dataWord) * 2;
                        // The result is written back low byte first, over the four bytes it came
                        // from.
                        buffer[offset] = (byte) result;
                        buffer[second] = (byte) (result >>> 8);
                        buffer[third] = (byte) (result >>> 16);
                        buffer[top] = (byte) (result >>> 24);
                        // Equal to offset + 4, moving to the next word.
                        offset = (offset ^ 4) + (offset & 4) * 2;
                        int length = buffer.length;
                        int negRemainder = 0 - buffer.length % 4;
                        long value = offset;
                        long limit = BoundSum.compute(0, length & 2 | MaskedProduct.compute(negRemainder, -4, 1, length), negRemainder * 3, 1);
                        int below = (value < limit ? -1 : value == limit ? 0 : 1) >>> 31 & 1;
                        state = below != 0 ? -1605440657 : -365117735;
                        if (below != 0) {
                            continue;
                        }
                        state = -169475207;
                        continue;
                    }
                case -1135475043:
                    return;
                case 180635757:
                    {
                        // (a ^ ~b) + (a|b)*2 + 1 equals a + b, so this tests length - length % 4;
                        // fewer than 4 bytes clears flag.
                        int length = data.length;
                        int negRemainder = 0 - data.length % 4;
                        if ((length ^ ~negRemainder) + (length | negRemainder) * 2 + 1 <= 0) {
                            flag = 0;
                        }
                        state = flag != 0 ? -1605440657 : -365117735;
                        if (flag == 0) {
                            state = -169475207;
                        }
                        keyBytes = key;
                        buffer = source;
                        offset = 0;
                        continue;
                    }
                case 511524454:
                    {
                        // All three indices equal length - tail. (k - c) + 2*(~k & c) equals k ^
                        // c, so the trailing byte is XORed with the key byte at the same index.
                        int length = buffer.length;
                        int negTail = 0 - tail;
                        int posTail = 0 - negTail;
                        int bufferLength = buffer.length;
                        byte current = buffer[(bufferLength | negTail) * 2 - (bufferLength ^ negTail)];
                        int otherLength = buffer.length;
                        byte keyByte = keyBytes[(negTail ^ otherLength) + (otherLength & negTail) * 2];
                        buffer[(length ^ posTail) - (~length & posTail) * 2] = (byte) ((byte) ((byte) keyByte - (byte) current)
                                + (byte) ((byte) 2 * (byte) (~keyByte & current)));
                        remainder = LinearCombination.compute(tail, 3, ~tail * 2, 1);
                        long value = tail;
                        long limit = 2;
                        if (((value < limit ? -1 : value == limit ? 0 : 1) >>> 31 & 1) != 0) {
                            state = -458924450;
                            continue;
                        }
                        break;
                    }
                case 961838909:
                    {
                        int length = buffer.length;
                        int negRemainder = 0 - remainder;
                        // The byte is compared with NaN, so flag stays set and the key-adjust
                        // state is chosen.
                        double keyValue = (byte) keyBytes[(length | negRemainder) - (0x9dab291 & ~negRemainder & length) + ((negRemainder | 0x9dab291) & length)];
                        if ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) <= -1) {
                            flag = 0;
                        }
                        state = flag != 0 ? -365117735 : 1093626513;
                        if (flag != 0) {
                            state = -746753280;
                        }
                        tail = remainder;
                        continue;
                    }
                default:
                    state = -365117735;
                    continue;
            }
            // Runs after a case breaks out of the switch, choosing the state for the next pass.
            state = -365117735;
        }
    }
}
