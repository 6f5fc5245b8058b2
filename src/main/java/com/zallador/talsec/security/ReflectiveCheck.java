/*
 * Runs one check that looks up a public static method by reflection, calls it with the Context and
 * a null config, and records a label/value detail when the call returns. The class name, method
 * name, label and value all come from byte arrays that unscramble rewrites in place before they
 * are read as UTF-8. The outcome goes back to the superclass through evaluate and apply, whose
 * behaviour is defined in AbstractReporter. Any Throwable during lookup or invocation counts as
 * failure.
 */
package com.zallador.talsec.security;

import android.content.Context;

import com.zallador.talsec_security.security.api.TalsecConfig;

import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class ReflectiveCheck extends AbstractReporter {


    /**
     * The dispatcher and callback go to the superclass unchanged; this class keeps no state of its
     * own.
     */
    public ReflectiveCheck(ReportDispatcher dispatcher, SecurityCallback callback) {
        super(dispatcher, callback);
    }

    @Override
    public void initialize(Context context) {
        // Each call to initialize repeats the full reflective lookup and invocation; nothing
        // caches a previous result.
        runCheck(context);
    }

    public void runCheck(Context context) {
        // The first CheckResult argument is the negation of invokeExternal, so it is true exactly
        // when the reflective call threw; the other two arguments are true in every case.
        super.apply(this.evaluate(() -> new CheckResult(!this.invokeExternal(context), true, true)));
    }

    @Override
    public boolean isSecure() {
        // This value is a constant and does not depend on the check's outcome.
        return false;
    }

    /**
     * Returns true only if every step completes; any exception or error stops the sequence, and no
     * detail is stored.
     */
    public final boolean invokeExternal(Context context) {
        try {
            byte[] classNameBytes = {};
            unscramble(classNameBytes, new byte[]{});
            Charset charset = StandardCharsets.UTF_8;
            // Class.forName with a single argument loads through the caller's class loader and
            // runs the class's static initialisers.
            Class<?> clazz = Class.forName(new String(classNameBytes, charset).intern());
            byte[] methodNameBytes = {};
            unscramble(methodNameBytes, new byte[]{});
            // getMethod finds only public methods, including inherited ones, whose parameter types
            // are exactly (Context, TalsecConfig).
            Method method = clazz.getMethod(new String(methodNameBytes, charset).intern(), Context.class, TalsecConfig.class);
            // The null receiver means the method must be static, otherwise invoke throws; the
            // config argument is null.
            method.invoke(null, context, null);
            byte[] labelBytes = {};
            unscramble(labelBytes, new byte[]{});
            String label = new String(labelBytes, charset).intern();
            byte[] valueBytes = {};
            unscramble(valueBytes, new byte[]{});
            // Reached only after invoke returned, so a detail is recorded only for a successful
            // call.
            putDetail(label, new String(valueBytes, charset).intern());
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    // Restores the given bytes in place using the key bytes.
    private static void unscramble(byte[] data, byte[] key) {
        // keyBuf is later set to the caller's key array, not a copy, so the key-update step
        // changes the caller's array.
        byte[] dataRef = data;
        byte[] keyBuf = null;
        int tail = 0;
        int offset = 0;
        int remainder = 0;
        // Every loop pass derives the switch selector from state alone, so each state value always
        // leads to the same case; unknown selectors fall to default.
        int state = -894652659;
        byte[] dataBuf = null;
        while (true) {
            int high = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int shifted = state >>> 8;
            int mixed = shifted + high - (shifted & high);
            int folded = (mixed ^ 0x56e7650f) + (mixed & 0x56e7650f) * 2;
            // flag starts at 1 on every pass and is cleared only by the branch tests below.
            int flag = 1;
            switch (folded - 1434379843 + (~folded & 0x557ee643) * 2) {
                case -1970406716:
                    {
                        int length = dataBuf.length;
                        int negTail = 0 - tail;
                        int notNegTail = ~negTail;
                        // keyBuf[index] becomes other + current, since 2(a & ~b) − (a ^ b) equals
                        // a − b and negated is −current.
                        int index = (length | negTail) - (0x23ed3929 & notNegTail & length) + ((negTail | 0x23ed3929) & length);
                        byte current = keyBuf[index];
                        int sameLength = dataBuf.length;
                        byte other = keyBuf[(sameLength ^ notNegTail) + (negTail | sameLength) * 2 + 1];
                        int negated = (byte) 0 - (byte) current;
                        keyBuf[index] = (byte) ((byte) ((byte) 2 * (byte) (other & ~negated)) - (byte) (other ^ negated));
                        state = -34715366;
                        continue;
                    }
                case -1882653318:
                    {
                        // For an offset divisible by 4 this is offset + 3; offset 4 gives 4 − 1 −
                        // (−4) = 7.
                        int idx3 = offset - 1 - (offset | 0xfffffffc);
                        byte keyTop = (byte) keyBuf[idx3];
                        int keyTopMix = (keyTop & 0x1000000) * (keyTop | 0x1000000) + (keyTop & 0xfeffffff) * (~keyTop & 0x1000000);
                        // For an offset divisible by 4 this is offset + 2; offset 0 gives 0 + 3 −
                        // 1 = 2.
                        int idx2 = offset + 3 + (-1 - offset | 0xfffffffd);
                        int keyByte2 = keyBuf[idx2] & 0xff;
                        int keyMid2 = keyByte2 * (~keyByte2 & 0x10000);
                        int keyHigh = ~((keyTopMix | (0x45bca602 | ~keyMid2)) - (keyMid2 & 0x45bca602 | keyTopMix));
                        int idx1 = IndexMath.index(0x29123d34 & offset, offset, 1, 0x29123d35 & offset);
                        int keyByte1 = keyBuf[idx1] & 0xff;
                        int keyMid = (~keyHigh & keyByte1 * (~keyByte1 & 0x100)) + keyHigh;
                        int keyWord = keyMid - 1 - (~(keyBuf[offset] & 0xff) | keyMid);
                        // The four data bytes are joined into one little-endian word the same way
                        // as the key bytes above; the top byte's sign extension is cancelled by
                        // the multiply.
                        byte dataTop = (byte) dataBuf[idx3];
                        int dataTopMix = (dataTop & 0x1000000) * (dataTop | 0x1000000) + (0xfeffffff & dataTop) * (~dataTop & 0x1000000);
                        int dataByte2 = dataBuf[idx2] & 0xff;
                        int dataMid2 = dataByte2 * (~dataByte2 & 0x10000);
                        int dataHigh = ~((dataTopMix | (~dataMid2 | 0xe56f6087)) - (dataMid2 & 0xe56f6087 | dataTopMix));
                        int dataByte1 = dataBuf[idx1] & 0xff;
                        int dataMid1 = dataByte1 * (~dataByte1 & 0x100);
                        int dataByte0 = dataBuf[offset] & 0xff;
                        int dataWord = (dataMid1 + dataHigh - (dataMid1 & dataHigh) & ~dataByte0) + dataByte0;
                        double probe = keyWord;
                        // Every comparison with NaN is false, so the ternary yields 1 and 1 >>> 31
                        // is 0; the shift is by zero and keyShifted equals keyWord.
                        int keyShifted = keyWord << ((probe < Double.NaN ? -1 : probe == Double.NaN ? 0 : 1) >>> 31);
                        // a + b − 2(a & b) equals a ^ b, so this is keyShifted XOR dataWord.
                        int mixedWord = keyShifted + dataWord - (keyShifted & dataWord) * 2;
                        int result = 659933421 - (mixedWord & 2 | -1983400303 - mixedWord);
                        // The result is written back little-endian, lowest byte at offset,
                        // overwriting the four source bytes.
                        dataBuf[offset] = (byte) result;
                        dataBuf[idx1] = (byte) (result >>> 8);
                        dataBuf[idx2] = (byte) (result >>> 16);
                        dataBuf[idx3] = (byte) (result >>> 24);
                        // (a ^ b) + 2(a & b) is a + b, so offset advances by 4.
                        offset = (offset ^ 4) + (offset & 4) * 2;
                        int length = dataBuf.length;
                        int negPad = 0 - dataBuf.length % 4;
                        long pos = offset;
                        // limit is length minus length % 4; a 10-byte array gives 8, so words are
                        // processed at offsets 0 and 4 and two bytes are left for the tail steps.
                        long limit = (length ^ negPad) + (length & negPad) * 2;
                        int more = (pos < limit ? -1 : pos == limit ? 0 : 1) >>> 31 & 1;
                        if (more != 0) {
                            state = 196573321;
                        } else {
                            state = 145880015;
                        }
                        if (more != 0) {
                            state = -826922365;
                        }
                        continue;
                    }
                case -625567707:
                    return;
                case 172635213:
                    {
                        int length = dataBuf.length;
                        int negTail = 0 - remainder;
                        double probe = (byte) keyBuf[(length ^ negTail) + (length & negTail) * 2];
                        // The NaN comparison makes this test false, so flag stays 1 here.
                        if ((probe < Double.NaN ? -1 : probe == Double.NaN ? 0 : 1) <= -1) {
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
                        int length = dataBuf.length;
                        int negTail = 0 - tail;
                        int blended = BitOps.blend(negTail, -4, 1, length);
                        int sameLength = dataBuf.length;
                        // The index works out to length − tail; with length 10 and tail 2 this
                        // reads byte 8.
                        byte dataByte = dataBuf[(sameLength ^ negTail) + (sameLength & negTail) * 2];
                        int lengthCopy = dataBuf.length;
                        int tailPos = 0 - negTail;
                        byte keyByte = keyBuf[(~tailPos & lengthCopy) * 2 - (lengthCopy ^ tailPos)];
                        // The stored value equals keyByte XOR dataByte, because a + b − 2(a & b)
                        // is a ^ b.
                        dataBuf[BitMixerC.difference(0, length & 2 | blended, negTail * 3, 1)] = (byte) ((byte) ((byte) keyByte + (byte) dataByte)
                                - (byte) ((byte) 2 * (byte) (keyByte & dataByte)));
                        // The two constants sum to −1, so this sets remainder to tail − 1; tail 2
                        // gives 1.
                        remainder = (0xebda5001 | tail) + (0x1425affe | tail);
                        long pos = tail;
                        long limit = 2;
                        int below = (pos < limit ? -1 : pos == limit ? 0 : 1) >>> 31 & 1;
                        state = below != 0 ? 196573321 : 1298988808;
                        if (below != 0) {
                            break;
                        }
                        continue;
                    }
                case 835516413:
                    {
                        int length = data.length;
                        int padding = 0 - (0 - data.length % 4);
                        // This is length − length % 4 ≤ 0, true for arrays shorter than four
                        // bytes; length 3 gives 0, so flag clears and the word loop is skipped.
                        if ((length ^ padding) - (~length & padding) * 2 <= 0) {
                            flag = 0;
                        }
                        state = flag != 0 ? 196573321 : 145880015;
                        if (flag != 0) {
                            state = -826922365;
                        }
                        // The buffers and offset are set after the next state is chosen; they take
                        // effect from the following pass.
                        keyBuf = key;
                        dataBuf = dataRef;
                        offset = 0;
                        continue;
                    }
                case 1888416065:
                    {
                        // remainder counts the bytes after the last whole word; 0 means there is
                        // nothing left after the word loop.
                        remainder = dataBuf.length % 4;
                        long pos = remainder;
                        long limit = 1;
                        int below = (pos < limit ? -1 : pos == limit ? 0 : 1) >>> 31 & 1;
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
            state = -518432968;
        }
    }

    @Override
    public boolean isOptional() {
        return false;
    }
}
