/*
 * Stores strings in a base store under digests of their key names, and keeps the app id, a
 * two-byte flag block and a token there. A static block and decodeName run byte arrays through
 * unscramble to build the key list and store name before the base constructor needs them. Each
 * constructor then reads or creates the app id. getString tries the hashed key first and falls
 * back to the plain key, while putString and removeKey touch only the hashed key. loadData and
 * storeData move the flag bytes as NO_WRAP Base64 text.
 */
package com.zallador.talsec.security;

import android.content.Context;
import android.util.Base64;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.UUID;

import kotlin.text.Charsets;

public class SecurePrefs extends SecurePreferenceStore implements StringStore {
    public static final String keyPrefix;
    public static final String[] keys;

    static {
        // Each array is decoded in place by unscramble and then read as UTF-8, and intern makes
        // equal strings share one instance. The order of keyData0 to keyData35 fixes the order of
        // the 36 entries in keys.
        byte[] prefixData = {};
        unscramble(prefixData, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        keyPrefix = new String(prefixData, charset).intern();
        byte[] keyData0 = {};
        unscramble(keyData0, new byte[]{});
        String key0 = new String(keyData0, charset).intern();
        byte[] keyData1 = {};
        unscramble(keyData1, new byte[]{});
        String key1 = new String(keyData1, charset).intern();
        byte[] keyData2 = {};
        unscramble(keyData2, new byte[]{});
        String key2 = new String(keyData2, charset).intern();
        byte[] keyData3 = {};
        unscramble(keyData3, new byte[]{});
        String key3 = new String(keyData3, charset).intern();
        byte[] keyData4 = {};
        unscramble(keyData4, new byte[]{});
        String key4 = new String(keyData4, charset).intern();
        byte[] keyData5 = {};
        unscramble(keyData5, new byte[]{});
        String key5 = new String(keyData5, charset).intern();
        byte[] keyData6 = {};
        unscramble(keyData6, new byte[]{});
        String key6 = new String(keyData6, charset).intern();
        byte[] keyData7 = {};
        unscramble(keyData7, new byte[]{});
        String key7 = new String(keyData7, charset).intern();
        byte[] keyData8 = {};
        unscramble(keyData8, new byte[]{});
        String key8 = new String(keyData8, charset).intern();
        byte[] keyData9 = {};
        unscramble(keyData9, new byte[]{});
        String key9 = new String(keyData9, charset).intern();
        byte[] keyData10 = {};
        unscramble(keyData10, new byte[]{});
        String key10 = new String(keyData10, charset).intern();
        byte[] keyData11 = {};
        unscramble(keyData11, new byte[]{});
        String key11 = new String(keyData11, charset).intern();
        byte[] keyData12 = {};
        unscramble(keyData12, new byte[]{});
        String key12 = new String(keyData12, charset).intern();
        byte[] keyData13 = {};
        unscramble(keyData13, new byte[]{});
        String key13 = new String(keyData13, charset).intern();
        byte[] keyData14 = {};
        unscramble(keyData14, new byte[]{});
        String key14 = new String(keyData14, charset).intern();
        byte[] keyData15 = {};
        unscramble(keyData15, new byte[]{});
        String key15 = new String(keyData15, charset).intern();
        byte[] keyData16 = {};
        unscramble(keyData16, new byte[]{});
        String key16 = new String(keyData16, charset).intern();
        byte[] keyData17 = {};
        unscramble(keyData17, new byte[]{});
        String key17 = new String(keyData17, charset).intern();
        byte[] keyData18 = {};
        unscramble(keyData18, new byte[]{});
        String key18 = new String(keyData18, charset).intern();
        byte[] keyData19 = {};
        unscramble(keyData19, new byte[]{});
        String key19 = new String(keyData19, charset).intern();
        byte[] keyData20 = {};
        unscramble(keyData20, new byte[]{});
        String key20 = new String(keyData20, charset).intern();
        byte[] keyData21 = {};
        unscramble(keyData21, new byte[]{});
        String key21 = new String(keyData21, charset).intern();
        byte[] keyData22 = {};
        unscramble(keyData22, new byte[]{});
        String key22 = new String(keyData22, charset).intern();
        byte[] keyData23 = {};
        unscramble(keyData23, new byte[]{});
        String key23 = new String(keyData23, charset).intern();
        byte[] keyData24 = {};
        unscramble(keyData24, new byte[]{});
        String key24 = new String(keyData24, charset).intern();
        byte[] keyData25 = {};
        unscramble(keyData25, new byte[]{});
        String key25 = new String(keyData25, charset).intern();
        byte[] keyData26 = {};
        unscramble(keyData26, new byte[]{});
        String key26 = new String(keyData26, charset).intern();
        byte[] keyData27 = {};
        unscramble(keyData27, new byte[]{});
        String key27 = new String(keyData27, charset).intern();
        byte[] keyData28 = {};
        unscramble(keyData28, new byte[]{});
        String key28 = new String(keyData28, charset).intern();
        byte[] keyData29 = {};
        unscramble(keyData29, new byte[]{});
        String key29 = new String(keyData29, charset).intern();
        byte[] keyData30 = {};
        unscramble(keyData30, new byte[]{});
        String key30 = new String(keyData30, charset).intern();
        byte[] keyData31 = {};
        unscramble(keyData31, new byte[]{});
        String key31 = new String(keyData31, charset).intern();
        byte[] keyData32 = {};
        unscramble(keyData32, new byte[]{});
        String key32 = new String(keyData32, charset).intern();
        byte[] keyData33 = {};
        unscramble(keyData33, new byte[]{});
        String key33 = new String(keyData33, charset).intern();
        byte[] keyData34 = {};
        unscramble(keyData34, new byte[]{});
        String key34 = new String(keyData34, charset).intern();
        byte[] keyData35 = {};
        unscramble(keyData35, new byte[]{});
        // The one-argument constructor hands keys to the base constructor, so this block must
        // finish first. Static initialisation makes sure it does, before any constructor runs.
        keys = new String[]{key0, key1, key2, key3, key4, key5, key6, key7, key8, key9, key10, key11, key12, key13,
                key14, key15, key16, key17, key18, key19, key20, key21, key22, key23, key24, key25, key26, key27,
                key28, key29, key30, key31, key32, key33, key34,
                new String(keyData35, charset).intern()};
    }

    /**
     * Size of the flag block. The BitPosition byte indexes 0 and 1 fit inside it.
     */
    public static final int FLAG_BYTES = 2;
    /**
     * These plain names pass through hashKey before they reach the base store.
     */
    public static final String FLAGS_KEY = "flags";
    public static final String APP_ID_KEY = "app_id";
    public static final String TOKEN_KEY = "token";

    /** The id of this installation of the app, kept in the store. */
    public final String keyNames;
    /**
     * Created after super returns and before keyNames is set, because field initialisers run
     * before the rest of the constructor body.
     */
    public final Handle handle = new Handle();

    public SecurePrefs(Context context) {
        // decodeName runs before super, and the static keys are ready by then, so both arguments
        // are complete strings.
        super(context, decodeName(), keys);
        // readAppId goes through the overridden getString and putString, so it needs the base
        // store that super set up.
        keyNames = readAppId();
    }

    /**
     * Lets a caller pick the store name and key list. The app id is still read or created under
     * app_id.
     */
    public SecurePrefs(Context context, String name, String[] keys) {
        super(context, name, keys);
        keyNames = readAppId();
    }

    public final String readAppId() {
        // Locking on the class makes the read-then-create step atomic for all callers of readAppId
        // in the process, so two instances built at once get the same id instead of each writing
        // its own UUID.
        synchronized (SecurePrefs.class) {
            String id = getString(APP_ID_KEY);
            if (id == null) {
                // Reached only when neither the hashed nor the plain app_id entry holds a value.
                // The new random UUID is written under the hashed key and returned.
                id = UUID.randomUUID().toString();
                putString(APP_ID_KEY, id);
            }
            return id;
        }
    }

    /** The flag bytes kept in the store, zero when none are kept. */
    public byte[] loadData() {
        byte[] data = new byte[FLAG_BYTES];
        String stored = getString(FLAGS_KEY);
        if (stored != null) {
            // NO_WRAP matches the encoding used in storeData.
            byte[] kept = Base64.decode(stored, Base64.NO_WRAP);
            // Copies at most FLAG_BYTES. A stored value of one byte leaves data[1] at zero, and a
            // value of three bytes drops the third.
            System.arraycopy(kept, 0, data, 0, Math.min(kept.length, data.length));
        }
        return data;
    }

    public void storeData(byte[] data) {
        // putString hashes FLAGS_KEY, so the encoded flags land under the digest of "flags", not
        // the plain name.
        putString(FLAGS_KEY, Base64.encodeToString(data, Base64.NO_WRAP));
    }

    /** Reads the reporting token kept in the store. */
    public final class Handle {
        /**
         * Tries the hashed token key, then the plain one, and returns null when neither holds a
         * value.
         */
        public String read() {
            return getString(TOKEN_KEY);
        }
    }

    // Decodes the string passed to the base constructor.
    private static String decodeName() {
        // Runs on every call of the one-argument constructor, and each call decodes a new local
        // array.
        byte[] nameData = {};
        unscramble(nameData, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        return new String(nameData, charset).intern();
    }

    // Decodes data in place with the given key; the key array is modified as well.
    public static void unscramble(byte[] data, byte[] key) {
        // Runs as a state machine. Each pass turns state into a switch key by fixed int
        // arithmetic, runs one case, and that case sets the next state. The loop ends only in the
        // case that returns, so state values and case labels differ.
        byte[] keyBytes = null;
        int state = -1003175592;
        int tail = 0;
        int tailIndex = 0;
        int offset = 0;
        byte[] buffer = null;
        while (true) {
            // The switch key depends only on state, so a given state always selects the same case.
            int high = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int shifted = state >>> 8;
            int mixed = ~((~shifted | 0xbeb383ec | high) - (shifted & 0xbeb383ec | high));
            int selector = -1171264002 - (mixed & 2 | -130029571 - mixed);
            switch (0xbdd888e4 ^ ~selector + (selector | 1) * 2) {
                case -1922532006:
                    {
                        // Copies tail into tailIndex, the counter that the tail-byte cases index
                        // by. Comparisons with NaN are false, so the ternary yields 1, the test 1
                        // <= -1 fails, and -1671996003 is picked.
                        int length = buffer.length;
                        int negTail = 0 - tail;
                        double value = keyBytes[IndexArithmetic.combine(0,
                                length & 2 | OffsetArithmetic.combine(negTail, -4, 1, length), negTail * 3, 1)];
                        state = ((value < Double.NaN ? -1 : value == Double.NaN ? 0 : 1) <= -1 ? 0 : 1) != 0
                                ? 935800592
                                : -1671996003;
                        tailIndex = tail;
                        continue;
                    }
                case -1486048729:
                    {
                        // buffer aliases data and keyBytes aliases key, so writes below change the
                        // caller's arrays. (length & ~padding) - (~length & padding) equals length
                        // - padding, the bytes in whole 4-byte blocks. For length 10, padding is 2
                        // and 8 remain. A length of 3 gives 0, which takes -10521562, the state
                        // the block case sets once the blocks are done.
                        int length = data.length;
                        int padding = 0 - (0 - data.length % 4);
                        int hasBlocks;
                        if ((length & ~padding) - (~length & padding) <= 0) {
                            hasBlocks = 0;
                        } else {
                            hasBlocks = 1;
                        }
                        state = hasBlocks != 0 ? -1515449616 : 935800592;
                        if (hasBlocks == 0) {
                            state = -10521562;
                        }
                        keyBytes = key;
                        buffer = data;
                        offset = 0;
                        continue;
                    }
                case -497756741:
                    {
                        // Both reads use index length - tailIndex, since (length | n) * 2 -
                        // (length ^ n) equals length + n with n = -tailIndex, and the second
                        // expression also works out to length1 + n. With current and other both k,
                        // other ^ ~current is -1, so the byte stored is -1 + 2k + 1 = 2k as a
                        // byte. A key byte of 5 becomes 10, and one of 100 becomes -56.
                        int length = buffer.length;
                        int negIndex = 0 - tailIndex;
                        int index = (length | negIndex) * 2 - (length ^ negIndex);
                        byte current = keyBytes[index];
                        int length1 = buffer.length;
                        byte other = keyBytes[(negIndex | length1) - (0x45569591 & ~negIndex & length1)
                                + ((negIndex | 0x45569591) & length1)];
                        keyBytes[index] = (byte) ((byte) ((byte) (other ^ ~current)
                                + (byte) ((byte) 2 * (byte) (other | current))) + (byte) 1);
                        break;
                    }
                case 256719606:
                    {
                        // Handles one 4-byte block at offset, which stays a multiple of 4, so
                        // index3, index2 and index1 work out to offset + 3, offset + 2 and offset
                        // + 1. For offset 4, offset | 0xfffffffc is -4, so index3 is 4 - 1 + 4 =
                        // 7.
                        int index3 = offset - 1 - (offset | 0xfffffffc);
                        byte keyTop = keyBytes[index3];
                        int keyHigh = (keyTop & 0x1000000) * (keyTop | 0x1000000)
                                + (keyTop & 0xfeffffff) * (~keyTop & 0x1000000);
                        int offsetPlusTwo = offset + 2;
                        int index2 = offsetPlusTwo - (offset & 2);
                        int keyByte2 = keyBytes[index2] & 0xff;
                        int keyMid = keyByte2 * (~keyByte2 & 0x10000);
                        int keyUpper = BitArithmetic.combine(keyMid, keyHigh, 1, -1 - keyMid | -1 - keyHigh);
                        int index1 = offsetPlusTwo + (-1 - offset | 0xfffffffe);
                        int keyByte1 = keyBytes[index1] & 0xff;
                        int keyLow = keyByte1 * (~keyByte1 & 0x100);
                        int keyPartial = keyLow - 1 - (~keyUpper | keyLow);
                        int keyByte0 = keyBytes[offset] & 0xff;
                        int keyWord = ~((keyByte0 | (~keyPartial | 0xd2faa664)) - (keyPartial & 0xd2faa664 | keyByte0));
                        byte dataTop = buffer[index3];
                        int dataHigh = (dataTop & 0x1000000) * (dataTop | 0x1000000)
                                + (0xfeffffff & dataTop) * (~dataTop & 0x1000000);
                        int dataByte2 = buffer[index2] & 0xff;
                        int dataByte1 = buffer[index1] & 0xff;
                        int dataLow = dataByte1 * (~dataByte1 & 0x100);
                        int dataByte0 = buffer[offset] & 0xff;
                        int dataMid = dataByte2 * (~dataByte2 & 0x10000);
                        // keyWord comes from the four key bytes and dataWord from the four data
                        // bytes at the same indexes. This case only reads the key bytes.
                        double keyValue = keyWord;
                        // Comparing keyValue with NaN is neither less nor equal, so the ternary
                        // gives 1. Since 1 >>> 31 is 0, the shift count is zero and shiftedKey
                        // equals keyWord.
                        int shiftedKey = keyWord << ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) >>> 31);
                        int dataStep1 = -659933419 - (dataHigh & 2 | 1983400305 - dataHigh);
                        int dataStep2 = (dataStep1 ^ ~dataMid) + (dataStep1 | dataMid) * 2 + 1;
                        int dataStep3 = (dataStep2 ^ dataByte0) + (dataStep2 & dataByte0) * 2;
                        int dataWord = (dataStep3 | dataLow) - (0x8249843b & ~dataLow & dataStep3)
                                + ((dataLow | 0x8249843b) & dataStep3);
                        // (s | d) * 2 - s - d equals s ^ d, because s + d = (s | d) + (s & d).
                        // With s = 5 and d = 3 it gives 7 * 2 - 5 - 3 = 6 = 5 ^ 3, so the block
                        // becomes shiftedKey XOR dataWord.
                        int word = IntMath.scaleAndSubtract(shiftedKey | dataWord, 2, shiftedKey, dataWord);
                        // The word is written back low byte first. The shifts by 8, 16 and 24 fill
                        // offset + 1, + 2 and + 3, and the byte casts drop the higher bits.
                        buffer[offset] = (byte) word;
                        buffer[index1] = (byte) (word >>> 8);
                        buffer[index2] = (byte) (word >>> 16);
                        buffer[index3] = (byte) (word >>> 24);
                        // (offset ^ 4) + (offset & 4) * 2 equals offset + 4, the next block. The
                        // limit is length minus length % 4, so for length 10 blocks start at 0 and
                        // 4 and the loop stops at offset 8.
                        offset = (offset ^ 4) + (offset & 4) * 2;
                        int length = buffer.length;
                        int negRemainder = 0 - buffer.length % 4;
                        long position = offset;
                        long limit = (length | negRemainder) * 2 - (length ^ negRemainder);
                        int more = (position < limit ? -1 : position == limit ? 0 : 1) >>> 31 & 1;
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
                        // tail counts the bytes past the last whole block, 0 to 3. The
                        // compare-and-shift gives 1 only when tail is below 1, so a length that is
                        // a multiple of 4 takes -1216566512, the state the tail-byte case sets
                        // once tailIndex is below 2.
                        tail = buffer.length % 4;
                        long position = tail;
                        long limit = 1;
                        int done = (position < limit ? -1 : position == limit ? 0 : 1) >>> 31 & 1;
                        state = done != 0 ? -1216566512 : 935800592;
                        if (done != 0) {
                            continue;
                        }
                        state = -1058029970;
                        continue;
                    }
                case 1870596681:
                    // The only return from the loop.
                    return;
                case 1879000533:
                    {
                        // Every index here works out to length - tailIndex, so tailIndex t selects
                        // the byte t places from the end. For length 10 and t = 2, that is
                        // buffer[8].
                        int length = buffer.length;
                        int negIndex = 0 - tailIndex;
                        int index = 0 - negIndex;
                        int combined = index | length;
                        int length1 = buffer.length;
                        byte current = buffer[(index ^ length1) - (~length1 & index) * 2];
                        int length2 = buffer.length;
                        byte keyByte = keyBytes[(negIndex | length2) * 2 - (length2 ^ negIndex)];
                        // ~k + 2 * (k | 1) equals k ^ 1, so k = 6 gives -7 + 14 = 7. After ^
                        // current ^ 1, the stored byte is the key byte XOR the data byte at the
                        // same index.
                        buffer[combined - index * 2 + (length ^ index ^ combined)] = (byte) ((byte) ~keyByte
                                + (byte) ((byte) 2 * (byte) (keyByte | 1)) ^ current ^ 1);
                        // ~t + 2t is t - 1, which counts the tail down. A tailIndex below 2 means
                        // the byte just written was at length - 1.
                        tail = ~tailIndex + tailIndex * 2;
                        long position = tailIndex;
                        long limit = 2;
                        int more = (position < limit ? -1 : position == limit ? 0 : 1) >>> 31 & 1;
                        state = more != 0 ? -1216566512 : 935800592;
                        if (more != 0) {
                            continue;
                        }
                        state = -1058029970;
                        continue;
                    }
                default:
                    break;
            }
            // Reached when a case breaks out of the switch, as the -497756741 case does, or when
            // the key matches no case.
            state = 935800592;
        }
    }

    @Override
    public void putString(String key, String value) {
        // Values are written only under the digest of key, never under the plain name.
        super.putString(hashKey(key), value);
    }

    @Override
    public String getString(String key) {
        String hashedKey = hashKey(key);
        // The hashed entry wins when both exist. The plain-key read finds entries written under
        // the unhashed name, and with null as the default it returns null when neither exists.
        if (prefs.contains(hashedKey)) {
            return prefs.getString(hashedKey, null);
        }
        return prefs.getString(key, null);
    }

    // Hashes the key and Base64-encodes the digest; returns the key unchanged on failure.
    public static String hashKey(String key) {
        try {
            // The algorithm name is decoded again on every call. Flag 2 is Base64.NO_WRAP, so the
            // result has no line breaks. If getInstance or digest throws, the plain key is
            // returned, and putString, getString and removeKey all use that same plain key.
            byte[] algorithmData = {};
            unscramble(algorithmData, new byte[]{});
            Charset charset = StandardCharsets.UTF_8;
            return Base64.encodeToString(MessageDigest.getInstance(new String(algorithmData, charset).intern())
                    .digest(key.getBytes(Charsets.UTF_8)), 2);
        } catch (Exception unused) {
            return key;
        }
    }

    @Override
    public boolean hasKey(String key) {
        // True when either the hashed or the plain entry holds a non-null value, since getString
        // checks both.
        return getString(key) != null;
    }

    @Override
    public void clear() {
        super.clear();
    }

    @Override
    public void removeKey(String key) {
        // Only the hashed entry is removed. A value under the plain key stays, so getString and
        // hasKey can still find it afterward.
        super.removeKey(hashKey(key));
    }
}
