/*
 * Relays security-check results to the app as local broadcasts: suspicious-app reports and status
 * messages are packed into Intents and sent through the LocalBroadcastManager, which delivers only
 * to receivers registered inside the same app. The SecurityInfo and ProgressListener given to the
 * constructor are only stored and handed back by the getters. Every action name and extra key is
 * built at run time by passing byte arrays through transformBytes and decoding the result as
 * UTF-8. transformBytes is a state machine that rewrites its data array in place, first in 4-byte
 * words and then byte by byte for any leftover bytes.
 */
package com.zallador.talsec.security;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zallador.talsec_security.security.api.SuspiciousAppInfo;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class BroadcastSuspiciousAppReporter implements SecurityCallback {
    /**
     * Decoded once in the static initializer and interned, so equal strings interned elsewhere are
     * the same instance.
     */
    public static final String SECURITY_INFO_KEY;
    public static final String THREAT_STATUS_KEY;
    /**
     * Obtained from the constructor's context; every broadcast from this class goes through it.
     */
    public final LocalBroadcastManager broadcaster;
    /**
     * Returned unchanged by getSecurityInfo.
     */
    public final ConfigProvider.SecurityInfo reporter;
    /**
     * Returned unchanged by getThreatStatus.
     */
    public final SessionHandle.ProgressListener config;

    static {
        // transformBytes rewrites the first array in place and the string is decoded from that
        // array afterwards; the second array is a fresh temporary, so any changes made to it are
        // dropped.
        byte[] encoded = {};
        transformBytes(encoded, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        SECURITY_INFO_KEY = new String(encoded, charset).intern();
        byte[] encodedSecond = {};
        transformBytes(encodedSecond, new byte[]{});
        THREAT_STATUS_KEY = new String(encodedSecond, charset).intern();
    }

    public BroadcastSuspiciousAppReporter(Context context, ConfigProvider.SecurityInfo securityInfo,
            SessionHandle.ProgressListener progressListener) {
        broadcaster = LocalBroadcastManager.getInstance(context);
        reporter = securityInfo;
        config = progressListener;
    }

    @Override
    public SessionHandle.ProgressListener getThreatStatus() {
        return this.config;
    }

    @Override
    public ConfigProvider.SecurityInfo getSecurityInfo() {
        return this.reporter;
    }

    /**
     * Builds one Intent per call, decoding its action and both extra keys anew each time. The
     * message goes in as a String extra and the list as a parcelable ArrayList extra, which the
     * compiler accepts only because SuspiciousAppInfo is Parcelable.
     */
    public final void broadcastSuspiciousApps(String message, ArrayList<SuspiciousAppInfo> apps) {
        byte[] encodedAction = {};
        transformBytes(encodedAction, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        String action = new String(encodedAction, charset).intern();
        Intent intent = new Intent(action);
        byte[] encodedStatusKey = {};
        transformBytes(encodedStatusKey, new byte[]{});
        intent.putExtra(new String(encodedStatusKey, charset).intern(), message);
        byte[] encodedAppsKey = {};
        transformBytes(encodedAppsKey, new byte[]{});
        intent.putParcelableArrayListExtra(new String(encodedAppsKey, charset).intern(), apps);
        // LocalBroadcastManager queues the Intent for delivery and returns whether any receiver
        // matched; that result is ignored here.
        this.broadcaster.sendBroadcast(intent);
    }

    @Override
    public void onSuspiciousApps(String message, ArrayList<SuspiciousAppInfo> apps) {
        // Forwards the report unchanged, so callers of the callback and direct callers produce the
        // same broadcast.
        this.broadcastSuspiciousApps(message, apps);
    }

    @Override
    public void reportEvent(Integer status, String message) {
        if (status == null) {
            this.broadcastStatus(message);
            return;
        }
        // Unboxing is done only after the null check, so a null status cannot raise a
        // NullPointerException here.
        int intValue = status;
        if (intValue != 0) {
            if (intValue != 1) {
                byte[] encodedFirst = {};
                transformBytes(encodedFirst, new byte[]{});
                Charset charset = StandardCharsets.UTF_8;
                new String(encodedFirst, charset).intern();
                byte[] encodedSecond = {};
                transformBytes(encodedSecond, new byte[]{});
                new String(encodedSecond, charset).intern();
            } else {
                this.broadcastStatus(message);
            }
        }
    }

    /**
     * Like broadcastSuspiciousApps but carries only the message extra; the action and the key are
     * decoded on each call rather than taken from the static fields.
     */
    public final void broadcastStatus(String message) {
        byte[] encodedAction = {};
        transformBytes(encodedAction, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        String action = new String(encodedAction, charset).intern();
        Intent intent = new Intent(action);
        byte[] encodedStatusKey = {};
        transformBytes(encodedStatusKey, new byte[]{});
        intent.putExtra(new String(encodedStatusKey, charset).intern(), message);
        this.broadcaster.sendBroadcast(intent);
    }

    // Transforms the encoded bytes in place using the key bytes.
    public static void transformBytes(byte[] data, byte[] key) {
        // The first array is changed in place and the second array is read as key material.
        byte[] source = data;
        byte[] keyBytes = null;
        int state = -1003175592;
        int remainder = 0;
        int tail = 0;
        int offset = 0;
        byte[] target = null;
        // Each pass turns state into a case label through fixed bit arithmetic, runs one block and
        // sets the next state. The method returns only from the return case. An unmatched label
        // goes through default to the reset at the bottom of the loop.
        while (true) {
            int high = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int shifted = state >>> 8;
            int mixed = ~((~shifted | 0xbeb383ec | high) - (shifted & 0xbeb383ec | high));
            int adjusted = -1171264002 - (mixed & 2 | -130029571 - mixed);
            switch (0xbdd888e4 ^ ~adjusted + (adjusted | 1) * 2) {
                case -1922532006:
                    {
                        int length = target.length;
                        int negRemainder = 0 - remainder;
                        // Every comparison with NaN is false, so the ternary chain yields 1, the
                        // test 1 <= -1 fails, and state always becomes 935800592 here.
                        double value = (byte) keyBytes[TailIndex.apply(0, length & 2 | MaskedSum.apply(negRemainder, -4, 1, length),
                                negRemainder * 3, 1)];
                        state = ((value < Double.NaN ? -1 : value == Double.NaN ? 0 : 1) <= -1 ? 0 : 1) != 0 ? 935800592
                                : -1671996003;
                        // tail takes the leftover count and counts it down as single bytes are
                        // handled.
                        tail = remainder;
                        continue;
                    }
                // Entry block. It binds key and data to the working names, starts at offset 0, and
                // tests length - length % 4 > 0 (the subtraction is written bitwise) to see
                // whether any whole 4-byte word exists. For example, 3 bytes give 3 - 3 = 0, so
                // the word loop is skipped.
                case -1486048729:
                    {
                        int length = data.length;
                        int rest = 0 - (0 - data.length % 4);
                        int hasWords;
                        if ((length & ~rest) - (~length & rest) <= 0) {
                            hasWords = 0;
                        } else {
                            hasWords = 1;
                        }
                        state = hasWords != 0 ? -1515449616 : 935800592;
                        if (hasWords == 0) {
                            state = -10521562;
                        }
                        keyBytes = key;
                        target = source;
                        offset = 0;
                        continue;
                    }
                case -497756741:
                    {
                        // This block writes into keyBytes, so the caller's key array can change.
                        int length = target.length;
                        int negTail = 0 - tail;
                        int keyIndex = (length | negTail) * 2 - (length ^ negTail);
                        byte current = keyBytes[keyIndex];
                        int sameLength = target.length;
                        byte other = keyBytes[(negTail | sameLength) - (0x45569591 & ~negTail & sameLength)
                                + ((negTail | 0x45569591) & sameLength)];
                        keyBytes[keyIndex] = (byte) ((byte) ((byte) (other ^ ~current) + (byte) ((byte) 2 * (byte) (other | current)))
                                + (byte) 1);
                        break;
                    }
                case 256719606:
                    {
                        // With offset kept at a multiple of 4, ~offset & 3 is 3, so idx3 is offset
                        // + 3; idx2 and idx1 below reduce to offset + 2 and offset + 1.
                        int idx3 = offset - 1 - (offset | 0xfffffffc);
                        byte keyByte3 = (byte) keyBytes[idx3];
                        // For a sign-extended byte b this product form equals b << 24. The next
                        // two products give b << 16 and b << 8, so the four key bytes are packed
                        // into a little-endian int, and the data bytes are packed the same way
                        // below.
                        int keyHigh = (keyByte3 & 0x1000000) * (keyByte3 | 0x1000000)
                                + (keyByte3 & 0xfeffffff) * (~keyByte3 & 0x1000000);
                        int offsetPlusTwo = offset + 2;
                        int idx2 = offsetPlusTwo - (offset & 2);
                        int keyByte2 = keyBytes[idx2] & 0xff;
                        int keyMid = keyByte2 * (~keyByte2 & 0x10000);
                        int keyUpper = OrCombiner.apply(keyMid, keyHigh, 1, -1 - keyMid | -1 - keyHigh);
                        int idx1 = offsetPlusTwo + (-1 - offset | 0xfffffffe);
                        int keyByte1 = keyBytes[idx1] & 0xff;
                        int keyLow = keyByte1 * (~keyByte1 & 0x100);
                        int keyPartial = keyLow - 1 - (~keyUpper | keyLow);
                        int keyByte0 = keyBytes[offset] & 0xff;
                        int keyWord = ~((keyByte0 | (~keyPartial | 0xd2faa664)) - (keyPartial & 0xd2faa664 | keyByte0));
                        byte dataByte3 = (byte) target[idx3];
                        int dataHigh = (dataByte3 & 0x1000000) * (dataByte3 | 0x1000000)
                                + (0xfeffffff & dataByte3) * (~dataByte3 & 0x1000000);
                        int dataByte2 = target[idx2] & 0xff;
                        int dataByte1 = target[idx1] & 0xff;
                        int dataLow = dataByte1 * (~dataByte1 & 0x100);
                        int dataByte0 = target[offset] & 0xff;
                        int dataMid = dataByte2 * (~dataByte2 & 0x10000);
                        double value = keyWord;
                        // Because of the NaN comparison the shift amount is 1 >>> 31, which is
                        // zero, so shiftedKey equals keyWord.
                        int shiftedKey = keyWord << ((value < Double.NaN ? -1 : value == Double.NaN ? 0 : 1) >>> 31);
                        int dataUpper = -659933419 - (dataHigh & 2 | 1983400305 - dataHigh);
                        int dataPart = (dataUpper ^ ~dataMid) + (dataUpper | dataMid) * 2 + 1;
                        int dataPartial = (dataPart ^ dataByte0) + (dataPart & dataByte0) * 2;
                        int dataWord = (dataPartial | dataLow) - (0x8249843b & ~dataLow & dataPartial)
                                + ((dataLow | 0x8249843b) & dataPartial);
                        int word = XorCombiner.apply(shiftedKey | dataWord, 2, shiftedKey, dataWord);
                        // The combined word replaces the four data bytes in little-endian order.
                        target[offset] = (byte) word;
                        target[idx1] = (byte) (word >>> 8);
                        target[idx2] = (byte) (word >>> 16);
                        target[idx3] = (byte) (word >>> 24);
                        // This adds 4, written as xor plus twice the and.
                        offset = (offset ^ 4) + (offset & 4) * 2;
                        int length = target.length;
                        int negRest = 0 - target.length % 4;
                        long position = offset;
                        // limit equals length - length % 4, and more is 1 while offset < limit.
                        // For a 10-byte array, words are handled at offsets 0 and 4, and the loop
                        // stops at 8, leaving 2 bytes.
                        long limit = (length | negRest) * 2 - (length ^ negRest);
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
                        // remainder is 0 to 3, the bytes past the last whole word; the branch
                        // depends on whether it is below 1.
                        remainder = target.length % 4;
                        long current = remainder;
                        long one = 1;
                        int less = (current < one ? -1 : current == one ? 0 : 1) >>> 31 & 1;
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
                        int negTail = 0 - tail;
                        int tailPos = 0 - negTail;
                        int combined = tailPos | length;
                        int sameLength = target.length;
                        // Both index expressions reduce to length - tail.
                        byte dataByte = target[(tailPos ^ sameLength) - (~sameLength & tailPos) * 2];
                        int lengthCopy = target.length;
                        byte keyByte = keyBytes[(negTail | lengthCopy) * 2 - (lengthCopy ^ negTail)];
                        // ~k + 2*(k | 1) equals k ^ 1, so with the trailing ^ 1 the stored byte is
                        // keyByte ^ dataByte. For a 10-byte array with tail 2, byte 8 is XORed
                        // with key byte 8.
                        target[combined - tailPos * 2 + (length ^ tailPos ^ combined)] = (byte) ((byte) ~keyByte
                                + (byte) ((byte) 2 * (byte) (keyByte | 1)) ^ dataByte ^ 1);
                        // ~tail + 2*tail is tail - 1, so the next byte position moves one step
                        // toward the end of the array.
                        remainder = ~tail + tail * 2;
                        long current = tail;
                        long two = 2;
                        int less = (current < two ? -1 : current == two ? 0 : 1) >>> 31 & 1;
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
            // Reached after default or a break, this fixed state starts the next pass.
            state = 935800592;
        }
    }

    @Override
    public void onAlert(Integer status) {
    }
}
