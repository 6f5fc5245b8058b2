/*
 * Reports whether developer options are switched on by reading one integer from Settings.Secure,
 * whose key name is built at run time by decode. initialize runs the check at once, and runCheck
 * hands the lookup to the inherited evaluate and process steps as a supplier. When the setting
 * reads 1, a name and value detail is recorded before true is returned. decode is a state loop
 * that rewrites its data array in place, in whole four-byte words and then in trailing bytes.
 * isCompromised and isEnabled both return false outright.
 */
package com.zallador.talsec.security;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class DeveloperOptionsCheck extends ThreatCheck {
    public DeveloperOptionsCheck(ReportDispatcher reportDispatcher, SecurityCallback environment) {
        super(reportDispatcher, environment);
    }

    @Override
    public void initialize(Context context) {
        // Runs the check during initialization, so a result is produced as soon as the check is
        // set up.
        runCheck(context);
    }

    public void runCheck(Context context) {
        // The lookup runs inside the supplier, so it happens only when evaluate calls it; the
        // result's first flag is the negation, true when developer options are off.
        super.process(evaluate((BaseSecurityCheck.ResultSupplier) () -> {
            boolean enabled = isDeveloperOptionsEnabled(context);
            return new CheckResult(!enabled, true, true);
        }));
    }

    /**
     * Settings.Secure.getInt is given a default of 0, so an absent setting counts as off, and only
     * the exact value 1 counts as on.
     */
    public final boolean isDeveloperOptionsEnabled(Context context) {
        ContentResolver contentResolver = context.getContentResolver();
        byte[] settingBytes = {};
        // Each name is decoded in place before it is turned into a String, so decode must run
        // before the new String call that reads the same array.
        decode(settingBytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        if (Settings.Secure.getInt(contentResolver, new String(settingBytes, charset).intern(), 0) == 1) {
            byte[] firstBytes = {};
            decode(firstBytes, new byte[]{});
            String first = new String(firstBytes, charset).intern();
            byte[] secondBytes = {};
            decode(secondBytes, new byte[]{});
            // The detail is recorded only on the enabled path, with the key and value both built
            // by decode.
            putDetail(first, new String(secondBytes, charset).intern());
            return true;
        }
        return false;
    }

    // Transforms data in place using key; both arrays are modified.
    public static void decode(byte[] data, byte[] key) {
        // source and the state variables keep their values across loop passes; each case reads or
        // updates them and then chooses the next case by setting state.
        byte[] source = data;
        byte[] keyBytes = null;
        int index = 0;
        int position = 0;
        int tail = 0;
        int state = 1180709023;
        byte[] target = null;
        while (true) {
            // Each pass mixes the current state into a single selector, and the switch below
            // dispatches on it. Any selector with no matching case falls to the reset at the
            // bottom of the loop.
            int high = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int shifted = state >>> 8;
            int flag = 1;
            int merged = SumMixer.mix(shifted, high, 1, -1 - shifted | -1 - high);
            int folded = (merged ^ 0xf3f8baed) + (merged & 0xf3f8baed) * 2;
            switch (folded - 814310662 - (folded & 0xcf769afa) * 2) {
                case -2000520841:
                    {
                        int length = target.length;
                        int posIndex = 0 - (0 - index);
                        double value = (byte) keyBytes[(length & ~posIndex) * 2 - (length ^ posIndex)];
                        // Any comparison with NaN is false, so this ternary yields 1 and the test
                        // never clears flag on this line.
                        if ((value < Double.NaN ? -1 : value == Double.NaN ? 0 : 1) <= -1) {
                            flag = 0;
                        }
                        state = flag != 0 ? 1565752577 : 1621215041;
                        if (flag == 0) {
                            state = -1164716566;
                        }
                        tail = index;
                        continue;
                    }
                case -870579640:
                    {
                        // For a position that is a multiple of 4, this gives position + 3, and
                        // byte2 below gives position + 2. With position 8, byte3 is 11 and byte2
                        // is 10.
                        int byte3 = position - 1 - (position | 0xfffffffc);
                        byte keyHigh = (byte) keyBytes[byte3];
                        int keyTop = (keyHigh & 0x1000000) * (keyHigh | 0x1000000) + (keyHigh & 0xfeffffff) * (~keyHigh & 0x1000000);
                        int byte2 = position + 3 + (-1 - position | 0xfffffffd);
                        int keyThird = keyBytes[byte2] & 0xff;
                        int keyThirdShifted = keyThird * (~keyThird & 0x10000);
                        int keyUpper = ~((0xb46b5cf6 | ~keyThirdShifted | keyTop) - (keyThirdShifted & 0xb46b5cf6 | keyTop));
                        int byte1 = IndexMixer.mix(0xf821c5cc & position, position, 1, 0xf821c5cd & position);
                        int keySecond = keyBytes[byte1] & 0xff;
                        int keySecondShifted = keySecond * (~keySecond & 0x100);
                        int keyFirst = keyBytes[position] & 0xff;
                        // Uses bitwise ORs to merge the four key bytes into one int, with the byte
                        // at position at the bottom.
                        int keyWord = (keySecondShifted + keyUpper - (keySecondShifted & keyUpper) & ~keyFirst) + keyFirst;
                        byte dataHigh = (byte) target[byte3];
                        int dataTop = (dataHigh & 0x1000000) * (dataHigh | 0x1000000) + (0xfeffffff & dataHigh) * (~dataHigh & 0x1000000);
                        int dataThird = target[byte2] & 0xff;
                        int dataThirdShifted = dataThird * (~dataThird & 0x10000);
                        int dataUpper = ~((dataTop | (~dataThirdShifted | 0xaf2f3113)) - (dataThirdShifted & 0xaf2f3113 | dataTop));
                        int dataSecond = target[byte1] & 0xff;
                        int dataSecondShifted = dataSecond * (~dataSecond & 0x100);
                        int dataLower = SumMixer.mix(dataSecondShifted, dataUpper, 1, -1 - dataSecondShifted | -1 - dataUpper);
                        int dataWord = dataLower - 1 - (~(target[position] & 0xff) | dataLower);
                        double keyValue = keyWord;
                        // Here the NaN comparison also gives 1, and 1 >>> 31 is 0, so keyWord is
                        // shifted by nothing.
                        int shiftedKey = keyWord << ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) >>> 31);
                        // The pattern (a ^ b) + (a & b) * 2 equals a + b, so this adds the
                        // constant to the key word. The next line's a + b - 2 * (a & b) is a ^ b,
                        // so result is the offset key XORed with the data word.
                        int offsetKey = (shiftedKey ^ 0xe715d017) + (shiftedKey & 0xe715d017) * 2;
                        int result = offsetKey + dataWord - (offsetKey & dataWord) * 2;
                        // The result goes back into the same four slots, lowest byte first, so the
                        // caller's data array holds the output.
                        target[position] = (byte) result;
                        target[byte1] = (byte) (result >>> 8);
                        target[byte2] = (byte) (result >>> 16);
                        target[byte3] = (byte) (result >>> 24);
                        // The xor-plus-twice-and pattern is plain addition, so position moves on
                        // by 4 to the next word.
                        position = (position ^ 4) + (position & 4) * 2;
                        int length = target.length;
                        int aligned = LengthMixer.mix(target.length, 4, 0, 0);
                        long current = position;
                        long limit = (length & ~aligned) * 2 - (length ^ aligned);
                        // The loop keeps taking the word path while position is still below limit.
                        if (((current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1) != 0) {
                            state = 1910359311;
                            continue;
                        }
                        break;
                    }
                case -97532338:
                    {
                        // index holds the count of trailing bytes beyond the last whole word, for
                        // example 2 when the length is 10.
                        index = target.length % 4;
                        long current = index;
                        long limit = 1;
                        int below = (current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1;
                        state = below != 0 ? 986083301 : 1621215041;
                        if (below != 0) {
                            continue;
                        }
                        state = -1138188205;
                        continue;
                    }
                case 298177592:
                    {
                        int length = target.length;
                        int negTail = 0 - tail;
                        int keyPosition = OffsetMixer.mix(0, length & 2 | MaskMixer.mix(negTail, -4, 1, length), negTail * 3, 1);
                        byte current = keyBytes[keyPosition];
                        int otherLength = target.length;
                        int posTail = 0 - negTail;
                        int combined = posTail | otherLength;
                        byte next = keyBytes[PairMixer.mix(posTail, 2, combined, otherLength ^ posTail ^ combined)];
                        // The xor-plus-twice-and form is byte addition, so this key byte becomes
                        // the sum of the two key bytes read here, truncated to a byte.
                        keyBytes[keyPosition] = (byte) ((byte) (next ^ current) + (byte) ((byte) 2 * (byte) (next & current)));
                        state = 1565752577;
                        continue;
                    }
                case 373627814:
                    // This is the only exit from decode.
                    return;
                case 975213712:
                    {
                        int length = target.length;
                        int negTail = 0 - tail;
                        int otherLength = target.length;
                        int notNegTail = ~negTail;
                        byte dataByte = target[(otherLength | negTail) - (0xd8e528c6 & notNegTail & otherLength) + ((0xd8e528c6 | negTail) & otherLength)];
                        int keyLength = target.length;
                        byte keyByte = keyBytes[(keyLength ^ notNegTail) + (keyLength | negTail) * 2 + 1];
                        // The written slot is target.length - tail. The value written, a - b + 2 *
                        // (~a & b), equals keyByte ^ dataByte.
                        target[(length | negTail) * 2 - (length ^ negTail)] = (byte) ((byte) ((byte) keyByte - (byte) dataByte)
                                + (byte) ((byte) 2 * (byte) (~keyByte & dataByte)));
                        // This equals tail - 1, so each pass through here moves one byte closer to
                        // the end of the trailing group.
                        index = ~tail + tail * 2;
                        long current = tail;
                        long limit = 2;
                        int below = (current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1;
                        state = below != 0 ? 986083301 : 1621215041;
                        if (below != 0) {
                            continue;
                        }
                        state = -1138188205;
                        continue;
                    }
                case 1548321255:
                    {
                        int length = data.length;
                        int remainder = 0 - (0 - data.length % 4);
                        // This computes length minus length % 4, the number of bytes in whole
                        // words. For a 7-byte array it gives 4; for a 3-byte array it gives 0, so
                        // flag is cleared.
                        if ((length & ~remainder) - (~length & remainder) <= 0) {
                            flag = 0;
                        }
                        if (flag != 0) {
                            state = 1910359311;
                        } else {
                            state = 1621215041;
                        }
                        // Both arrays are bound here, so every case that reads keyBytes or target
                        // must run after this one.
                        keyBytes = key;
                        target = source;
                        position = 0;
                        continue;
                    }
                default:
                    break;
            }
            state = 1621215041;
        }
    }

    @Override
    public boolean isCompromised() {
        // Always reports not compromised, whatever the lookup found.
        return false;
    }

    @Override
    public boolean isEnabled() {
        // Always reports disabled.
        return false;
    }
}
