/*
 * Checks an app identity value and an Android Keystore key pair, and folds both into one
 * CheckResult. The identity check compares the value from a PayloadSource with the one
 * PublicKeyStore saved on first sight. The key check encrypts a random UUID with the public key
 * held in PublicKeyStore and decrypts it with the Keystore private key under a fixed alias. When
 * the alias, the stored key or the private entry is missing, createKeyPair makes a new 2048-bit
 * pair and saves its public half. initialize calls runCheck, which hands buildResult to evaluate
 * and the outcome to processResult. Every string used is rebuilt at run time by the private
 * decode.
 */
package com.zallador.talsec.security;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PublicKey;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

/**
 * A task responsible for checking that the app's stored identity and its Android Keystore
 * key pair have not been tampered with.
 */
public class SecurityTaskKeys extends AbstractResponseHandler {

    public static final String TAG;
    public static final String SEPARATOR;
    public static final String ALIAS;

    /**
     * The PublicKeyStore is built from the Context in the constructor. It holds both the saved
     * identity value and the saved public key.
     */
    public final PublicKeyStore keyStorage;
    public final PayloadSource identitySource;

    static {
        byte[] tagBytes = {};
        decode(tagBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        // intern gives the canonical instance, so the constant equals the same text built later
        // inside the methods.
        TAG = new String(tagBytes, charset).intern();
        byte[] separatorBytes = {};
        decode(separatorBytes, new byte[]{});
        SEPARATOR = new String(separatorBytes, charset).intern();
        byte[] aliasBytes = {};
        decode(aliasBytes, new byte[]{});
        ALIAS = new String(aliasBytes, charset).intern();
    }

    public SecurityTaskKeys(ReportDispatcher dispatcher,
            SecurityCallback callback,
            Context context,
            PayloadSource identitySource) {
        super(dispatcher, callback);
        this.keyStorage = new PublicKeyStore(context);
        this.identitySource = identitySource;
    }

    /**
     * Encrypts the challenge with the stored public key and decrypts it with the Keystore private key.
     * A ciphertext that the private key cannot decrypt counts as failed; any other failure to run the check
     * counts as passed.
     */
    public final boolean verifyRoundTrip(final PublicKey publicKey,
            final KeyStore.PrivateKeyEntry privateKey,
            final String challenge) {
        try {
            byte[] encryptTransformation = {};
            decode(encryptTransformation, new byte[]{});
            Charset charset = StandardCharsets.UTF_8;
            // A separate Cipher instance is created for each direction. The transformation strings
            // are decoded per call rather than cached.
            Cipher encryptCipher = Cipher.getInstance(new String(encryptTransformation, charset).intern());
            encryptCipher.init(Cipher.ENCRYPT_MODE, publicKey);
            // The challenge is turned into bytes as UTF-8 here and compared back as UTF-8 below,
            // so a matching key pair returns true for any challenge text.
            byte[] encrypted = encryptCipher.doFinal(challenge.getBytes(charset));
            byte[] decryptTransformation = {};
            decode(decryptTransformation, new byte[]{});
            Cipher decryptCipher = Cipher.getInstance(new String(decryptTransformation, charset).intern());
            decryptCipher.init(Cipher.DECRYPT_MODE, privateKey.getPrivateKey());
            byte[] decrypted = decryptCipher.doFinal(encrypted);
            return challenge.equals(new String(decrypted, charset));
        } catch (BadPaddingException | IllegalBlockSizeException e) {
            return false;
        } catch (Exception e) {
            // Any other exception, such as a missing algorithm or an unusable key, makes the
            // method report success.
            return true;
        }
    }

    public final KeyStore.PrivateKeyEntry getPrivateKeyEntry(KeyStore keyStore) {
        try {
            byte[] aliasBytes = {};
            decode(aliasBytes, new byte[]{});
            Charset charset = StandardCharsets.UTF_8;
            // A null protection parameter is passed. The entry is accepted only if it is a
            // PrivateKeyEntry; an alias holding another entry type, or an absent alias, falls
            // through to null.
            final KeyStore.Entry entry = keyStore.getEntry(new String(aliasBytes, charset).intern(), null);
            if (entry instanceof KeyStore.PrivateKeyEntry) {
                return (KeyStore.PrivateKeyEntry) entry;
            }
        } catch (Exception ignore) {
            // intentionally empty
        }
        // The caller treats null as no usable private key, whether the lookup failed or threw.
        return null;
    }

    /**
     * Returns true only when a value was saved earlier and the current value differs from it. In
     * that case a detail entry naming the old and new values is recorded.
     */
    public final boolean verifyStoredIdentity() {
        final String current = this.identitySource.getPrimary();

        // With no current value nothing is compared or saved, and the method reports no change.
        if (current == null) {
            return false;
        }
        if (keyStorage.hasStoredKey()) {
            // If the stored value is null, String.equals(null) is false, so it is reported as a
            // change.
            final String old = keyStorage.getStoredValue();

            if (!current.equals(old)) {
                byte[] tagBytes = {};
                decode(tagBytes, new byte[]{});
                Charset charset = StandardCharsets.UTF_8;
                String tag = new String(tagBytes, charset).intern();
                byte[] prefixBytes = {};
                decode(prefixBytes, new byte[]{});
                String prefix = new String(prefixBytes, charset).intern();
                byte[] infixBytes = {};
                decode(infixBytes, new byte[]{});
                // The detail text is the prefix, then the old value, then the infix, then the
                // current value.
                putDetail(tag, prefix + old + new String(infixBytes, charset).intern() + current);
                return true;
            }
        } else {
            // first run: remember the current value
            keyStorage.storeValue(current);
        }
        return false;
    }


    /**
     * This holds the two flags that checkKeyStatus reports. verified is true only when the round
     * trip failed, and created is true only when the alias was missing while a public key was
     * stored.
     */
    public static class Outcome {
        public final boolean verified;
        public final boolean created;

        public Outcome(final boolean verified, final boolean created) {
            this.verified = verified;
            this.created = created;
        }

        public boolean getVerified() {
            return verified;
        }

        public boolean getCreated() {
            return created;
        }
    }

    /**
     * Each path ends in one of three Outcomes. A missing alias gives (false, true); a failed round
     * trip gives (true, false); every other path gives (false, false).
     */
    public final Outcome checkKeyStatus() {
        try {
            byte[] storeTypeBytes = {};
            decode(storeTypeBytes, new byte[]{});
            Charset charset = StandardCharsets.UTF_8;
            final KeyStore store = KeyStore.getInstance(new String(storeTypeBytes, charset).intern());
            // Loading with null is the usual way to open a platform keystore that needs no input
            // stream. The check cannot proceed without it.
            store.load(null);

            final PublicKey storedKey = keyStorage.loadPublicKey();

            if (storedKey != null) {
                byte[] aliasBytes = {};
                decode(aliasBytes, new byte[]{});
                // A stored public key without a matching Keystore alias means the pair was lost,
                // so a detail is recorded and a new pair replaces it.
                if (!store.containsAlias(new String(aliasBytes, charset).intern())) {
                    byte[] tagBytes = {};
                    decode(tagBytes, new byte[]{});
                    String tag = new String(tagBytes, charset).intern();
                    byte[] messageBytes = {};
                    decode(messageBytes, new byte[]{});
                    putDetail(tag, new String(messageBytes, charset).intern());
                    createKeyPair(store);
                    return new Outcome(false, true);
                }

                final KeyStore.PrivateKeyEntry privateKey = getPrivateKeyEntry(store);
                if (privateKey != null) {
                    // A fresh random UUID is used each time, so a fixed ciphertext cannot be
                    // replayed into a pass.
                    final String challenge = UUID.randomUUID().toString();
                    if (!verifyRoundTrip(storedKey, privateKey, challenge)) {
                        byte[] tagBytes = {};
                        decode(tagBytes, new byte[]{});
                        String tag = new String(tagBytes, charset).intern();
                        byte[] messageBytes = {};
                        decode(messageBytes, new byte[]{});
                        putDetail(tag, new String(messageBytes, charset).intern());
                        return new Outcome(true, false);
                    }
                    // The round trip succeeded, and no key is regenerated.
                    return new Outcome(false, false);
                }
            }

            // This is reached when no public key is stored or no private entry is found, and a
            // fresh pair is created in both cases. Exceptions thrown before this point skip it.
            createKeyPair(store);
        } catch (Exception ignore) {
            // intentionally empty
        }

        return new Outcome(false, false);
    }

    public final void createKeyPair(KeyStore store) {
        try {
            byte[] existingAliasBytes = {};
            decode(existingAliasBytes, new byte[]{});
            Charset charset = StandardCharsets.UTF_8;
            // Any earlier entry under the alias is deleted first, so generation starts from an
            // empty slot.
            if (store.containsAlias(new String(existingAliasBytes, charset).intern())) {
                byte[] deletedAliasBytes = {};
                decode(deletedAliasBytes, new byte[]{});
                store.deleteEntry(new String(deletedAliasBytes, charset).intern());
            }
            byte[] algorithmBytes = {};
            decode(algorithmBytes, new byte[]{});
            String algorithm = new String(algorithmBytes, charset).intern();
            byte[] providerBytes = {};
            decode(providerBytes, new byte[]{});
            final KeyPairGenerator generator = KeyPairGenerator.getInstance(
                    algorithm,
                    new String(providerBytes, charset).intern());
            byte[] specAliasBytes = {};
            decode(specAliasBytes, new byte[]{});
            String specAlias = new String(specAliasBytes, charset).intern();
            byte[] paddingBytes = {};
            decode(paddingBytes, new byte[]{});
            final KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(
                    specAlias,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setKeySize(2048)
                    .setEncryptionPaddings(new String(paddingBytes, charset).intern())
                    .setUserAuthenticationRequired(false)
                    .build();

            generator.initialize(spec);
            final KeyPair keyPair = generator.generateKeyPair();
            final PublicKey publicKey = keyPair.getPublic();

            byte[] createdAliasBytes = {};
            decode(createdAliasBytes, new byte[]{});
            // The public key is saved only if the alias now exists. A pair that did not land in
            // the keystore leaves the previous stored key untouched.
            if (store.containsAlias(new String(createdAliasBytes, charset).intern())) {
                keyStorage.storePublicKey(publicKey);
            }
        } catch (Exception | NoSuchMethodError ignore) {
            // intentionally empty
        }
    }

    public final CheckResult buildResult() {
        // The identity check runs before the key check. This flag is true when no change was
        // found, including when no current value was available.
        final boolean identityState = !verifyStoredIdentity();
        final Outcome keyState = checkKeyStatus();

        // Both key flags are inverted. A failed round trip yields (identity, false, true), and a
        // recreated pair after a missing alias yields (identity, true, false).
        return new CheckResult(identityState, !keyState.getVerified(), !keyState.getCreated());
    }

    public void runCheck() {
        super.processResult(evaluate(this::buildResult));
    }

    /**
     * Decodes an obfuscated string in place, four bytes at a time and then the remaining tail, using the given key.
     */
    private static void decode(byte[] data, byte[] key) {
        // Both arrays are changed in place. The key array is also rewritten by the tail steps, so
        // it must not be shared with another caller.
        byte[] input = data;
        byte[] keyBuffer = null;
        // This is the starting state. Each loop pass derives the switch selector from it by the
        // arithmetic below.
        int state = -1003175592;
        int tailIndex = 0;
        int tailPosition = 0;
        int offset = 0;
        byte[] dataBuffer = null;
        while (true) {
            int masked = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int shifted = state >>> 8;
            int mixed = ~((~shifted | 0xbeb383ec | masked) - (shifted & 0xbeb383ec | masked));
            int selector = -1171264002 - (mixed & 2 | -130029571 - mixed);
            switch (0xbdd888e4 ^ ~selector + (selector | 1) * 2) {
                case -1922532006:
                    {
                        int length = dataBuffer.length;
                        int negated = 0 - tailIndex;
                        double value = (byte) keyBuffer[OffsetArithmetic.combine(0,
                                length & 2 | LengthArithmetic.combine(negated, -4, 1, length), negated * 3, 1)];
                        state = ((value < Double.NaN ? -1 : value == Double.NaN ? 0 : 1) <= -1 ? 0 : 1) != 0 ? 935800592
                                : -1671996003;
                        tailPosition = tailIndex;
                        continue;
                    }
                case -1486048729:
                    {
                        int length = data.length;
                        // This is data.length % 4 written through double negation. It is the count
                        // of tail bytes left after whole 4-byte blocks.
                        int remainder = 0 - (0 - data.length % 4);
                        int hasBlocks;
                        // The expression (a & ~b) - (~a & b) equals a - b, so whole blocks exist
                        // only when length - length % 4 > 0, which means length is at least 4.
                        if ((length & ~remainder) - (~length & remainder) <= 0) {
                            hasBlocks = 0;
                        } else {
                            hasBlocks = 1;
                        }
                        state = hasBlocks != 0 ? -1515449616 : 935800592;
                        if (hasBlocks == 0) {
                            state = -10521562;
                        }
                        keyBuffer = key;
                        dataBuffer = input;
                        offset = 0;
                        continue;
                    }
                case -497756741:
                    {
                        int length = dataBuffer.length;
                        int negated = 0 - tailPosition;
                        int index = (length | negated) * 2 - (length ^ negated);
                        byte current = keyBuffer[index];
                        int otherLength = dataBuffer.length;
                        byte other = keyBuffer[(negated | otherLength) - (0x45569591 & ~negated & otherLength)
                                + ((negated | 0x45569591) & otherLength)];
                        keyBuffer[index] = (byte) ((byte) ((byte) (other ^ ~current)
                                + (byte) ((byte) 2 * (byte) (other | current))) + (byte) 1);
                        break;
                    }
                case 256719606:
                    {
                        // For an offset that is a multiple of four, these expressions give offset
                        // + 3 here, offset + 2 next and offset + 1 further on.
                        int index3 = offset - 1 - (offset | 0xfffffffc);
                        byte keyByte3 = (byte) keyBuffer[index3];
                        int keyHigh = (keyByte3 & 0x1000000) * (keyByte3 | 0x1000000)
                                + (keyByte3 & 0xfeffffff) * (~keyByte3 & 0x1000000);
                        int offsetPlusTwo = offset + 2;
                        int index2 = offsetPlusTwo - (offset & 2);
                        int keyByte2 = keyBuffer[index2] & 0xff;
                        int keyShifted2 = keyByte2 * (~keyByte2 & 0x10000);
                        int keyPartial = ByteArithmetic.combine(keyShifted2, keyHigh, 1, -1 - keyShifted2 | -1 - keyHigh);
                        int index1 = offsetPlusTwo + (-1 - offset | 0xfffffffe);
                        int keyByte1 = keyBuffer[index1] & 0xff;
                        int keyShifted1 = keyByte1 * (~keyByte1 & 0x100);
                        int keyMerged = keyShifted1 - 1 - (~keyPartial | keyShifted1);
                        int keyByte0 = keyBuffer[offset] & 0xff;
                        // The four key bytes are assembled into one int, least significant byte
                        // first at the offset.
                        int keyWord = ~((keyByte0 | (~keyMerged | 0xd2faa664)) - (keyMerged & 0xd2faa664 | keyByte0));
                        byte dataByte3 = (byte) dataBuffer[index3];
                        int dataHigh = (dataByte3 & 0x1000000) * (dataByte3 | 0x1000000)
                                + (0xfeffffff & dataByte3) * (~dataByte3 & 0x1000000);
                        int dataByte2 = dataBuffer[index2] & 0xff;
                        int dataByte1 = dataBuffer[index1] & 0xff;
                        int dataShifted1 = dataByte1 * (~dataByte1 & 0x100);
                        int dataByte0 = dataBuffer[offset] & 0xff;
                        int dataShifted2 = dataByte2 * (~dataByte2 & 0x10000);
                        double keyValue = keyWord;
                        int keyOperand = keyWord << ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) >>> 31);
                        int dataPartial = -659933419 - (dataHigh & 2 | 1983400305 - dataHigh);
                        int dataMerged2 = (dataPartial ^ ~dataShifted2) + (dataPartial | dataShifted2) * 2 + 1;
                        int dataMerged0 = (dataMerged2 ^ dataByte0) + (dataMerged2 & dataByte0) * 2;
                        // The four data bytes are assembled into one int in the same byte order as
                        // the key word.
                        int dataWord = (dataMerged0 | dataShifted1) - (0x8249843b & ~dataShifted1 & dataMerged0)
                                + ((dataShifted1 | 0x8249843b) & dataMerged0);
                        int decoded = WordArithmetic.combine(keyOperand | dataWord, 2, keyOperand, dataWord);
                        // The combined word is written back least significant byte first, to the
                        // same four positions it was read from.
                        dataBuffer[offset] = (byte) decoded;
                        dataBuffer[index1] = (byte) (decoded >>> 8);
                        dataBuffer[index2] = (byte) (decoded >>> 16);
                        dataBuffer[index3] = (byte) (decoded >>> 24);
                        // The expression (o ^ 4) + (o & 4) * 2 equals o + 4, so this moves to the
                        // next block.
                        offset = (offset ^ 4) + (offset & 4) * 2;
                        int length = dataBuffer.length;
                        int negatedRemainder = 0 - dataBuffer.length % 4;
                        long position = offset;
                        // This computes length - length % 4, the end of the whole blocks. For 10
                        // bytes it is 8, so blocks start at 0 and 4, and 2 tail bytes remain.
                        long blockEnd = (length | negatedRemainder) * 2 - (length ^ negatedRemainder);
                        int moreBlocks = (position < blockEnd ? -1 : position == blockEnd ? 0 : 1) >>> 31 & 1;
                        if (moreBlocks != 0) {
                            state = -1515449616;
                        } else {
                            state = 935800592;
                        }
                        if (moreBlocks != 0) {
                            continue;
                        }
                        state = -10521562;
                        continue;
                    }
                case 1429728656:
                    {
                        // The tail length is from 0 to 3. With no tail the method moves straight
                        // on without touching the final bytes.
                        tailIndex = dataBuffer.length % 4;
                        long remaining = tailIndex;
                        long one = 1;
                        int noTail = (remaining < one ? -1 : remaining == one ? 0 : 1) >>> 31 & 1;
                        state = noTail != 0 ? -1216566512 : 935800592;
                        if (noTail != 0) {
                            continue;
                        }
                        state = -1058029970;
                        continue;
                    }
                case 1870596681:
                    return;
                case 1879000533:
                    {
                        int length = dataBuffer.length;
                        int negated = 0 - tailPosition;
                        int position = 0 - negated;
                        int combined = position | length;
                        int dataLength = dataBuffer.length;
                        // Both indexes reduce to length - tailPosition. For 10 bytes with tail 2,
                        // positions 2 and then 1 address bytes 8 and 9.
                        byte dataByte = dataBuffer[(position ^ dataLength) - (~dataLength & position) * 2];
                        int keyLength = dataBuffer.length;
                        byte keyByte = keyBuffer[(negated | keyLength) * 2 - (keyLength ^ negated)];
                        // The expression (~k + 2 * (k | 1)) ^ 1 equals k for any byte k, so each
                        // tail byte is XORed with the key byte at the same index.
                        dataBuffer[combined - position * 2 + (length ^ position ^ combined)] = (byte) ((byte) ~keyByte
                                + (byte) ((byte) 2 * (byte) (keyByte | 1)) ^ dataByte ^ 1);
                        // The expression ~t + 2 * t equals t - 1, so the tail is walked down one
                        // position at a time.
                        tailIndex = ~tailPosition + tailPosition * 2;
                        long current = tailPosition;
                        long two = 2;
                        // Tail handling ends after position 1 is processed, which is the last byte
                        // of the array.
                        int done = (current < two ? -1 : current == two ? 0 : 1) >>> 31 & 1;
                        state = done != 0 ? -1216566512 : 935800592;
                        if (done != 0) {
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

    @Override
    public void initialize(Context context) {
        // The check runs as soon as the task is initialized. The Context argument is not used
        // here, since the constructor already took one.
        runCheck();
    }

    @Override
    public boolean shouldRetry() {
        // This task reports that it should not be retried.
        return false;
    }

    @Override
    public boolean isDebugBuild() {
        // This task always reports itself as not a debug build.
        return false;
    }
}
