/*
 * Manages one secret key held in an Android KeyStore under a configured alias: it checks that the
 * key is present, loads it, tests it by initializing a cipher, deletes it, or replaces it.
 * KeyStore and cipher failures become ErrorCodeException with fixed numeric codes. Subclasses
 * supply how the entry and its protection are built, how the Key is pulled out of an entry, and
 * how the cipher is initialized. getKey runs these steps in order: existence check, entry load,
 * extraction, cipher test. The constructor only accepts a KeyStore whose provider name equals
 * EMPTY, and the static initializer builds EMPTY through the in-place transform transformBytes.
 */
package com.zallador.talsec.security;

import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.UserNotAuthenticatedException;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;
import java.util.Date;

import javax.crypto.NoSuchPaddingException;

/**
 * Base for key providers bound to one alias in one KeyStore; both are fixed at construction.
 */
public abstract class AbstractKeyStoreKey implements SecretKeyProvider {
    public static final String EMPTY;
    /**
     * Only the alias is read in this class, as the KeyStore entry name for every lookup, store and
     * delete.
     */
    public final KeyAliasPair config;
    public final KeyStore keyStore;

    public abstract Key extractKey(KeyStore.Entry entry);

    public abstract Class<? extends KeyStore.Entry> getEntryClass();

    public abstract void initCipher(Key key) throws NoSuchAlgorithmException, InvalidKeyException, NoSuchPaddingException;

    public abstract KeyStore.Entry createEntry(Date creatingDate) throws ErrorCodeException;

    public abstract KeyStore.ProtectionParameter createProtection(Date creatingDate) throws ErrorCodeException;

    /**
     * Requires both checks, so an alias that holds a non-secret entry counts as absent.
     */
    public boolean hasKeyEntry() throws KeyStoreException {
        boolean containsAlias = this.keyStore.containsAlias(this.config.getAlias());
        boolean isSecretKeyEntry = this.keyStore.entryInstanceOf(this.config.getAlias(), KeyStore.SecretKeyEntry.class);
        return containsAlias && isSecretKeyEntry;
    }

    /**
     * config is assigned before the provider check, but a rejected KeyStore still throws
     * IllegalArgumentException with EMPTY as its message.
     */
    public AbstractKeyStoreKey(KeyAliasPair keyAliasPair, KeyStore keyStore) {
        this.config = keyAliasPair;
        if (hasExpectedProvider(keyStore)) {
            this.keyStore = keyStore;
            return;
        }
        throw new IllegalArgumentException(EMPTY);
    }

    public final boolean hasExpectedProvider(KeyStore keyStore) {
        return EMPTY.equals(keyStore.getProvider().getName());
    }

    @Override
    public boolean isExpired() throws ErrorCodeException {
        return checkKeyExists();
    }

    @Override
    public Key getKey() throws ErrorCodeException {
        if (!checkKeyExists()) {
            throw createWrappedError(null);
        }
        Key extractKey = extractKey(getEntry());
        checkKeyUsable(extractKey);
        return extractKey;
    }

    public final boolean checkKeyExists() throws ErrorCodeException {
        try {
            return hasKeyEntry();
        } catch (KeyStoreException e) {
            throw createError(EMPTY, e);
        }
    }

    public ErrorCodeException invalidatedError() {
        return new ErrorCodeException(-7779, null);
    }

    /**
     * UnsupportedOperationException is mapped to code -7772 along with the checked KeyStore
     * exceptions.
     */
    public KeyStore.Entry getEntry() throws ErrorCodeException {
        try {
            return loadEntry();
        } catch (KeyStoreException | NoSuchAlgorithmException | UnrecoverableEntryException | UnsupportedOperationException e) {
            throw createError(EMPTY, e);
        }
    }

    public KeyStore.Entry loadEntry() throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException, ErrorCodeException, UnsupportedOperationException {
        // Reads with a null protection parameter; a null entry is reported with the same -7778
        // code that getKey uses for a missing alias.
        KeyStore.Entry entry = this.keyStore.getEntry(this.config.getAlias(), null);
        if (entry != null) {
            return entry;
        }
        throw createWrappedError(null);
    }

    public ErrorCodeException createWrappedError(Exception e) {
        return new ErrorCodeException(-7778, EMPTY, e);
    }

    public final ErrorCodeException createError(String str, Exception exc) {
        return new ErrorCodeException(-7772, str, exc);
    }

    @Override
    public void remove() throws ErrorCodeException {
        try {
            deleteAlias();
        } catch (KeyStoreException e) {
            throw createError(EMPTY, e);
        }
    }

    public final void deleteAlias() throws KeyStoreException {
        this.keyStore.deleteEntry(this.config.getAlias());
    }

    @Override
    public void reset() throws ErrorCodeException {
        // One Date is shared, so the entry and its protection are built from the same timestamp;
        // setEntry then replaces any existing entry under the alias.
        Date date = new Date();
        storeEntry(createEntry(date), createProtection(date));
    }

    public final void storeEntry(KeyStore.Entry entry, KeyStore.ProtectionParameter protectionParameter) throws ErrorCodeException {
        try {
            this.keyStore.setEntry(this.config.getAlias(), entry, protectionParameter);
        } catch (KeyStoreException e) {
            throw createError(EMPTY, e);
        }
    }

    /**
     * Tests the key by handing it to the subclass's initCipher. Missing algorithm or padding gives
     * -7773 and permanent invalidation gives -7779. UserNotAuthenticatedException is swallowed, so
     * getKey still returns the key when user authentication is pending. Any other
     * InvalidKeyException gives -7772.
     */
    public final void checkKeyUsable(Key key) throws ErrorCodeException {
        try {
            initCipher(key);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            throw wrapError(e);
        } catch (InvalidKeyException e2) {
            if (!(e2 instanceof UserNotAuthenticatedException)) {
                if (e2 instanceof KeyPermanentlyInvalidatedException) {
                    throw invalidatedError();
                }
                throw createError(EMPTY, e2);
            }
        }
    }

    public ErrorCodeException wrapError(Exception e) {
        return new ErrorCodeException(-7773, EMPTY, e);
    }

    /**
     * Immutable holder of the key's alias and a label.
     */
    public static class KeyAliasPair {
        public final String alias;
        public final String label;

        public KeyAliasPair(String alias, String keyLabel) {
            this.alias = alias;
            this.label = keyLabel;
        }

        public String getLabel() {
            return this.label;
        }

        public String getAlias() {
            return this.alias;
        }
    }

    // Transforms data in place with key: first as 4-byte little-endian words, then the trailing bytes.
    public static void transformBytes(byte[] data, byte[] key) {
        // output is the same array as data, so every write lands in the caller's array.
        byte[] input = data;
        byte[] keyBytes = null;
        int state = -1003175592;
        int remaining = 0;
        int tailPos = 0;
        int offset = 0;
        byte[] output = null;
        while (true) {
            // Each pass derives the switch selector from state with this fixed arithmetic. Case
            // bodies steer the next pass only by assigning state, and an unmatched selector falls
            // to default, which sets state to 935800592.
            int stateHigh = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int stateShifted = state >>> 8;
            int mixed = ~((~stateShifted | 0xbeb383ec | stateHigh) - (stateShifted & 0xbeb383ec | stateHigh));
            int selector = -1171264002 - (mixed & 2 | -130029571 - mixed);
            switch (0xbdd888e4 ^ ~selector + (selector | 1) * 2) {
                case -1922532006:
                    {
                        int length = output.length;
                        int negRemaining = 0 - remaining;
                        // The byte read here only feeds NaN comparisons, which are always false,
                        // so the expression yields 1, the test is false and state always becomes
                        // -1671996003.
                        double probe = (byte) keyBytes[IndexCombiner.combine(0, length & 2 | LengthMasker.mask(negRemaining, -4, 1, length), negRemaining * 3, 1)];
                        state = ((probe < Double.NaN ? -1 : probe == Double.NaN ? 0 : 1) <= -1 ? 0 : 1) != 0 ? 935800592
                                : -1671996003;
                        // Moves the countdown of trailing bytes forward: remaining holds the
                        // previous tailPos minus one.
                        tailPos = remaining;
                        continue;
                    }
                case -1486048729:
                    {
                        int length = data.length;
                        // Subtracting from zero twice leaves data.length % 4.
                        int tail = 0 - (0 - data.length % 4);
                        int hasBlocks;
                        // (a & ~b) - (~a & b) equals a - b, so hasBlocks is 1 exactly when length
                        // minus length % 4 is positive, that is, when data has at least four
                        // bytes.
                        if ((length & ~tail) - (~length & tail) <= 0) {
                            hasBlocks = 0;
                        } else {
                            hasBlocks = 1;
                        }
                        state = hasBlocks != 0 ? -1515449616 : 935800592;
                        if (hasBlocks == 0) {
                            state = -10521562;
                        }
                        keyBytes = key;
                        output = input;
                        offset = 0;
                        continue;
                    }
                case -497756741:
                    {
                        int length = output.length;
                        int negPos = 0 - tailPos;
                        // Both index expressions in this case reduce to length - tailPos, so the
                        // byte is combined with itself: (x ^ ~x) is -1, and -1 + 2x + 1 stores 2x
                        // truncated to a byte, in the caller's key array.
                        int index = (length | negPos) * 2 - (length ^ negPos);
                        byte current = keyBytes[index];
                        int length1 = output.length;
                        byte other = keyBytes[(negPos | length1) - (0x45569591 & ~negPos & length1) + ((negPos | 0x45569591) & length1)];
                        keyBytes[index] = (byte) ((byte) ((byte) (other ^ ~current) + (byte) ((byte) 2 * (byte) (other | current))) + (byte) 1);
                        break;
                    }
                case 256719606:
                    {
                        // For an offset that is a multiple of 4, index3, index2 and index1 come
                        // out as offset+3, +2 and +1. For example, offset 8 gives 7 - (8 | -4) =
                        // 11. key is read at the same positions as data, so it must cover at least
                        // the word-aligned part of data.
                        int index3 = offset - 1 - (offset | 0xfffffffc);
                        byte keyByte3 = (byte) keyBytes[index3];
                        int keyHigh = (keyByte3 & 0x1000000) * (keyByte3 | 0x1000000) + (keyByte3 & 0xfeffffff) * (~keyByte3 & 0x1000000);
                        int offsetPlus2 = offset + 2;
                        int index2 = offsetPlus2 - (offset & 2);
                        int keyByte2 = keyBytes[index2] & 0xff;
                        int keyMid = keyByte2 * (~keyByte2 & 0x10000);
                        int keyUpper = WordCombiner.combine(keyMid, keyHigh, 1, -1 - keyMid | -1 - keyHigh);
                        int index1 = offsetPlus2 + (-1 - offset | 0xfffffffe);
                        int keyByte1 = keyBytes[index1] & 0xff;
                        int keyLow = keyByte1 * (~keyByte1 & 0x100);
                        int keyUpperLow = keyLow - 1 - (~keyUpper | keyLow);
                        int keyByte0 = keyBytes[offset] & 0xff;
                        int keyWord = ~((keyByte0 | (~keyUpperLow | 0xd2faa664)) - (keyUpperLow & 0xd2faa664 | keyByte0));
                        byte dataByte3 = (byte) output[index3];
                        int dataHigh = (dataByte3 & 0x1000000) * (dataByte3 | 0x1000000) + (0xfeffffff & dataByte3) * (~dataByte3 & 0x1000000);
                        int dataByte2 = output[index2] & 0xff;
                        int dataByte1 = output[index1] & 0xff;
                        int dataLow = dataByte1 * (~dataByte1 & 0x100);
                        int dataByte0 = output[offset] & 0xff;
                        int dataMid = dataByte2 * (~dataByte2 & 0x10000);
                        double keyValue = keyWord;
                        // The NaN comparison yields 1, and 1 >>> 31 is 0, so shiftedKey equals
                        // keyWord.
                        int shiftedKey = keyWord << ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) >>> 31);
                        int dataPart = -659933419 - (dataHigh & 2 | 1983400305 - dataHigh);
                        int dataPart2 = (dataPart ^ ~dataMid) + (dataPart | dataMid) * 2 + 1;
                        int dataPart3 = (dataPart2 ^ dataByte0) + (dataPart2 & dataByte0) * 2;
                        int dataWord = (dataPart3 | dataLow) - (0x8249843b & ~dataLow & dataPart3) + ((dataLow | 0x8249843b) & dataPart3);
                        int result = KeyMixer.mix(shiftedKey | dataWord, 2, shiftedKey, dataWord);
                        // The mixed word is written back little-endian over the same four bytes it
                        // was read from.
                        output[offset] = (byte) result;
                        output[index1] = (byte) (result >>> 8);
                        output[index2] = (byte) (result >>> 16);
                        output[index3] = (byte) (result >>> 24);
                        // For multiples of 4, XOR with 4 plus twice (offset & 4) adds 4.
                        offset = (offset ^ 4) + (offset & 4) * 2;
                        int length = output.length;
                        int negTail = 0 - output.length % 4;
                        long offsetLong = offset;
                        // blockEnd is length - length % 4; for length 10 it is 8, so words start
                        // at 0 and 4 and bytes 8 and 9 are left for the trailing-byte steps.
                        long blockEnd = (length | negTail) * 2 - (length ^ negTail);
                        int more = (offsetLong < blockEnd ? -1 : offsetLong == blockEnd ? 0 : 1) >>> 31 & 1;
                        if (more != 0) {
                            state = -1515449616;
                        } else {
                            state = 935800592;
                        }
                        if (more != 0) {
                            continue;
                        }
                        state = -10521562;
                        continue;
                    }
                case 1429728656:
                    {
                        remaining = output.length % 4;
                        long remainingLong = remaining;
                        long one = 1;
                        // none is 1 when length is a multiple of 4, so there are no trailing bytes
                        // to process.
                        int none = (remainingLong < one ? -1 : remainingLong == one ? 0 : 1) >>> 31 & 1;
                        state = none != 0 ? -1216566512 : 935800592;
                        if (none != 0) {
                            continue;
                        }
                        state = -1058029970;
                        continue;
                    }
                case 1870596681:
                    return;
                case 1879000533:
                    {
                        int length = output.length;
                        int negPos = 0 - tailPos;
                        // pos equals tailPos, and all three index expressions here reduce to
                        // length - tailPos. With length 10 and remaining 2, tailPos 2 handles
                        // index 8 and then tailPos 1 handles index 9.
                        int pos = 0 - negPos;
                        int combined = pos | length;
                        int length1 = output.length;
                        byte dataByte = output[(pos ^ length1) - (~length1 & pos) * 2];
                        int length2 = output.length;
                        byte keyByte = keyBytes[(negPos | length2) * 2 - (length2 ^ negPos)];
                        // + binds tighter than ^, so the key-derived byte sum is XORed with the
                        // data byte and then with 1.
                        output[combined - pos * 2 + (length ^ pos ^ combined)] = (byte) ((byte) ~keyByte
                                + (byte) ((byte) 2 * (byte) (keyByte | 1)) ^ dataByte ^ 1);
                        // ~t + 2t equals t - 1, so this sets up the next, higher index for the
                        // next trailing byte.
                        remaining = ~tailPos + tailPos * 2;
                        long posLong = tailPos;
                        long two = 2;
                        // last is 1 when tailPos was 1, meaning this was the final trailing byte.
                        int last = (posLong < two ? -1 : posLong == two ? 0 : 1) >>> 31 & 1;
                        state = last != 0 ? -1216566512 : 935800592;
                        if (last != 0) {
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

    static {
        // EMPTY is built by running transformBytes over this inline array, decoding it as UTF-8
        // and interning it. Class initialization completes before any constructor runs, so
        // hasExpectedProvider always sees the assigned value.
        byte[] bArr = {};
        transformBytes(bArr, new byte[]{});
        EMPTY = new String(bArr, StandardCharsets.UTF_8).intern();
    }
}
