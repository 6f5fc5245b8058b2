package com.zallador.talsec.security;

import java.nio.charset.StandardCharsets;

/**
 * The basic definition of a security check.
 */
public abstract class BaseSecurityCheck implements Checker {
    // Obfuscated key string
    public static final String stringKey;

    // Static block decoding the obfuscated string
    static {
        byte[] encoded = {};
        decodeCheckKey(encoded, new byte[]{});
        stringKey = new String(encoded, StandardCharsets.UTF_8).intern();
    }

    public final FlagRegistry flags;
    public final DeviceEnvironment storage;

    public BaseSecurityCheck(FlagRegistry flags, DeviceEnvironment sStorage) {
        this.flags = flags;
        this.storage = sStorage;
    }

    public void setEnabled(boolean enabled) {
        this.storage.getState().getClass();
        this.flags.set(DataStore.BitPosition.CHECK_ENABLED, enabled);
        if (!enabled) {
            this.storage.getState().getClass();
            byte[] messageBytes = {};
            decodeCheckKey(messageBytes, new byte[]{});
            this.storage.report(1, new String(messageBytes, StandardCharsets.UTF_8).intern());
        }
    }

    public final void setFlag(boolean flag) {
        this.flags.set(DataStore.BitPosition.CHECK_ENABLED, flag);
    }

    /**
     * Decodes {@code data} in place using {@code key}; the control flow is deliberately scrambled.
     */
    public static void decodeCheckKey(byte[] data, byte[] key) {
        byte[] source = data;
        byte[] keyBytes = null;
        int state = -1003175592;
        int remainder = 0;
        int tailIndex = 0;
        int wordIndex = 0;
        byte[] target = null;
        while (true) {
            int high = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int shifted = state >>> 8;
            int mixed = ~((~shifted | 0xbeb383ec | high) - (shifted & 0xbeb383ec | high));
            int sum = -1171264002 - (mixed & 2 | -130029571 - mixed);
            switch (0xbdd888e4 ^ ~sum + (sum | 1) * 2) {
                case -1922532006:
                    {
                        int length = target.length;
                        int negRemainder = 0 - remainder;
                        double keyValue = (byte) keyBytes[AlignedLength.compute(0, length & 2 | RemainderMask.compute(negRemainder, -4, 1, length), negRemainder * 3, 1)];
                        state = ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) <= -1 ? 0 : 1) != 0 ? 935800592
                                : -1671996003;
                        tailIndex = remainder;
                        continue;
                    }
                case -1486048729:
                    {
                        int length = data.length;
                        int lengthRemainder = 0 - (0 - data.length % 4);
                        int flag;
                        if ((length & ~lengthRemainder) - (~length & lengthRemainder) <= 0) {
                            flag = 0;
                        } else {
                            flag = 1;
                        }
                        state = flag != 0 ? -1515449616 : 935800592;
                        if (flag == 0) {
                            state = -10521562;
                        }
                        keyBytes = key;
                        target = source;
                        wordIndex = 0;
                        continue;
                    }
                case -497756741:
                    {
                        int length = target.length;
                        int negTail = 0 - tailIndex;
                        int index = (length | negTail) * 2 - (length ^ negTail);
                        byte current = keyBytes[index];
                        int otherLength = target.length;
                        byte next = keyBytes[(negTail | otherLength) - (0x45569591 & ~negTail & otherLength) + ((negTail | 0x45569591) & otherLength)];
                        keyBytes[index] = (byte) ((byte) ((byte) (next ^ ~current) + (byte) ((byte) 2 * (byte) (next | current))) + (byte) 1);
                        break;
                    }
                case 256719606:
                    {
                        int topIndex = wordIndex - 1 - (wordIndex | 0xfffffffc);
                        byte keyTop = (byte) keyBytes[topIndex];
                        int keyHigh = (keyTop & 0x1000000) * (keyTop | 0x1000000) + (keyTop & 0xfeffffff) * (~keyTop & 0x1000000);
                        int plusTwo = wordIndex + 2;
                        int secondIndex = plusTwo - (wordIndex & 2);
                        int keySecond = keyBytes[secondIndex] & 0xff;
                        int keySecondShifted = keySecond * (~keySecond & 0x10000);
                        int keyUpper = OrSum.compute(keySecondShifted, keyHigh, 1, -1 - keySecondShifted | -1 - keyHigh);
                        int thirdIndex = plusTwo + (-1 - wordIndex | 0xfffffffe);
                        int keyThird = keyBytes[thirdIndex] & 0xff;
                        int keyThirdShifted = keyThird * (~keyThird & 0x100);
                        int keyPartial = keyThirdShifted - 1 - (~keyUpper | keyThirdShifted);
                        int keyLow = keyBytes[wordIndex] & 0xff;
                        int keyWord = ~((keyLow | (~keyPartial | 0xd2faa664)) - (keyPartial & 0xd2faa664 | keyLow));
                        byte dataTop = (byte) target[topIndex];
                        int dataHigh = (dataTop & 0x1000000) * (dataTop | 0x1000000) + (0xfeffffff & dataTop) * (~dataTop & 0x1000000);
                        int dataSecond = target[secondIndex] & 0xff;
                        int dataThird = target[thirdIndex] & 0xff;
                        int dataThirdShifted = dataThird * (~dataThird & 0x100);
                        int dataLow = target[wordIndex] & 0xff;
                        int dataSecondShifted = dataSecond * (~dataSecond & 0x10000);
                        double keyValue = keyWord;
                        int keyShifted = keyWord << ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) >>> 31);
                        int dataUpper = -659933419 - (dataHigh & 2 | 1983400305 - dataHigh);
                        int dataWithSecond = (dataUpper ^ ~dataSecondShifted) + (dataUpper | dataSecondShifted) * 2 + 1;
                        int dataWithLow = (dataWithSecond ^ dataLow) + (dataWithSecond & dataLow) * 2;
                        int dataWord = (dataWithLow | dataThirdShifted) - (0x8249843b & ~dataThirdShifted & dataWithLow) + ((dataThirdShifted | 0x8249843b) & dataWithLow);
                        int result = XorSum.compute(keyShifted | dataWord, 2, keyShifted, dataWord);
                        target[wordIndex] = (byte) result;
                        target[thirdIndex] = (byte) (result >>> 8);
                        target[secondIndex] = (byte) (result >>> 16);
                        target[topIndex] = (byte) (result >>> 24);
                        wordIndex = (wordIndex ^ 4) + (wordIndex & 4) * 2;
                        int length = target.length;
                        int negRemainder = 0 - target.length % 4;
                        long lhs = wordIndex;
                        long rhs = (length | negRemainder) * 2 - (length ^ negRemainder);
                        int below = (lhs < rhs ? -1 : lhs == rhs ? 0 : 1) >>> 31 & 1;
                        if (below != 0) {
                            state = -1515449616;
                        } else {
                            state = 935800592;
                        }
                        if (below != 0) {
                            continue;
                        }
                        state = -10521562;
                        continue;
                    }
                case 1429728656:
                    {
                        remainder = target.length % 4;
                        long lhs = remainder;
                        long rhs = 1;
                        int below = (lhs < rhs ? -1 : lhs == rhs ? 0 : 1) >>> 31 & 1;
                        state = below != 0 ? -1216566512 : 935800592;
                        if (below != 0) {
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
                        int negTail = 0 - tailIndex;
                        int tail = 0 - negTail;
                        int combined = tail | length;
                        int currentLength = target.length;
                        byte current = target[(tail ^ currentLength) - (~currentLength & tail) * 2];
                        int keyLength = target.length;
                        byte keyByte = keyBytes[(negTail | keyLength) * 2 - (keyLength ^ negTail)];
                        target[combined - tail * 2 + (length ^ tail ^ combined)] = (byte) ((byte) ~keyByte
                                + (byte) ((byte) 2 * (byte) (keyByte | 1)) ^ current ^ 1);
                        remainder = ~tailIndex + tailIndex * 2;
                        long lhs = tailIndex;
                        long rhs = 2;
                        int below = (lhs < rhs ? -1 : lhs == rhs ? 0 : 1) >>> 31 & 1;
                        state = below != 0 ? -1216566512 : 935800592;
                        if (below != 0) {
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
    public boolean isCompromised() {
        return false;
    }

    @Override
    public boolean isDebuggable() {
        return false;
    }
}
