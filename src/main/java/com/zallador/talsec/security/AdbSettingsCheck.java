/*
 * Reads one integer from Settings.Secure, under a name that decode rebuilds at run time, and
 * reports whether it equals 1. initialize calls runCheck, which wraps isAdbEnabled in the
 * inherited evaluate and passes the outcome to dispatch. When the setting is 1, isAdbEnabled also
 * records a decoded key/value pair through putDetail before returning true. decode is a
 * self-contained state machine that rewrites a byte array in place. It must run on each array
 * before that array is turned into a String.
 */
package com.zallador.talsec.security;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;

public class AdbSettingsCheck extends ReportOnlyCheck {

    public AdbSettingsCheck(ReportDispatcher reporter, SecurityCallback env) {
        super(reporter, env);
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public void initialize(Context context) {
        // Runs the check as soon as the check is initialized, so the result is dispatched during
        // initialization rather than on a later call.
        this.runCheck(context);
    }

    public void runCheck(Context context) {
        // The lambda runs inside evaluate, so the settings lookup happens only when evaluate
        // invokes it; its CheckResult is what gets dispatched.
        super.dispatch(this.evaluate(() -> {
            boolean adbEnabled = this.isAdbEnabled(context);
            // The first flag is the negation of the lookup, so it is false exactly when the
            // setting reads 1.
            return new CheckResult(!adbEnabled, true, true);
        }));
    }

    public final boolean isAdbEnabled(Context context) {
        ContentResolver cr = context.getContentResolver();
        byte[] settingBytes = {};
        // decode rewrites settingBytes in place, so it has to run before the String is built from
        // the same array.
        decode(settingBytes, new byte[]{});

                // A missing setting yields the default 0, and any value other than 1 (0, 2, -1)
                // counts as not enabled.
                if (Settings.Secure.getInt(cr, new String(settingBytes, StandardCharsets.UTF_8).intern(), 0) == 1) {
                    byte[] keyBytes = {};
                    decode(keyBytes, new byte[]{});
                    String key = new String(keyBytes, StandardCharsets.UTF_8).intern();
                    byte[] valueBytes = {};
                    decode(valueBytes, new byte[]{});
                    // The detail is recorded only on the enabled path, before returning true, so a
                    // false result leaves no detail behind.
                    this.putDetail(key,        
                new String(valueBytes, StandardCharsets.UTF_8).intern());
            return true;
        }
        return false;
    }

    // Decodes the obfuscated bytes in place using the given key bytes.
    public static void decode(byte[] data, byte[] key) {
        byte[] source = data;
        byte[] keyBytes = null;
        int tail = 0;
        int offset = 0;
        int remainder = 0;
        // The state value is the only control variable: each loop pass derives a switch key from
        // it, and each case sets the next state.
        int state = -894652659;
        byte[] buffer = null;
        while (true) {
            // By the identity (x&y)*(x|y) + (x&~y)*(~x&y) = x*y with y = 1<<24, this is state <<
            // 24.
            int high = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int shifted = state >>> 8;
            // a + b - (a&b) equals a | b, so merged is (state >>> 8) | (state << 24), i.e. state
            // rotated right by 8 bits.
            int merged = shifted + high - (shifted & high);
            // (a ^ c) + (a & c) * 2 equals a + c, so this adds the constant to the rotated state.
            int mixed = (merged ^ 0x56e7650f) + (merged & 0x56e7650f) * 2;
            int flag = 1;
            switch (mixed - 1434379843 + (~mixed & 0x557ee643) * 2) {
                // Adjusts one key byte at the index length minus tail, using another key byte
                // combined with it, then moves to a fixed next state.
                case -1970406716:
                    {
                        int length = buffer.length;
                        int negTail = 0 - tail;
                        int notNegTail = ~negTail;
                        int index = (length | negTail) - (0x23ed3929 & notNegTail & length) + ((negTail | 0x23ed3929) & length);
                        byte current = keyBytes[index];
                        int bufferLength = buffer.length;
                        byte other = keyBytes[(bufferLength ^ notNegTail) + (negTail | bufferLength) * 2 + 1];
                        int negCurrent = (byte) 0 - (byte) current;
                        keyBytes[index] = (byte) ((byte) ((byte) 2 * (byte) (other & ~negCurrent)) - (byte) (other ^ negCurrent));
                        state = -34715366;
                        continue;
                    }
                case -1882653318:
                    {
                        // For an offset that is a multiple of 4, offset | 0xfffffffc is -4, so top
                        // is offset + 3; the third index below works out to offset + 2 the same
                        // way.
                        int top = offset - 1 - (offset | 0xfffffffc);
                        byte keyTop = (byte) keyBytes[top];
                        int keyTopShifted = (keyTop & 0x1000000) * (keyTop | 0x1000000) + (keyTop & 0xfeffffff) * (~keyTop & 0x1000000);
                        int third = offset + 3 + (-1 - offset | 0xfffffffd);
                        int keyThird = keyBytes[third] & 0xff;
                        // keyThird is in 0..255, so bit 16 of its complement is set and the
                        // product is keyThird << 16; the 0x100 form below gives a shift by 8.
                        int keyThirdShifted = keyThird * (~keyThird & 0x10000);
                        int keyUpper = ~((keyTopShifted | (0x45bca602 | ~keyThirdShifted)) - (keyThirdShifted & 0x45bca602 | keyTopShifted));
                        int second = MaskedUnion.compute(0x29123d34 & offset, offset, 1, 0x29123d35 & offset);
                        int keySecond = keyBytes[second] & 0xff;
                        int keyPartial = (~keyUpper & keySecond * (~keySecond & 0x100)) + keyUpper;
                        // The four key bytes are combined into one little-endian word, with the
                        // byte at offset lowest and the one at top highest.
                        int keyWord = keyPartial - 1 - (~(keyBytes[offset] & 0xff) | keyPartial);
                        byte dataTop = (byte) buffer[top];
                        int dataTopShifted = (dataTop & 0x1000000) * (dataTop | 0x1000000) + (0xfeffffff & dataTop) * (~dataTop & 0x1000000);
                        int dataThird = buffer[third] & 0xff;
                        int dataThirdShifted = dataThird * (~dataThird & 0x10000);
                        int dataUpper = ~((dataTopShifted | (~dataThirdShifted | 0xe56f6087)) - (dataThirdShifted & 0xe56f6087 | dataTopShifted));
                        int dataSecond = buffer[second] & 0xff;
                        int dataSecondShifted = dataSecond * (~dataSecond & 0x100);
                        int dataFirst = buffer[offset] & 0xff;
                        int dataWord = (dataSecondShifted + dataUpper - (dataSecondShifted & dataUpper) & ~dataFirst) + dataFirst;
                        double keyValue = keyWord;
                        // Every comparison with NaN is false, so the ternary yields 1, 1 >>> 31 is
                        // 0, and the shift count is zero.
                        int keyShifted = keyWord << ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) >>> 31);
                        // a + b - 2*(a&b) equals a ^ b, so the key word and the data word are
                        // XORed.
                        int xored = keyShifted + dataWord - (keyShifted & dataWord) * 2;
                        int result = 659933421 - (xored & 2 | -1983400303 - xored);
                        // The mixed word is written back little-endian into the same four
                        // positions it was read from.
                        buffer[offset] = (byte) result;
                        buffer[second] = (byte) (result >>> 8);
                        buffer[third] = (byte) (result >>> 16);
                        buffer[top] = (byte) (result >>> 24);
                        // Equal to offset + 4. Example: offset 8 gives (8^4) + (8&4)*2 = 12.
                        offset = (offset ^ 4) + (offset & 4) * 2;
                        int length = buffer.length;
                        int negRemainder = 0 - buffer.length % 4;
                        long value = offset;
                        // This is length minus length % 4. Example: 10 bytes give a limit of 8, so
                        // whole-word processing stops before the last two bytes.
                        long limit = (length ^ negRemainder) + (length & negRemainder) * 2;
                        int below = (value < limit ? -1 : value == limit ? 0 : 1) >>> 31 & 1;
                        if (below != 0) {
                            state = 196573321;
                        } else {
                            state = 145880015;
                        }
                        if (below != 0) {
                            state = -826922365;
                        }
                        continue;
                    }
                case -625567707:
                    return;
                case 172635213:
                    {
                        int length = buffer.length;
                        int negRemainder = 0 - remainder;
                        // The key value is compared with NaN, so the result is 1 and flag is never
                        // cleared here.
                        double keyValue = (byte) keyBytes[(length ^ negRemainder) + (length & negRemainder) * 2];
                        if ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) <= -1) {
                            flag = 0;
                        }
                        if (flag != 0) {
                            state = -34715366;
                        } else {
                            state = 196573321;
                        }
                        tail = remainder;
                        continue;
                    }
                case 614184219:
                    {
                        // Handles a trailing byte at index length - tail, the part that does not
                        // fill a whole 4-byte word.
                        int length = buffer.length;
                        int negTail = 0 - tail;
                        int masked = MaskedProduct.compute(negTail, -4, 1, length);
                        int bufferLength = buffer.length;
                        byte current = buffer[(bufferLength ^ negTail) + (bufferLength & negTail) * 2];
                        int otherLength = buffer.length;
                        int posTail = 0 - negTail;
                        byte keyByte = keyBytes[(~posTail & otherLength) * 2 - (otherLength ^ posTail)];
                        // (k + c) - 2*(k & c) equals k ^ c, so the trailing byte becomes the key
                        // byte at the same index XOR the data byte.
                        buffer[BoundSum.compute(0, length & 2 | masked, negTail * 3, 1)] = (byte) ((byte) ((byte) keyByte + (byte) current)
                                - (byte) ((byte) 2 * (byte) (keyByte & current)));
                        // The two constants are bit complements of each other, so (a|t) + (~a|t)
                        // is t - 1 and the tail count goes down by one per pass.
                        remainder = (0xebda5001 | tail) + (0x1425affe | tail);
                        long value = tail;
                        long limit = 2;
                        int below = (value < limit ? -1 : value == limit ? 0 : 1) >>> 31 & 1;
                        state = below != 0 ? 196573321 : 1298988808;
                        if (below != 0) {
                            break;
                        }
                        continue;
                    }
                case 835516413:
                    {
                        // Setup pass. When length - length % 4 is zero or less (under 4 bytes),
                        // flag clears and word processing is skipped.
                        int length = data.length;
                        int remainderValue = 0 - (0 - data.length % 4);
                        if ((length ^ remainderValue) - (~length & remainderValue) * 2 <= 0) {
                            flag = 0;
                        }
                        state = flag != 0 ? 196573321 : 145880015;
                        if (flag != 0) {
                            state = -826922365;
                        }
                        // The working key, buffer and offset are first assigned here, so this case
                        // must run before any case that reads them.
                        keyBytes = key;
                        buffer = source;
                        offset = 0;
                        continue;
                    }
                case 1888416065:
                    {
                        // Example: 10 bytes leave remainder 2. Zero leaves the switch, so no
                        // trailing bytes are processed.
                        remainder = buffer.length % 4;
                        long value = remainder;
                        long limit = 1;
                        int below = (value < limit ? -1 : value == limit ? 0 : 1) >>> 31 & 1;
                        state = below != 0 ? 196573321 : 1298988808;
                        if (below != 0) {
                            break;
                        }
                        continue;
                    }
                default:
                    state = 196573321;
                    continue;
            }
            // Reached only when a case breaks out of the switch, and sets the state for the
            // following pass.
            state = -518432968;
        }
    }

    @Override
    public boolean isCompromised() {
        return false;
    }
}
