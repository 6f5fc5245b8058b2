/*
 * Manages one symmetric key held in an Android KeyStore. KeyParams carries the alias, label, size
 * in bytes, purposes, block mode and padding; createEntry and createProtection turn these into the
 * entry and KeyProtection that the base class stores. loadKeyInfo reads the stored key back, gets
 * its KeyInfo from a SecretKeyFactory and checks purposes, size and algorithm against the
 * parameters; isValid then reports whether the key lives in secure hardware. Error messages, the
 * factory provider name and the cipher transformation are built at runtime by passing byte arrays
 * through scrambleBytes and decoding the result as UTF-8.
 */
package com.zallador.talsec.security;

import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProtection;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.ProviderException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.SecretKeySpec;

public class SecretKeyEntryHandler extends AbstractKeyStoreKey {

    /**
     * Key description shared with the base class; keySize is counted in bytes, which is why
     * validateKeyInfo divides the KeyInfo bit size by eight.
     */
    public static class KeyParams extends AbstractKeyStoreKey.KeyAliasPair {
        public final int keySize;
        /**
         * Purpose bitmask passed straight to KeyProtection.Builder and compared for exact equality
         * with KeyInfo.getPurposes.
         */
        public final int purposes;
        public final String blockMode;
        public final String encryptionPadding;

        public KeyParams(
            String keyAlias,
            int keySize,
            String keyLabel,
            int purposes,
            String blockMode,
            String encryptionPadding) {
            // The alias and label go to the base pair; the label also serves as the key algorithm
            // name in createEntry and validateKeyInfo.
            super(keyAlias, keyLabel);
            // A zero or negative size is rejected here, so createEntry never allocates an empty or
            // negative-length key array.
            if (keySize <= 0) {
                byte[] encoded = {};
                scrambleBytes(encoded, new byte[]{});
                throw new IllegalArgumentException(new String(encoded, StandardCharsets.UTF_8).intern());
            }
            this.keySize = keySize;
            this.purposes = purposes;
            this.blockMode = blockMode;
            this.encryptionPadding = encryptionPadding;

        }

        public String getBlockMode() {
            return blockMode;
        }

        public int getKeySize() {
            return keySize;
        }

        public String getEncryptionPadding() {
            return encryptionPadding;
        }

        public int getPurposes() {
            return purposes;
        }


        // Transforms data in place using key, driven by a flattened state machine.
        public static void scrambleBytes(byte[] data, byte[] key) {
            byte[] keyBytes = null;
            int index = 0;
            int nextIndex = 0;
            int state = -1850458006;
            byte[] target = null;
            while (true) {
                int shifted = state >>> 8;
                int flag = 1;
                // Mixes the state word into a selector seed; the switch below dispatches on the
                // value derived from it, and state is reset before the dispatch so an unmatched
                // case falls back to the same loop state.
                int folded = shifted - 1 - (~((0x1000000 & state) * (state | 0x1000000) + (0xfeffffff & state) * (~state & 0x1000000)) | shifted);
                int selectorSeed = -1700147435 - (folded & 2 | 2028104049 - folded);
                state = -1396193641;
                switch (0xaebb822b ^ ~selectorSeed + (selectorSeed | 1) * 2) {
                    case -1940167324:
                        {
                            byte keyByte = keyBytes[index];
                            int negated = (byte) 0 - (byte) keyByte;
                            // By the identity a - b = (a & ~b) - (~a & b), this stores keyByte
                            // minus its negation, i.e. twice keyByte truncated to a byte.
                            keyBytes[index] = (byte) ((byte) (keyByte & ~negated) - (byte) (~keyByte & negated));
                            state = 614229416;
                            continue;
                        }
                    case -360299937:
                        {
                            double value = (byte) keyBytes[nextIndex];
                            // Every comparison with NaN is false, so the ternary yields 1 and this
                            // test does not clear flag.
                            if ((value < Double.NaN ? -1 : value == Double.NaN ? 0 : 1) <= -1) {
                                flag = 0;
                            }
                            if (flag == 0) {
                                state = 427928065;
                            }
                            if (flag != 0) {
                                state = 614229416;
                            }
                            // The index advanced in the XOR step becomes the current index for the
                            // next pass.
                            index = nextIndex;
                            continue;
                        }
                    case 399486784:
                        return;
                    case 585276366:
                        // Empty data clears flag, so the per-byte state is not selected and no
                        // byte is touched.
                        if (data.length <= 0) {
                            flag = 0;
                        }
                        if (flag != 0) {
                            state = 1985663266;
                        } else {
                            state = -1396193641;
                        }
                        // Working copies are bound here before any byte is read; the XOR step
                        // indexes key by the same position as data, so key must be at least as
                        // long as data.
                        target = data;
                        keyBytes = key;
                        nextIndex = 0;
                        continue;
                    case 1733787683:
                        {
                            byte dataByte = target[index];
                            byte keyByte = keyBytes[index];
                            // keyByte + dataByte - 2 * (keyByte & dataByte) equals keyByte XOR
                            // dataByte, so each data byte is XORed with the key byte at the same
                            // position.
                            target[index] = (byte) ((byte) ((byte) keyByte + (byte) dataByte) - (byte) ((byte) 2 * (byte) (keyByte & dataByte)));
                            // Equals index + 1 for every index: 4 gives 5 + 0 = 5, and 5 gives 4 +
                            // 2 = 6.
                            nextIndex = (index ^ 1) + (index & 1) * 2;
                            long nextLong = nextIndex;
                            long limit = target.length;
                            // The unsigned shift keeps only the sign of the comparison, so the
                            // loop stays on the XOR state while the next index is below the data
                            // length.
                            if (((nextLong < limit ? -1 : nextLong == limit ? 0 : 1) >>> 31 & 1) != 0) {
                                state = 1985663266;
                                continue;
                            }
                            break;
                        }
                    default:
                        break;
                }
                state = -1396193641;
            }
        }
    }

    /**
     * Kept with its concrete type so the size, purposes, mode and padding accessors are reachable;
     * the same object is also handed to the base class.
     */
    public final KeyParams params;

    // Transforms data in place using key, driven by a flattened state machine.
    public static void scrambleBytes(byte[] data, byte[] key) {
        byte[] source = data;
        byte[] target = null;
        int state = -585497720;
        int tailCount = 0;
        int wordIndex = 0;
        int nextTailCount = 0;
        byte[] keyBytes = null;
        while (true) {
            int mixed = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int shifted = state >>> 8;
            int folded = ~((~shifted | 0xf1cb17fb | mixed) - (shifted & 0xf1cb17fb | mixed));
            int selectorSeed = -1081514022 - (folded & 2 | -10362931 - folded);
            // StateMath.select produces the value the switch dispatches on.
            int selector = StateMath.select(selectorSeed | 0xe67a7917, 2, selectorSeed, -428181225);
            state = -1057239115;
            int flag = 1;
            switch (selector) {
                case -1819084085:
                    {
                        int length = target.length;
                        int negTail = 0 - tailCount;
                        int lengthA = target.length;
                        int tail = 0 - negTail;
                        byte dataByte = target[(lengthA & ~tail) - (~lengthA & tail)];
                        int lengthB = target.length;
                        byte keyByte = keyBytes[(lengthB | negTail) - (0x9bfb9859 & ~negTail & lengthB) + ((negTail | 0x9bfb9859) & lengthB)];
                        // 2 * (k | d) - k - d equals k XOR d, so the trailing byte is XORed with
                        // the key byte at the same position.
                        target[(length | negTail) * 2 - (length ^ negTail)] = (byte) ((byte) ((byte) ((byte) 2 * (byte) (keyByte | dataByte))
                                - (byte) keyByte) - (byte) dataByte);
                        // Steps the tail counter down: 3 gives 4 - (2 | 2) = 2, 2 gives 4 - (3 |
                        // 2) = 1, and 1 gives 4 - (4 | 0) = 0.
                        nextTailCount = 4 - (5 - tailCount | tailCount & 2);
                        long tailLong = tailCount;
                        long bound = 2;
                        // below is set while tailCount is under 2, i.e. when the byte just handled
                        // was the last trailing one.
                        int below = (tailLong < bound ? -1 : tailLong == bound ? 0 : 1) >>> 31 & 1;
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
                        // The expression equals length - length % 4; when it is zero or less there
                        // is no whole word, flag is cleared and the word loop is skipped.
                        if ((length | negRemainder) - (0x3831aa16 & ~negRemainder & length) + ((negRemainder | 0x3831aa16) & length) <= 0) {
                            flag = 0;
                        }
                        state = flag != 0 ? -1469476344 : flag != 0 ? -897645243 : 1251644638;
                        keyBytes = key;
                        target = source;
                        wordIndex = 0;
                        continue;
                    }
                case -477594107:
                    {
                        int length = target.length;
                        int negTail = 0 - tailCount;
                        int position = (length | negTail) - (0xe14783f0 & ~negTail & length) + ((negTail | 0xe14783f0) & length);
                        byte current = keyBytes[position];
                        int lengthA = target.length;
                        // This index equals lengthA - tailCount as well, so current and other come
                        // from the same key position that is written back below.
                        byte other = keyBytes[(negTail | lengthA) * 2 - (lengthA ^ negTail)];
                        int negated = (byte) 0 - (byte) current;
                        int combined = negated | other;
                        keyBytes[position] = (byte) ((byte) ((byte) combined - (byte) ((byte) 2 * (byte) negated))
                                + (byte) (other ^ negated ^ combined));
                        continue;
                    }
                case 769572960:
                    return;
                case 783648904:
                    {
                        int index3 = wordIndex + 4 + (-1 - wordIndex | 0xfffffffc);
                        byte keyHigh = (byte) keyBytes[index3];
                        int keyHighBits = (keyHigh & 0x1000000) * (keyHigh | 0x1000000) + (keyHigh & 0xfeffffff) * (~keyHigh & 0x1000000);
                        int twoBit = wordIndex & 2;
                        int index2 = wordIndex + 2 - twoBit;
                        int keyByte2 = keyBytes[index2] & 0xff;
                        int keyShifted2 = keyByte2 * (~keyByte2 & 0x10000);
                        int keyPartial = ~((0x1bdaa809 | ~keyShifted2 | keyHighBits) - (keyShifted2 & 0x1bdaa809 | keyHighBits));
                        int index1 = wordIndex + 1 - (wordIndex & 1);
                        int keyByte1 = keyBytes[index1] & 0xff;
                        int keyShifted1 = keyByte1 * (~keyByte1 & 0x100);
                        int keyUpper = ~((keyPartial | (~keyShifted1 | 0x4f34c9ef)) - (keyShifted1 & 0x4f34c9ef | keyPartial));
                        int keyByte0 = keyBytes[wordIndex] & 0xff;
                        int keyWord = WordMath.combine(keyUpper, keyByte0, 1, -1 - keyUpper | -1 - keyByte0);
                        byte dataHigh = (byte) target[index3];
                        int dataHighBits = (dataHigh & 0x1000000) * (dataHigh | 0x1000000) + (0xfeffffff & dataHigh) * (~dataHigh & 0x1000000);
                        int dataByte2 = target[index2] & 0xff;
                        int dataShifted2 = dataByte2 * (~dataByte2 & 0x10000);
                        int dataPartial = MaskMath.merge(~dataHighBits & 0x622bed86 & dataShifted2, dataShifted2, dataHighBits, (0x622bed86 | dataHighBits) & dataShifted2);
                        int dataByte1 = target[index1] & 0xff;
                        int dataShifted1 = dataByte1 * (~dataByte1 & 0x100);
                        int dataUpper = ~((dataPartial | (~dataShifted1 | 0x853f6546)) - (0x853f6546 & dataShifted1 | dataPartial));
                        int dataByte0 = target[wordIndex] & 0xff;
                        int dataWord = WordMath.combine(dataUpper, dataByte0, 1, -1 - dataUpper | -1 - dataByte0);
                        double keyWordValue = keyWord;
                        // The NaN comparison yields 1, whose sign bit is 0, so the shift is by
                        // zero and shiftedKey equals keyWord.
                        int shiftedKey = keyWord << ((keyWordValue < Double.NaN ? -1 : keyWordValue == Double.NaN ? 0 : 1) >>> 31);
                        // Same XOR identity as the byte case, applied to the whole 32-bit word;
                        // the four stores below write it back low byte first.
                        int result = shiftedKey + dataWord - (shiftedKey & dataWord) * 2;
                        target[wordIndex] = (byte) result;
                        target[index1] = (byte) (result >>> 8);
                        target[index2] = (byte) (result >>> 16);
                        target[index3] = (byte) (result >>> 24);
                        // With twoBit zero for a multiple of four this is -11 - (-15 - wordIndex),
                        // i.e. wordIndex + 4.
                        wordIndex = -11 - (-15 - wordIndex | twoBit);
                        int length = target.length;
                        int remainder = LengthMath.remainder(target.length, 4, 0, 0);
                        long indexLong = wordIndex;
                        // (a & ~b) * 2 - (a ^ b) equals a - b, so the word loop runs while
                        // wordIndex is below the length minus the LengthMath.remainder result.
                        long limit = (length & ~remainder) * 2 - (length ^ remainder);
                        int hasMore = (indexLong < limit ? -1 : indexLong == limit ? 0 : 1) >>> 31 & 1;
                        if (hasMore != 0) {
                            state = -897645243;
                        } else {
                            state = 1251644638;
                        }
                        if (hasMore != 0) {
                            state = -1469476344;
                        }
                        continue;
                    }
                case 1758587480:
                    {
                        int length = target.length;
                        int negTail = 0 - nextTailCount;
                        // Same length-minus-offset form as above, using nextTailCount; the NaN
                        // comparison below never clears flag.
                        double value = (byte) keyBytes[(length | negTail) - (~negTail & 0x310b7971 & length)
                                + ((0x310b7971 | negTail) & length)];
                        if ((value < Double.NaN ? -1 : value == Double.NaN ? 0 : 1) <= -1) {
                            flag = 0;
                        }
                        if (flag != 0) {
                            state = -1057239115;
                        } else {
                            state = -897645243;
                        }
                        tailCount = nextTailCount;
                        continue;
                    }
                case 2013813686:
                    {
                        // Starts the tail phase with the number of bytes left over after whole
                        // words; below is set when that count is zero.
                        nextTailCount = target.length % 4;
                        long tailLong = nextTailCount;
                        long bound = 1;
                        int below = (tailLong < bound ? -1 : tailLong == bound ? 0 : 1) >>> 31 & 1;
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
            state = -2079636786;
        }
    }

    /**
     * Reads purposes, size and algorithm from the stored key and its KeyInfo; KeyInfo reports
     * bits, so a 256-bit key becomes 32 and must equal params.keySize. Any mismatch, including a
     * label different from the algorithm name, raises error code -7779.
     */
    public final void validateKeyInfo(Key secretKey, KeyInfo keyInfo) throws ErrorCodeException {
        final int actualPurposes = keyInfo.getPurposes();
        final int actualKeySize = keyInfo.getKeySize() / Byte.SIZE;
        final String actualAlgorithmn = secretKey.getAlgorithm();
        if (actualPurposes != this.params.getPurposes() ||
            actualKeySize != this.params.getKeySize() ||
            !this.params.getLabel().equals(actualAlgorithmn)) {
            throw new ErrorCodeException(-7779, null);
        }
    }

    /**
     * The base class receives the same parameters and store; getKey, createWrappedError and
     * wrapError used below come from it.
     */
    public SecretKeyEntryHandler(KeyParams params, KeyStore store) {
        super(params, store);
        this.params = params;
    }

    @Override
    public KeyStore.Entry createEntry(Date creationDate) {
        // The array length is keySize bytes and the label is the algorithm name, which is what
        // validateKeyInfo later compares against.
        byte[] encoded = new byte[this.params.getKeySize()];
        SecretKeySpec secretKeySpec = new SecretKeySpec(encoded, this.params.getLabel());
        KeyStore.Entry entry = new KeyStore.SecretKeyEntry(secretKeySpec);
        return entry;
    }

    @Override
    public KeyStore.ProtectionParameter createProtection(Date creationDate) throws ErrorCodeException {
        try {
            int purposes = this.params.getPurposes();
            KeyProtection.Builder builder = new KeyProtection.Builder(purposes);
            KeyProtection.Builder builder2 = builder
                    .setBlockModes(this.params.getBlockMode())
                    .setEncryptionPaddings(this.params.getEncryptionPadding())
                    .setUserAuthenticationRequired(false)
                    .setUserAuthenticationValidityDurationSeconds(Integer.MAX_VALUE);
            return builder2.build();
        } catch (NoSuchMethodError e) {
            byte[] encoded = {};
            scrambleBytes(encoded, new byte[]{});
            final String message = new String(encoded, StandardCharsets.UTF_8).intern();
            throw new ErrorCodeException(-7780, message);
        }
    }

    @Override
    public Key extractKey(KeyStore.Entry entry) {
        return ((KeyStore.SecretKeyEntry) entry).getSecretKey();
    }

    @Override
    public Class<? extends KeyStore.Entry> getEntryClass() {
        return KeyStore.SecretKeyEntry.class;
    }

    @Override
    public boolean isValid() throws ErrorCodeException {
        KeyInfo keyInfo = this.loadKeyInfo();
        return keyInfo.isInsideSecureHardware();
    }

    /**
     * The factory is looked up by the key's own algorithm and a provider name built at runtime;
     * asking for a KeyInfo spec yields the key's properties. InvalidKeySpecException and lookup or
     * provider failures are wrapped separately through the base class helpers.
     */
    public final KeyInfo buildKeyInfo(SecretKey secretKey) throws ErrorCodeException {
        try {
            String algorithm = secretKey.getAlgorithm();
            byte[] providerBytes = {};
            scrambleBytes(providerBytes, new byte[]{});
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(
                    algorithm,
                    new String(providerBytes, StandardCharsets.UTF_8).intern());

            KeySpec keySpec = secretKeyFactory.getKeySpec(secretKey, KeyInfo.class);
            return (KeyInfo) keySpec;
        } catch (InvalidKeySpecException e) {
            throw createWrappedError(e);
        } catch (NoSuchAlgorithmException | NoSuchProviderException | ProviderException e) {
            throw wrapError(e);
        }
    }

    /**
     * Requires a key already stored under the alias; the cast fails with ClassCastException for a
     * non-secret key, and validation runs before the KeyInfo is returned.
     */
    public KeyInfo loadKeyInfo() throws ErrorCodeException {
        Key key = this.getKey();
        SecretKey secretKey = (SecretKey) key;
        KeyInfo keyInfo = this.buildKeyInfo(secretKey);
        this.validateKeyInfo(key, keyInfo);
        return keyInfo;
    }

    @Override
    public void initCipher(Key key) throws NoSuchAlgorithmException, InvalidKeyException, NoSuchPaddingException {
        // Init cipher object
        byte[] encoded = {};

        // Builds the cipher transformation name from bytes at runtime before the Cipher lookup.
        scrambleBytes(encoded, new byte[]{});

        final String identificator = new String(encoded, StandardCharsets.UTF_8).intern();

        Cipher cipher = Cipher.getInstance(identificator);
        // Initialising for encryption makes Cipher throw InvalidKeyException when the key does not
        // fit the transformation; the cipher itself is not kept.
        cipher.init(Cipher.ENCRYPT_MODE, key);
    }
}
