/*
 * Checks whether a KeyStore alias holds a secret-key entry, on top of the base
 * SecretKeyEntryHandler. hasKeyEntry first calls containsAlias, then loads the entry with no
 * protection parameter and compares its class. Loading failures are turned into KeyStoreExceptions
 * whose messages are built at run time by transformBytes and decoded as UTF-8. transformBytes
 * rewrites data in place: whole 4-byte words are combined with key words, then leftover bytes are
 * XORed one at a time.
 */
package com.zallador.talsec.security;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;

public class SecretKeyChecker extends SecretKeyEntryHandler {
    /**
     * The same object as keyParams, held as a KeyAliasPair so hasKeyEntry can read its alias.
     */
    public final AbstractKeyStoreKey.KeyAliasPair settings;
    public final KeyStore keyStore;

    public SecretKeyChecker(SecretKeyEntryHandler.KeyParams keyParams, KeyStore keyStore) {
        super(keyParams, keyStore);
        this.settings = keyParams;
        this.keyStore = keyStore;
    }

    // Transforms the encoded bytes in place using the key bytes.
    public static void transformBytes(byte[] data, byte[] key) {
        byte[] source = data;
        byte[] keyBytes = null;
        int remainder = 0;
        int offset = 0;
        int tail = 0;
        int state = 1180709023;
        byte[] target = null;
        // Each pass maps state through fixed bit arithmetic to a case label and runs one block.
        // The method leaves only through the return case, and any unmatched label resets state at
        // the bottom.
        while (true) {
            int high = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int shifted = state >>> 8;
            int flag = 1;
            int mixed = OrCombiner.apply(shifted, high, 1, -1 - shifted | -1 - high);
            int selector = (mixed ^ 0xf3f8baed) + (mixed & 0xf3f8baed) * 2;
            switch (selector - 814310662 - (selector & 0xcf769afa) * 2) {
                case -2000520841:
                    {
                        int length = target.length;
                        int count = 0 - (0 - remainder);
                        double value = (byte) keyBytes[(length & ~count) * 2 - (length ^ count)];
                        // A comparison with NaN is always false, so the chain yields 1, flag stays
                        // 1 and state becomes 1565752577.
                        if ((value < Double.NaN ? -1 : value == Double.NaN ? 0 : 1) <= -1) {
                            flag = 0;
                        }
                        state = flag != 0 ? 1565752577 : 1621215041;
                        if (flag == 0) {
                            state = -1164716566;
                        }
                        tail = remainder;
                        continue;
                    }
                case -870579640:
                    {
                        // idx3 reduces to offset + 3, because offset stays a multiple of 4; idx2
                        // and idx1 point at offset + 2 and offset + 1.
                        int idx3 = offset - 1 - (offset | 0xfffffffc);
                        byte keyByte3 = (byte) keyBytes[idx3];
                        // These products equal the byte shifted left by 24, then by 16 and 8
                        // below, so the bytes at offset through offset + 3 are packed as a
                        // little-endian int.
                        int keyHigh = (keyByte3 & 0x1000000) * (keyByte3 | 0x1000000)
                                + (keyByte3 & 0xfeffffff) * (~keyByte3 & 0x1000000);
                        int idx2 = offset + 3 + (-1 - offset | 0xfffffffd);
                        int keyByte2 = keyBytes[idx2] & 0xff;
                        int keyMid = keyByte2 * (~keyByte2 & 0x10000);
                        int keyUpper = ~((0xb46b5cf6 | ~keyMid | keyHigh) - (keyMid & 0xb46b5cf6 | keyHigh));
                        int idx1 = NextIndex.apply(0xf821c5cc & offset, offset, 1, 0xf821c5cd & offset);
                        int keyByte1 = keyBytes[idx1] & 0xff;
                        int keyLow = keyByte1 * (~keyByte1 & 0x100);
                        int keyByte0 = keyBytes[offset] & 0xff;
                        int keyWord = (keyLow + keyUpper - (keyLow & keyUpper) & ~keyByte0) + keyByte0;
                        byte dataByte3 = (byte) target[idx3];
                        int dataHigh = (dataByte3 & 0x1000000) * (dataByte3 | 0x1000000)
                                + (0xfeffffff & dataByte3) * (~dataByte3 & 0x1000000);
                        int dataByte2 = target[idx2] & 0xff;
                        int dataMid = dataByte2 * (~dataByte2 & 0x10000);
                        int dataUpper = ~((dataHigh | (~dataMid | 0xaf2f3113)) - (dataMid & 0xaf2f3113 | dataHigh));
                        int dataByte1 = target[idx1] & 0xff;
                        int dataLow = dataByte1 * (~dataByte1 & 0x100);
                        int dataPartial = OrCombiner.apply(dataLow, dataUpper, 1, -1 - dataLow | -1 - dataUpper);
                        int dataWord = dataPartial - 1 - (~(target[offset] & 0xff) | dataPartial);
                        double value = keyWord;
                        // The NaN comparison makes the shift amount zero, so shiftedKey equals
                        // keyWord.
                        int shiftedKey = keyWord << ((value < Double.NaN ? -1 : value == Double.NaN ? 0 : 1) >>> 31);
                        // (a ^ c) + 2*(a & c) is a + c, so salted is keyWord plus the fixed
                        // constant.
                        int salted = (shiftedKey ^ 0xe715d017) + (shiftedKey & 0xe715d017) * 2;
                        // a + b - 2*(a & b) is a ^ b, so the new word is salted XOR dataWord,
                        // written back little-endian below.
                        int word = salted + dataWord - (salted & dataWord) * 2;
                        target[offset] = (byte) word;
                        target[idx1] = (byte) (word >>> 8);
                        target[idx2] = (byte) (word >>> 16);
                        target[idx3] = (byte) (word >>> 24);
                        // Adds 4 to offset.
                        offset = (offset ^ 4) + (offset & 4) * 2;
                        int length = target.length;
                        int rest = LengthRemainder.apply(target.length, 4, 0, 0);
                        long position = offset;
                        // This reduces to length - rest. While offset is below it, the loop runs
                        // again for the next word; otherwise the break leads to the reset state.
                        long limit = (length & ~rest) * 2 - (length ^ rest);
                        if (((position < limit ? -1 : position == limit ? 0 : 1) >>> 31 & 1) != 0) {
                            state = 1910359311;
                            continue;
                        }
                        break;
                    }
                case -97532338:
                    {
                        // Counts the 0 to 3 bytes left after the last whole word and branches on
                        // whether any remain.
                        remainder = target.length % 4;
                        long current = remainder;
                        long one = 1;
                        int less = (current < one ? -1 : current == one ? 0 : 1) >>> 31 & 1;
                        state = less != 0 ? 986083301 : 1621215041;
                        if (less != 0) {
                            continue;
                        }
                        state = -1138188205;
                        continue;
                    }
                case 298177592:
                    {
                        int length = target.length;
                        int negTail = 0 - tail;
                        // keyIndex comes from the TailIndex and MaskedSum helpers. The store below
                        // writes the sum of two key bytes back into keyBytes, so the caller's key
                        // array is changed.
                        int keyIndex = TailIndex.apply(0, length & 2 | MaskedSum.apply(negTail, -4, 1, length), negTail * 3, 1);
                        byte current = keyBytes[keyIndex];
                        int sameLength = target.length;
                        int tailPos = 0 - negTail;
                        int combined = tailPos | sameLength;
                        byte other = keyBytes[OffsetSum.apply(tailPos, 2, combined, sameLength ^ tailPos ^ combined)];
                        keyBytes[keyIndex] = (byte) ((byte) (other ^ current) + (byte) ((byte) 2 * (byte) (other & current)));
                        state = 1565752577;
                        continue;
                    }
                case 373627814:
                    return;
                case 975213712:
                    {
                        int length = target.length;
                        int negTail = 0 - tail;
                        int sameLength = target.length;
                        int notNegTail = ~negTail;
                        // This index, the key index and the store index all reduce to length -
                        // tail.
                        byte dataByte = target[(sameLength | negTail) - (0xd8e528c6 & notNegTail & sameLength)
                                + ((0xd8e528c6 | negTail) & sameLength)];
                        int lengthCopy = target.length;
                        byte keyByte = keyBytes[(lengthCopy ^ notNegTail) + (lengthCopy | negTail) * 2 + 1];
                        // (k - d) + 2*(~k & d) equals k ^ d, so each leftover byte is XORed with
                        // the key byte at the same position. For 7 bytes with tail 3, byte 4 is
                        // handled first.
                        target[(length | negTail) * 2 - (length ^ negTail)] = (byte) ((byte) ((byte) keyByte - (byte) dataByte)
                                + (byte) ((byte) 2 * (byte) (~keyByte & dataByte)));
                        // Sets remainder to tail - 1 before the next leftover byte is handled.
                        remainder = ~tail + tail * 2;
                        long current = tail;
                        long two = 2;
                        int less = (current < two ? -1 : current == two ? 0 : 1) >>> 31 & 1;
                        state = less != 0 ? 986083301 : 1621215041;
                        if (less != 0) {
                            continue;
                        }
                        state = -1138188205;
                        continue;
                    }
                case 1548321255:
                    {
                        // Entry block. It binds key and data, resets offset, and clears flag when
                        // length - length % 4 is not positive; for example, 2 bytes give 0, so
                        // there is no whole word to process.
                        int length = data.length;
                        int rest = 0 - (0 - data.length % 4);
                        if ((length & ~rest) - (~length & rest) <= 0) {
                            flag = 0;
                        }
                        if (flag != 0) {
                            state = 1910359311;
                        } else {
                            state = 1621215041;
                        }
                        keyBytes = key;
                        target = source;
                        offset = 0;
                        continue;
                    }
                default:
                    break;
            }
            state = 1621215041;
        }
    }

    @Override
    public boolean hasKeyEntry() throws KeyStoreException {
        Class<?> peekClass;
        if (!keyStore.containsAlias(this.settings.getAlias())) {
            return false;
        }
        try {
            // A null protection parameter is passed, so only entries readable without one can be
            // loaded.
            peekClass = keyStore.getEntry(this.settings.getAlias(), (KeyStore.ProtectionParameter) null).getClass();
        } catch (NoSuchAlgorithmException | UnrecoverableEntryException | UnsupportedOperationException e) {
            byte[] encoded = {};
            transformBytes(encoded, new byte[]{});
            Charset charset = StandardCharsets.UTF_8;
            String message = new String(encoded, charset).intern();
            // This path drops the original exception, while the NullPointerException path below
            // keeps it as the cause.
            throw new KeyStoreException(message);
        } catch (NullPointerException e) {
            byte[] encoded = {};
            transformBytes(encoded, new byte[]{});
            Charset charset = StandardCharsets.UTF_8;
            String message = new String(encoded, charset).intern();
            throw new KeyStoreException(message, e);
        }
        // Exact class equality is used, so a subclass of SecretKeyEntry would return false.
        return peekClass == KeyStore.SecretKeyEntry.class;
    }
}
