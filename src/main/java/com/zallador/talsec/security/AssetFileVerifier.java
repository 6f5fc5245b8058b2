/*
 * Copies a bundled asset into the app's private files directory and keeps the copy's absolute path
 * only when the Base64 digest of the written bytes equals an expected value. The constructor runs
 * the extraction once and stores the result, and any failure leaves the path null. The digest
 * algorithm name, the file name, the asset name and the expected hash are each built from a byte
 * array passed through decodeBytes, then turned into an interned UTF-8 string. The three static
 * strings are built the same way when the class loads.
 */
package com.zallador.talsec.security;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class AssetFileVerifier {

    /**
     * Absolute path of the verified copy, or null when deletion, copying, hashing or the hash
     * comparison failed; it is assigned once, in the constructor.
     */
    public final String filePath;
    /**
     * These three are assigned only in the static initializer below, each from a byte array
     * transformed by decodeBytes.
     */
    public static final String firstStaticString;
    public static final String secondStaticString;
    public static final String thirdStaticString;

    static {
        // decodeBytes changes the array in place, so the String must be built after the call and
        // never before it.
        byte[] firstBytes = {};
        decodeBytes(firstBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        firstStaticString = (new String(firstBytes, charset)).intern();
        byte[] secondBytes = {};
        decodeBytes(secondBytes, new byte[]{});
        secondStaticString = (new String(secondBytes, charset)).intern();
        byte[] thirdBytes = {};
        decodeBytes(thirdBytes, new byte[]{});
        thirdStaticString = (new String(thirdBytes, charset)).intern();
    }

    public AssetFileVerifier(Context context) {
        String path;
        // Extraction runs inside the constructor, so creating an instance performs file I/O on the
        // calling thread.
        try {
            path = this.extractAsset(context);
        } catch (Exception e) {
            // Every exception is turned into a null path, so callers check getFilePath for null
            // instead of catching.
            path = null;
        }
        this.filePath = path;
    }

    /**
     * Neither stream is closed here; the caller owns both. The same bytes go to the target and to
     * the digest, so the hash covers exactly what was written.
     */
    public final byte[] copyAndDigest(InputStream source, OutputStream target) throws IOException, NoSuchAlgorithmException {
        byte[] algorithm = {};
        decodeBytes(algorithm, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        MessageDigest digest = MessageDigest.getInstance((new String(algorithm, charset)).intern());
        // Data is read and written in chunks of at most 8192 bytes.
        byte[] buffer = new byte[8192];

        int count;
        // The loop ends when read returns -1 at end of stream, and also when a read returns 0.
        while ((count = source.read(buffer)) > 0) {
            target.write(buffer, 0, count);
            digest.update(buffer, 0, count);
        }

        // digest() finishes the hash and resets the MessageDigest; the instance is local, so it is
        // not reused.
        return digest.digest();
    }

    public String getFilePath() {
        return this.filePath;
    }

    public final String extractAsset(Context context) {
        File filesDir = context.getFilesDir();
        byte[] fileName = {};
        decodeBytes(fileName, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        File destinationFile = new File(filesDir, (new String(fileName, charset)).intern());
        // Any earlier copy is removed first so a stale file is never reported; if removal fails,
        // the method gives up before opening the asset.
        if (destinationFile.exists()) {
            if (!destinationFile.delete()) {
                return null;
            }
        }

        try {
            AssetManager assets = context.getAssets();
            byte[] assetName = {};
            decodeBytes(assetName, new byte[]{});

            // Try-with-resources closes both the asset stream and the file stream when the block
            // exits, on every path.
            try (InputStream input = assets.open((new String(assetName, charset)).intern());
                 FileOutputStream output = new FileOutputStream(destinationFile)) {
                // NO_WRAP keeps line breaks out of the Base64 text, so the exact string comparison
                // below is not upset by a trailing newline.
                String hash = Base64.encodeToString(this.copyAndDigest(input, output), Base64.NO_WRAP);
                byte[] expectedHash = {};
                decodeBytes(expectedHash, new byte[]{});
                // On a mismatch the copy is deleted and null is returned, so no path to unmatched
                // content is exposed.
                if (!(new String(expectedHash, charset)).intern().equals(hash)) {
                    destinationFile.delete();
                    return null;
                }

                // The output is flushed before the path is handed out; closing follows when the
                // try block ends.
                output.flush();
                return destinationFile.getAbsolutePath();
            }
        } catch (Exception e) {
            return null;
        }
    }

    // Transforms the given byte arrays in place; the steps are driven by a flattened state machine.
    public static void decodeBytes(byte[] bytes, byte[] keyBytes) {
        byte[] input = bytes;
        byte[] key = null;
        int position = 0;
        int wordIndex = 0;
        int tail = 0;
        // Each loop pass turns state into a case label through the bit arithmetic below, and each
        // case sets the next state.
        int state = 1516727821;
        byte[] data = null;
        while (true) {
            int maskedState = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int shiftedState = state >>> 8;
            int mixedState = BitOps.sum(0x26cc2060 & ~maskedState & shiftedState, shiftedState, maskedState, (maskedState | 0x26cc2060) & shiftedState);
            int offsetState = (mixedState ^ 0x264c5215) + (mixedState & 0x264c5215) * 2;
            int flag = 1;
            switch (~offsetState + (offsetState | 1) * 2 ^ 0x3962f1ef) {
                // Adds two key bytes with byte wraparound: 2*(s|t)-(s^t) equals s+t. The target is
                // key[length-position]; for length 10 and position 2 that is key[8].
                case -1896910703:
                    {
                        int length = data.length;
                        int negatedPosition = 0 - position;
                        int targetIndex = (length ^ negatedPosition) + (length & negatedPosition) * 2;
                        byte targetByte = key[targetIndex];
                        int lengthAgain = data.length;
                        int restoredPosition = 0 - negatedPosition;
                        int combinedLength = restoredPosition | lengthAgain;
                        byte sourceByte = key[IndexMixer.combine(restoredPosition, 2, combinedLength, lengthAgain ^ restoredPosition ^ combinedLength)];
                        key[targetIndex] = (byte) ((byte) ((byte) 2 * (byte) (sourceByte | targetByte)) - (byte) (sourceByte ^ targetByte));
                        state = -746753280;
                        continue;
                    }
                case -1725904394:
                    {
                        // Counts the bytes left after the whole 4-byte words; for a length of 6
                        // that leaves 2.
                        tail = data.length % 4;
                        long current = tail;
                        long limit = 1;
                        // The compare-and-shift idiom is nonzero exactly when current < limit, so
                        // this branch is taken when tail is 0.
                        if (((current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1) != 0) {
                            state = -458924450;
                            continue;
                        }
                        break;
                    }
                case -1399959314:
                    {
                        // Processes one 4-byte word that starts at wordIndex. When wordIndex is a
                        // multiple of 4, index1 is wordIndex+2 and index2 is wordIndex+1.
                        int index0 = BitOps.sum(0xb82b9fa4 & wordIndex, wordIndex, 3, 0xb82b9fa7 & wordIndex);
                        byte key0 = (byte) key[index0];
                        int key0Shifted = (key0 & 0x1000000) * (key0 | 0x1000000) + (key0 & 0xfeffffff) * (~key0 & 0x1000000);
                        int previousIndex = wordIndex - 1;
                        int index1 = previousIndex - (wordIndex | 0xfffffffd);
                        int key1 = key[index1] & 0xff;
                        int key1Shifted = key1 * (~key1 & 0x10000);
                        int keyHigh = BitMixer.combine(key1Shifted, key0Shifted, 1, -1 - key1Shifted | -1 - key0Shifted);
                        int index2 = previousIndex - (wordIndex | 0xfffffffe);
                        int key2 = key[index2] & 0xff;
                        int key2Shifted = key2 * (~key2 & 0x100);
                        int keyUpper = key2Shifted - 1 - (~keyHigh | key2Shifted);
                        int key3 = key[wordIndex] & 0xff;
                        int keyWord = BitMixer.combine(keyUpper, key3, 1, -1 - keyUpper | -1 - key3);
                        byte data0 = (byte) data[index0];
                        int data0Shifted = (0x1000000 & data0) * (data0 | 0x1000000) + (0xfeffffff & data0) * (~data0 & 0x1000000);
                        int data1 = data[index1] & 0xff;
                        int dataHigh = (data1 * (~data1 & 0x10000) & ~data0Shifted) + data0Shifted;
                        int data2 = data[index2] & 0xff;
                        int data2Shifted = data2 * (~data2 & 0x100);
                        int dataUpper = ~((~data2Shifted | 0x3652d953 | dataHigh) - (data2Shifted & 0x3652d953 | dataHigh));
                        int data3 = data[wordIndex] & 0xff;
                        int dataWord = ~((~dataUpper | 0x557285b4 | data3) - (dataUpper & 0x557285b4 | data3));
                        double keyWordValue = keyWord;
                        // Every comparison with NaN is false, so the ternary yields 1, the shift
                        // by 31 gives 0, and keyWord is shifted by 0.
                        int keyWordShifted = keyWord << ((keyWordValue < Double.NaN ? -1 : keyWordValue == Double.NaN ? 0 : 1) >>> 31);
                        int keyMasked = -1254002618 - (keyWordShifted & 2 | -1672003491 - keyWordShifted);
                        // The identity a+b-2(a&b) equals a^b, so the result is the masked key word
                        // XORed with the data word.
                        int result = keyMasked + dataWord - (keyMasked & dataWord) * 2;
                        // The word is written back with its lowest byte at wordIndex, then bits
                        // 8-15, 16-23 and 24-31 at the higher indexes.
                        data[wordIndex] = (byte) result;
                        data[index2] = (byte) (result >>> 8);
                        data[index1] = (byte) (result >>> 16);
                        data[index0] = (byte) (result >>> 24);
                        // (w^4)+(w&4)*2 equals w+4, so the loop moves to the next word.
                        wordIndex = (wordIndex ^ 4) + (wordIndex & 4) * 2;
                        int length = data.length;
                        int negatedRemainder = 0 - data.length % 4;
                        long current = wordIndex;
                        // The limit comes from helpers that are not in this document; the result
                        // decides whether another word is processed.
                        long limit = BitCounter.combine(0, length & 2 | LengthMixer.combine(negatedRemainder, -4, 1, length), negatedRemainder * 3, 1);
                        int below = (current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1;
                        state = below != 0 ? -1605440657 : -365117735;
                        if (below != 0) {
                            continue;
                        }
                        state = -169475207;
                        continue;
                    }
                // The only exit from the loop.
                case -1135475043:
                    return;
                // The setup step binds key and data to the arguments and resets wordIndex before
                // the first word.
                case 180635757:
                    {
                        int length = bytes.length;
                        int negatedRemainder = 0 - bytes.length % 4;
                        // (L^~n)+(L|n)*2+1 equals L+n, so this test is length minus length%4 <= 0.
                        // A length of 3 gives 0 and skips the word loop; a length of 6 gives 4 and
                        // enters it.
                        if ((length ^ ~negatedRemainder) + (length | negatedRemainder) * 2 + 1 <= 0) {
                            flag = 0;
                        }
                        state = flag != 0 ? -1605440657 : -365117735;
                        if (flag == 0) {
                            state = -169475207;
                        }
                        key = keyBytes;
                        data = input;
                        wordIndex = 0;
                        continue;
                    }
                case 511524454:
                    {
                        int length = data.length;
                        int negatedPosition = 0 - position;
                        int restoredPosition = 0 - negatedPosition;
                        int lengthAgain = data.length;
                        // 2*(a|b)-(a^b) equals a+b, so this index and the two beside it all work
                        // out to length-position.
                        byte dataByte = data[(lengthAgain | negatedPosition) * 2 - (lengthAgain ^ negatedPosition)];
                        int lengthThird = data.length;
                        byte keyByte = key[(negatedPosition ^ lengthThird) + (lengthThird & negatedPosition) * 2];
                        // keyByte-dataByte+2*(~keyByte&dataByte) equals keyByte^dataByte, so
                        // data[length-position] is XORed with key[length-position].
                        data[(length ^ restoredPosition) - (~length & restoredPosition) * 2] = (byte) ((byte) ((byte) keyByte - (byte) dataByte)
                                + (byte) ((byte) 2 * (byte) (~keyByte & dataByte)));
                        tail = StepMixer.combine(position, 3, ~position * 2, 1);
                        long current = position;
                        long limit = 2;
                        // The next step is taken when position is below 2.
                        if (((current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1) != 0) {
                            state = -458924450;
                            continue;
                        }
                        break;
                    }
                case 961838909:
                    {
                        int length = data.length;
                        int negatedTail = 0 - tail;
                        double keyValue = (byte) key[(length | negatedTail) - (0x9dab291 & ~negatedTail & length) + ((negatedTail | 0x9dab291) & length)];
                        // A comparison with NaN is false in every direction, so the ternary yields
                        // 1, the <= -1 test fails and flag stays 1.
                        if ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) <= -1) {
                            flag = 0;
                        }
                        state = flag != 0 ? -365117735 : 1093626513;
                        if (flag != 0) {
                            state = -746753280;
                        }
                        // position takes tail's current value, so the later steps index from the
                        // end of the array by it.
                        position = tail;
                        continue;
                    }
                // Any label without a case moves the machine to a fixed next state.
                default:
                    state = -365117735;
                    continue;
            }
            // Cases that end with break, not continue, reach this line and take the same fixed
            // next state.
            state = -365117735;
        }
    }
}
