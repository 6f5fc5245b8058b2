/*
 * Reports the outcome of a security check: process() signals progress, logs the result, and,
 * depending on the result's flags, logs the callback's app integrity code and reports an event
 * carrying it. Every label string is built by running decode() on a byte array and interning the
 * UTF-8 text. decode() is a state machine that rewrites its data array in place, in four-byte
 * words and then a tail of leftover bytes. Two preference bits are toggled through the shared
 * BitFlags object handed in at construction.
 */
package com.zallador.talsec.security;

import java.nio.charset.StandardCharsets;

/**
 * Stays abstract, so a subclass must supply whatever BaseSecurityCheck still leaves unimplemented.
 */
public abstract class ThreatReporter extends BaseSecurityCheck {
    /**
     * Passed unchanged to the progress listener each time process() runs.
     */
    public static final int PROGRESS_BIT = 16;
    /**
     * Both labels are set once, in the static block below, before any instance exists.
     */
    public static final String firstLabel;
    public static final String secondLabel;
    /**
     * Held by reference, so flag updates made here are seen by any other holder of the same
     * BitFlags.
     */
    public final BitFlags preferences;
    public final SecurityCallback callback;

    static {
        byte[] bytes = new byte[0];
        decode(bytes, new byte[0]);
        // The bytes are decoded in place before the String is built; intern() returns the pooled
        // instance for equal text.
        firstLabel = new String(bytes, StandardCharsets.UTF_8).intern();
        byte[] secondBytes = new byte[0];
        decode(secondBytes, new byte[0]);
        secondLabel = new String(secondBytes, StandardCharsets.UTF_8).intern();
    }

    /**
     * The dispatcher goes to the superclass; the preferences and callback are stored and used by
     * the methods below.
     */
    public ThreatReporter(ReportDispatcher dispatcher, BitFlags preferences, SecurityCallback callback) {
        super(dispatcher);
        this.preferences = preferences;
        this.callback = callback;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    /**
     * Writes only the PRIMARY bit, leaving the SECONDARY bit as it was.
     */
    public void setPrimaryFlag(boolean flagSet) {
        this.preferences.updateFlag(BitFlags.BitPosition.PRIMARY, flagSet);
    }

    public void setSecondaryFlag(boolean flagSet) {
        this.preferences.updateFlag(BitFlags.BitPosition.SECONDARY, flagSet);
    }

    /**
     * Reports false while isEnabled() reports true; the two answers are independent.
     */
    @Override
    public boolean isSupported() {
        return false;
    }

    public void process(CheckResult result) {
        // A null listener is allowed and only skips the progress update.
        SessionHandle.ProgressListener progressListener = this.callback.getThreatStatus();
        if (progressListener != null) {
            progressListener.setProgress(PROGRESS_BIT);
        }
        byte[] labelBytes = new byte[0];
        decode(labelBytes, new byte[0]);
        // The result is logged on every call, before either of the conditional steps.
        logResult(new String(labelBytes, StandardCharsets.UTF_8).intern(), result);
        byte[] recordBytes = new byte[0];
        if (result.shouldRecord()) {
            // Decoding runs only inside the branch, so the array stays untouched when the result
            // is not recorded.
            decode(recordBytes, new byte[0]);
            logValue(new String(recordBytes, StandardCharsets.UTF_8).intern(), this.callback.getSecurityInfo().appIntegrityCode(), false);
        }
        byte[] storeBytes = new byte[0];
        // Recording and detection are tested separately, so one result can cause both the log
        // entry and the event, either one, or neither.
        if (result.isDetected()) {
            Integer value = callback.getSecurityInfo().appIntegrityCode();
            decode(storeBytes, new byte[0]);
            callback.reportEvent(value, new String(storeBytes, StandardCharsets.UTF_8).intern());
        }
    }

    // Transforms the data in place with the key; the caller builds the string from the result.
    private static void decode(byte[] data, byte[] key) {
        byte[] source = data;
        byte[] keyBuffer = null;
        int tailIndex = 0;
        int wordIndex = 0;
        int tailCount = 0;
        // Starting state; each pass below turns state into a switch key, and each case picks the
        // next state, so the order of steps comes only from these values.
        int state = -894652659;
        byte[] buffer = null;
        while (true) {
            int highBit = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
            int shifted = state >>> 8;
            int folded = shifted + highBit - (shifted & highBit);
            int mixed = (folded ^ 0x56e7650f) + (folded & 0x56e7650f) * 2;
            int flag = 1;
            // Cases that end with break fall through to the assignment after the switch; unmatched
            // keys reset state to 196573321.
            switch (mixed - 1434379843 + (~mixed & 0x557ee643) * 2) {
                case -1970406716:
                    {
                        int length = buffer.length;
                        int negIndex = 0 - tailIndex;
                        int inverted = ~negIndex;
                        // The key index is worked out from the buffer length and the current tail
                        // position.
                        int keyIndex = (length | negIndex) - (0x23ed3929 & inverted & length)
                                + ((negIndex | 0x23ed3929) & length);
                        byte keyByte = keyBuffer[keyIndex];
                        int otherLength = buffer.length;
                        byte other = keyBuffer[(otherLength ^ inverted) + (negIndex | otherLength) * 2 + 1];
                        int negated = (byte) 0 - (byte) keyByte;
                        // Rewrites one key byte using another key byte before the tail byte is
                        // processed.
                        keyBuffer[keyIndex] = (byte) ((byte) ((byte) 2 * (byte) (other & ~negated)) - (byte) (other ^ negated));
                        state = -34715366;
                        continue;
                    }
                case -1882653318:
                    {
                        // The four byte indexes wordIndex..wordIndex+3 form one little-endian word
                        // in both the key and the data.
                        int index3 = wordIndex - 1 - (wordIndex | 0xfffffffc);
                        byte keyTopByte = (byte) keyBuffer[index3];
                        int keyTop = (keyTopByte & 0x1000000) * (keyTopByte | 0x1000000)
                                + (keyTopByte & 0xfeffffff) * (~keyTopByte & 0x1000000);
                        int index2 = wordIndex + 3 + (-1 - wordIndex | 0xfffffffd);
                        int keyByte2 = keyBuffer[index2] & 0xff;
                        int keyShift2 = keyByte2 * (~keyByte2 & 0x10000);
                        int keyUpper = ~((keyTop | (0x45bca602 | ~keyShift2)) - (keyShift2 & 0x45bca602 | keyTop));
                        int index1 = MaskArithmetic.apply(0x29123d34 & wordIndex, wordIndex, 1, 0x29123d35 & wordIndex);
                        int keyByte1 = keyBuffer[index1] & 0xff;
                        int keyPartial = (~keyUpper & keyByte1 * (~keyByte1 & 0x100)) + keyUpper;
                        int keyWord = keyPartial - 1 - (~(keyBuffer[wordIndex] & 0xff) | keyPartial);
                        byte dataTopByte = (byte) buffer[index3];
                        int dataTop = (dataTopByte & 0x1000000) * (dataTopByte | 0x1000000)
                                + (0xfeffffff & dataTopByte) * (~dataTopByte & 0x1000000);
                        int dataByte2 = buffer[index2] & 0xff;
                        int dataShift2 = dataByte2 * (~dataByte2 & 0x10000);
                        int dataUpper = ~((dataTop | (~dataShift2 | 0xe56f6087)) - (dataShift2 & 0xe56f6087 | dataTop));
                        int dataByte1 = buffer[index1] & 0xff;
                        int dataShift1 = dataByte1 * (~dataByte1 & 0x100);
                        int dataByte0 = buffer[wordIndex] & 0xff;
                        int dataWord = (dataShift1 + dataUpper - (dataShift1 & dataUpper) & ~dataByte0) + dataByte0;
                        double keyWordValue = keyWord;
                        // Every comparison with NaN is false, so the ternary yields 1, the
                        // unsigned shift gives 0, and the key word is used unshifted.
                        int shiftedKey = keyWord
                                << ((keyWordValue < Double.NaN ? -1 : keyWordValue == Double.NaN ? 0 : 1) >>> 31);
                        // a + b - 2*(a & b) equals a ^ b, so the key word is XORed into the data
                        // word.
                        int mixedWord = shiftedKey + dataWord - (shiftedKey & dataWord) * 2;
                        int result = 659933421 - (mixedWord & 2 | -1983400303 - mixedWord);
                        // The result is stored back low byte first, matching the order in which
                        // the word was read.
                        buffer[wordIndex] = (byte) result;
                        buffer[index1] = (byte) (result >>> 8);
                        buffer[index2] = (byte) (result >>> 16);
                        buffer[index3] = (byte) (result >>> 24);
                        // Equal to wordIndex + 4 whenever wordIndex is a multiple of 4, which
                        // holds from its start at 0.
                        wordIndex = (wordIndex ^ 4) + (wordIndex & 4) * 2;
                        int length = buffer.length;
                        int negRemainder = 0 - buffer.length % 4;
                        long current = wordIndex;
                        // Limit is length minus length % 4; for 10 bytes the words start at 0 and
                        // 4, and the loop stops at 8.
                        long limit = (length ^ negRemainder) + (length & negRemainder) * 2;
                        int below = (current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1;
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
                    // The only exit; the caller sees the changes through the array it passed in.
                    return;
                case 172635213:
                    {
                        int length = buffer.length;
                        int negCount = 0 - tailCount;
                        double keyValue = (byte) keyBuffer[(length ^ negCount) + (length & negCount) * 2];
                        // Always false against NaN, so flag stays 1 and the next state is
                        // -34715366.
                        if ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) <= -1) {
                            flag = 0;
                        }
                        if (flag != 0) {
                            state = -34715366;
                        } else {
                            state = 196573321;
                        }
                        tailIndex = tailCount;
                        continue;
                    }
                case 614184219:
                    {
                        int length = buffer.length;
                        int negIndex = 0 - tailIndex;
                        int adjusted = IndexArithmetic.apply(negIndex, -4, 1, length);
                        int dataLength = buffer.length;
                        // Reads the data byte at length - tailIndex, which lies among the trailing
                        // bytes left after the last full word.
                        byte dataByte = buffer[(dataLength ^ negIndex) + (dataLength & negIndex) * 2];
                        int keyLength = buffer.length;
                        int index = 0 - negIndex;
                        byte keyByte = keyBuffer[(~index & keyLength) * 2 - (keyLength ^ index)];
                        // keyByte + dataByte - 2*(keyByte & dataByte) is the XOR of the two bytes.
                        buffer[OffsetArithmetic.apply(0, length & 2 | adjusted, negIndex * 3, 1)] = (byte) ((byte) ((byte) keyByte
                                + (byte) dataByte) - (byte) ((byte) 2 * (byte) (keyByte & dataByte)));
                        // The two constants sum to 0xFFFFFFFF and the first is odd, so this works
                        // out to tailIndex - 1; for tailIndex 3 it gives 2.
                        tailCount = (0xebda5001 | tailIndex) + (0x1425affe | tailIndex);
                        long current = tailIndex;
                        // The tail step stops once tailIndex falls below 2.
                        long limit = 2;
                        int below = (current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1;
                        state = below != 0 ? 196573321 : 1298988808;
                        if (below != 0) {
                            break;
                        }
                        continue;
                    }
                case 835516413:
                    {
                        int length = data.length;
                        int remainder = 0 - (0 - data.length % 4);
                        // The left side equals length - length % 4, so flag drops to 0 when the
                        // data holds no full four-byte word.
                        if ((length ^ remainder) - (~length & remainder) * 2 <= 0) {
                            flag = 0;
                        }
                        state = flag != 0 ? 196573321 : 145880015;
                        if (flag != 0) {
                            state = -826922365;
                        }
                        // The key and data references are bound here, before any word or tail step
                        // reads them.
                        keyBuffer = key;
                        buffer = source;
                        wordIndex = 0;
                        continue;
                    }
                case 1888416065:
                    {
                        // Number of trailing bytes after the last full word; for 10 bytes this is
                        // 2.
                        tailCount = buffer.length % 4;
                        long current = tailCount;
                        long limit = 1;
                        // A count below 1 means there is no tail, and control moves on without a
                        // tail step.
                        int below = (current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1;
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
            // Reached only after a case breaks out of the switch; this value steers the next pass.
            state = -518432968;
        }
    }
}
