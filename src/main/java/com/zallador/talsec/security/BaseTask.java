/*
 * Abstract security check that, given a CheckResult, signals progress to the callback's listener,
 * stores the detection outcome in the shared BitFlags, logs the result, and may record the root
 * state or report it as an event. Its log and event keys are strings produced at run time by the
 * static decode routine, which rewrites a byte array in place using a key. The static initializer
 * fills decodedText the same way once, at class load. setValue and process both write the
 * BASE_TASK bit, so they share one flag in prefs.
 */
package com.zallador.talsec.security;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public abstract class BaseTask extends BaseSecurityCheck {

    /**
     * Shared flag store; process writes the detection outcome here, and setValue can overwrite it
     * directly.
     */
    public final BitFlags prefs;

    public final SecurityCallback callback;

    /**
     * Passed to the progress listener's setProgress on every call to process.
     */
    public static final int PROGRESS_BIT = 8;

    public static final String decodedText;

    public void process(CheckResult result) {
        SessionHandle.ProgressListener listener = this.callback.getThreatStatus();
        // getThreatStatus may return null; then no progress is signalled and processing still
        // continues.
        if (listener != null) listener.setProgress(PROGRESS_BIT);
        boolean detected = result.isDetected();
        prefs.updateFlag(BitFlags.BitPosition.BASE_TASK, detected);
        byte[] bytes = {};
        decode(bytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        logResult(new String(bytes, charset).intern(), result);
        // The two reports are independent: logValue runs only when shouldRecord is true and
        // reportEvent only when isDetected is true, so a result may trigger both, either or
        // neither.
        if (result.shouldRecord()) {
            byte[] reportBytes = {};
            decode(reportBytes, new byte[]{});
            logValue(new String(reportBytes, charset).intern(), this.callback.getSecurityInfo().getRootState(), false);
        }
        if (result.isDetected()) {
            // The root state is read from the callback's security info at reporting time, not
            // taken from the result.
            Integer rootState = callback.getSecurityInfo().getRootState();
            byte[] recordBytes = {};
            decode(recordBytes, new byte[]{});
            callback.reportEvent(rootState, new String(recordBytes, charset).intern());
        }
    }

    public BaseTask(ReportDispatcher dispatcher, BitFlags prefs, SecurityCallback callback) {
        super(dispatcher);
        this.prefs = prefs;
        this.callback = callback;
    }

    public final void setValue(boolean value) {
        prefs.updateFlag(BitFlags.BitPosition.BASE_TASK, value);
    }

	@Override
    public boolean isEnabled() { return false; }

	@Override
    public boolean isCompromised() { return false; }

    static {
        // Runs once when the class loads, so decodedText is set before any instance exists.
        byte[] bytes = {};
        decode(bytes, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        decodedText = new String(bytes, charset).intern();
    }

    // Transforms data in place using key.
	public static void decode(byte[] data, byte[] key) {
        byte[] keyBytes = null;
        int index = 0;
        int nextIndex = 0;
        // Runs as a state machine: each pass derives a switch selector from state, and each case
        // sets state for the next pass.
        int state = -1850458006;
        byte[] target = null;
        while (true) {
            int shifted = state >>> 8;
            int flag = 1;
            int folded = shifted - 1 - (~((0x1000000 & state) * (state | 0x1000000) + (0xfeffffff & state) * (~state & 0x1000000)) | shifted);
            int mixed = -1700147435 - (folded & 2 | 2028104049 - folded);
            state = -1396193641;
            switch (0xaebb822b ^ ~mixed + (mixed | 1) * 2) {
                case -1940167324:
                    {
                        byte current = keyBytes[index];
                        int negated = (byte) 0 - (byte) current;
                        // (a & ~b) - (~a & b) equals a - b, so with b = -current this doubles the
                        // key byte, truncated to a byte: 3 becomes 6 and 100 becomes -56.
                        keyBytes[index] = (byte) ((byte) (current & ~negated) - (byte) (~current & negated));
                        state = 614229416;
                        continue;
                    }
                case -360299937:
                    {
                        double value = (byte) keyBytes[nextIndex];
                        if ((value < Double.NaN ? -1 : value == Double.NaN ? 0 : 1) <= -1) {
                            flag = 0;
                        }
                        if (flag == 0) {
                            state = 427928065;
                        }
                        if (flag != 0) {
                            state = 614229416;
                        }
                        index = nextIndex;
                        continue;
                    }
                case 399486784:
                    return;
                case 585276366:
                    if (data.length <= 0) {
                        flag = 0;
                    }
                    if (flag != 0) {
                        state = 1985663266;
                    } else {
                        state = -1396193641;
                    }
                    // target aliases data, so the transform changes the caller's array rather than
                    // a copy.
                    target = data;
                    keyBytes = key;
                    nextIndex = 0;
                    continue;
                case 1733787683:
                    {
                        byte current = target[index];
                        byte keyByte = keyBytes[index];
                        // k + c - 2*(k & c) equals k XOR c, so each data byte is XORed with the
                        // key byte at the same index; the key must be at least as long as data, or
                        // indexing fails.
                        target[index] = (byte) ((byte) ((byte) keyByte + (byte) current) - (byte) ((byte) 2 * (byte) (keyByte & current)));
                        // Equals index + 1: index 4 gives 5 + 0 = 5, and index 5 gives 4 + 2 = 6.
                        nextIndex = (index ^ 1) + (index & 1) * 2;
                        long position = nextIndex;
                        long limit = target.length;
                        // The shifted sign bit of the three-way comparison is 1 only when position
                        // < limit, so the loop continues while bytes remain.
                        if (((position < limit ? -1 : position == limit ? 0 : 1) >>> 31 & 1) != 0) {
                            state = 1985663266;
                            continue;
                        }
                        break;
                    }
                default:
                    break;
            }
            state = -1396193641;
        }
    }
}
