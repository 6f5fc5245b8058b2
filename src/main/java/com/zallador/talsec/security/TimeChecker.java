/*
 * Checks whether the active network runs over a VPN transport and passes the outcome to the result
 * handling inherited from BaseCheck. initialize runs the check at once. performCheck wraps
 * hasTransport in a ResultSupplier, passes it to evaluate, and hands what comes back to
 * handleResult. hasTransport asks ConnectivityManager for the active network's capabilities,
 * records a decoded tag and message through putDetail when a VPN is found, and returns false when
 * the service, network or capabilities are missing or a call throws. Start and end logging are
 * both switched off.
 */
package com.zallador.talsec.security;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.nio.charset.StandardCharsets;

public class TimeChecker extends BaseCheck {

    public TimeChecker(ReportDispatcher reportDispatcher, SecurityCallback callback) {
        super(reportDispatcher, callback);
    }

    @Override
    public void initialize(Context context) {
        // Initialization and the check are the same step here, so each initialize call performs
        // one check.
        performCheck(context);
    }

    public void performCheck(Context context) {
        // The supplier is only built here; when hasTransport runs is up to evaluate. The first
        // CheckResult argument is the negation of hasTransport, so it is true when no VPN is
        // found, and the other two are always true.
        BaseSecurityCheck.ResultSupplier checkResult = () -> {
            boolean hasTransport = hasTransport(context);
            return new CheckResult(!hasTransport, true, true);
        };
        super.handleResult(evaluate(checkResult));
    }

    /**
     * Returns {@code true} if the active network uses
     * {@link android.net.NetworkCapabilities#TRANSPORT_VPN}, {@code false} otherwise.
     */
    public final boolean hasTransport(Context context) {
        boolean found;
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        // Without the service no network can be inspected, so the check reports no VPN.
        if (cm == null) return false;
        // Gets the active network.
        Network network = cm.getActiveNetwork();
        // No active network also counts as no VPN.
        if (network == null) return false;

        try {
            // Get all the information about this network.
            NetworkCapabilities nc = cm.getNetworkCapabilities(network);

            // A null capabilities object is treated the same as a network without the VPN
            // transport.
            if (nc != null && nc.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                found = true;
                // Tag and message are each decoded into a byte array, read as UTF-8 and interned,
                // then recorded together with putDetail.
                byte[] tagBytes = {};
                decodeBytes(tagBytes, new byte[]{});
                String tag = new String(tagBytes, StandardCharsets.UTF_8).intern();
                byte[] messageBytes = {};
                decodeBytes(messageBytes, new byte[]{});
                putDetail(tag, new String(messageBytes, StandardCharsets.UTF_8).intern());
            } else {
                found = false;
            }
        } catch (Exception e) {
            // Any exception in the try block, including one from putDetail after found was set to
            // true, leaves found false instead of propagating to performCheck.
            byte[] tagBytes = {};
            decodeBytes(tagBytes, new byte[]{});
            new String(tagBytes, StandardCharsets.UTF_8).intern();
            byte[] messageBytes = {};
            decodeBytes(messageBytes, new byte[]{});
            new String(messageBytes, StandardCharsets.UTF_8).intern();
            e.toString();
            found = false;
        }

        return found;
    }

    // Decodes the obfuscated bytes of data in place, using key.
    private static void decodeBytes(byte[] data, byte[] key) {
        // Rewrites data in place from key through a state machine. A setup case binds the arrays,
        // a word case XORs whole little-endian 4-byte words, and byte cases handle the length % 4
        // trailing bytes one at a time.
        byte[] input = data;
        byte[] keyBytes = null;
        int tail = 0;
        int pos = 0;
        int rem = 0;
        int state = 1516727821;
        byte[] buffer = null;
        while (true) {
            // The label comes only from state, so the constants assigned in each case pick the
            // next case.
            int mixed = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int shifted = state >>> 8;
            int combined = BitOps.sum(0x26cc2060 & ~mixed & shifted, shifted, mixed, (mixed | 0x26cc2060) & shifted);
            int scrambled = (combined ^ 0x264c5215) + (combined & 0x264c5215) * 2;
            int flag = 1;
            switch (~scrambled + (scrambled | 1) * 2 ^ 0x3962f1ef) {
                case -1896910703:
                    {
                        // Both key indexes equal length - tail, so this doubles the key byte there
                        // and stores it back into key, the caller's own array.
                        int length = buffer.length;
                        int negTail = 0 - tail;
                        int targetIndex = (length ^ negTail) + (length & negTail) * 2;
                        byte keyByte = keyBytes[targetIndex];
                        int lengthAgain = buffer.length;
                        int tailAgain = 0 - negTail;
                        int orred = tailAgain | lengthAgain;
                        byte otherByte = keyBytes[ArrayUtil.offset(tailAgain, 2, orred, lengthAgain ^ tailAgain ^ orred)];
                        keyBytes[targetIndex] = (byte) ((byte) ((byte) 2 * (byte) (otherByte | keyByte)) - (byte) (otherByte ^ keyByte));
                        state = -746753280;
                        continue;
                    }
                case -1725904394:
                    {
                        // rem = length % 4 counts the trailing bytes; a value below 1 means there
                        // are none.
                        rem = buffer.length % 4;
                        long current = rem;
                        long limit = 1;
                        if (((current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1) != 0) {
                            state = -458924450;
                            continue;
                        }
                        break;
                    }
                case -1399959314:
                    {
                        // pos stays a multiple of 4, so these indexes are pos + 3, pos + 2 and pos
                        // + 1, and the words are assembled little-endian from key and data.
                        int hiIndex = BitOps.sum(0xb82b9fa4 & pos, pos, 3, 0xb82b9fa7 & pos);
                        byte keyHi = (byte) keyBytes[hiIndex];
                        int keyHiShifted = (keyHi & 0x1000000) * (keyHi | 0x1000000) + (keyHi & 0xfeffffff) * (~keyHi & 0x1000000);
                        int prev = pos - 1;
                        int midHighIndex = prev - (pos | 0xfffffffd);
                        int keyMidHigh = keyBytes[midHighIndex] & 0xff;
                        int keyMidHighShifted = keyMidHigh * (~keyMidHigh & 0x10000);
                        int keyUpper = BitMixer.mix(keyMidHighShifted, keyHiShifted, 1, -1 - keyMidHighShifted | -1 - keyHiShifted);
                        int midLowIndex = prev - (pos | 0xfffffffe);
                        int keyMidLow = keyBytes[midLowIndex] & 0xff;
                        int keyMidLowShifted = keyMidLow * (~keyMidLow & 0x100);
                        int keyPartial = keyMidLowShifted - 1 - (~keyUpper | keyMidLowShifted);
                        int keyLow = keyBytes[pos] & 0xff;
                        int keyWord = BitMixer.mix(keyPartial, keyLow, 1, -1 - keyPartial | -1 - keyLow);
                        byte dataHi = (byte) buffer[hiIndex];
                        int dataHiShifted = (0x1000000 & dataHi) * (dataHi | 0x1000000) + (0xfeffffff & dataHi) * (~dataHi & 0x1000000);
                        int dataMidHigh = buffer[midHighIndex] & 0xff;
                        int dataUpper = (dataMidHigh * (~dataMidHigh & 0x10000) & ~dataHiShifted) + dataHiShifted;
                        int dataMidLow = buffer[midLowIndex] & 0xff;
                        int dataMidLowShifted = dataMidLow * (~dataMidLow & 0x100);
                        int dataPartial = ~((~dataMidLowShifted | 0x3652d953 | dataUpper) - (dataMidLowShifted & 0x3652d953 | dataUpper));
                        int dataLow = buffer[pos] & 0xff;
                        int dataWord = ~((~dataPartial | 0x557285b4 | dataLow) - (dataPartial & 0x557285b4 | dataLow));
                        double keyWordValue = keyWord;
                        // A comparison with NaN is always false, so the shift amount is 1 >>> 31,
                        // which is 0.
                        int keyShifted = keyWord << ((keyWordValue < Double.NaN ? -1 : keyWordValue == Double.NaN ? 0 : 1) >>> 31);
                        int keyAdjusted = -1254002618 - (keyShifted & 2 | -1672003491 - keyShifted);
                        // Equals keyAdjusted ^ dataWord, and the result is written back byte by
                        // byte.
                        int word = keyAdjusted + dataWord - (keyAdjusted & dataWord) * 2;
                        buffer[pos] = (byte) word;
                        buffer[midLowIndex] = (byte) (word >>> 8);
                        buffer[midHighIndex] = (byte) (word >>> 16);
                        buffer[hiIndex] = (byte) (word >>> 24);
                        // Advances pos by 4.
                        pos = (pos ^ 4) + (pos & 4) * 2;
                        int length = buffer.length;
                        int negRem = 0 - buffer.length % 4;
                        long current = pos;
                        // Evaluates to length - length % 4, e.g. 7 gives 4 and 8 gives 8.
                        long limit = BitMixerC.difference(0, length & 2 | BitMixerE.scaledDifference(negRem, -4, 1, length), negRem * 3, 1);
                        int less = (current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1;
                        state = less != 0 ? -1605440657 : -365117735;
                        if (less != 0) {
                            continue;
                        }
                        state = -169475207;
                        continue;
                    }
                // The only exit from the loop.
                case -1135475043:
                    return;
                case 180635757:
                    {
                        // The test is length - length % 4 <= 0, so data under 4 bytes never enters
                        // the word loop. buffer and keyBytes are bound here before any case
                        // indexes them.
                        int length = data.length;
                        int negRem = 0 - data.length % 4;
                        if ((length ^ ~negRem) + (length | negRem) * 2 + 1 <= 0) {
                            flag = 0;
                        }
                        state = flag != 0 ? -1605440657 : -365117735;
                        if (flag == 0) {
                            state = -169475207;
                        }
                        keyBytes = key;
                        buffer = input;
                        pos = 0;
                        continue;
                    }
                case 511524454:
                    {
                        int length = buffer.length;
                        int negTail = 0 - tail;
                        int tailAgain = 0 - negTail;
                        int lengthAgain = buffer.length;
                        // Both arrays are read at index length - tail, and the new byte equals k ^
                        // d.
                        byte dataByte = buffer[(lengthAgain | negTail) * 2 - (lengthAgain ^ negTail)];
                        int lengthThird = buffer.length;
                        byte keyByte = keyBytes[(negTail ^ lengthThird) + (lengthThird & negTail) * 2];
                        buffer[(length ^ tailAgain) - (~length & tailAgain) * 2] = (byte) ((byte) ((byte) keyByte - (byte) dataByte)
                                + (byte) ((byte) 2 * (byte) (~keyByte & dataByte)));
                        // Gives tail - 1; tail below 2 leads to state -458924450.
                        rem = BitCounter.scaledSum(tail, 3, ~tail * 2, 1);
                        long current = tail;
                        long limit = 2;
                        if (((current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1) != 0) {
                            state = -458924450;
                            continue;
                        }
                        break;
                    }
                case 961838909:
                    {
                        int length = buffer.length;
                        int negRem = 0 - rem;
                        // The index is length - rem. The NaN test never passes, so flag stays 1
                        // and state becomes -746753280.
                        double keyValue = (byte) keyBytes[(length | negRem) - (0x9dab291 & ~negRem & length) + ((negRem | 0x9dab291) & length)];
                        if ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) <= -1) {
                            flag = 0;
                        }
                        state = flag != 0 ? -365117735 : 1093626513;
                        if (flag != 0) {
                            state = -746753280;
                        }
                        tail = rem;
                        continue;
                    }
                default:
                    state = -365117735;
                    continue;
            }
            state = -365117735;
        }
    }

    /**
     * Both logging hooks return false, so this check requests no start or end log entries.
     */
    @Override
    public boolean shouldLogStart() {
        return false;
    }

    @Override
    public boolean shouldLogEnd() {
        return false;
    }
}
