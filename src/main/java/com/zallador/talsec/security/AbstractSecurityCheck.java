/*
 * Turns one debugger check result into its effects, in a fixed order. The threat-status listener,
 * when present, gets progress bit 2, and the debugger flag takes the detected state. The result is
 * logged, the debugger code is logged when anything should be recorded, and that code reaches the
 * callback only on detection.
 */
package com.zallador.talsec.security;

/**
 * Base of the debugger check: its finding sets the debugger flag, is recorded and reaches the host.
 */
public abstract class AbstractSecurityCheck extends BaseSecurityCheck {
    public static final int PROGRESS_BIT = 2;
    public final BitFlags preferences;
    public final SecurityCallback callback;

    public AbstractSecurityCheck(ReportDispatcher dispatcher, BitFlags preferences, SecurityCallback callback) {
        super(dispatcher);
        this.preferences = preferences;
        this.callback = callback;
    }

    public void processResult(CheckResult result) {
        SessionHandle.ProgressListener listener = callback.getThreatStatus();
        if (listener != null) {
            listener.setProgress(PROGRESS_BIT);
        }
        preferences.updateFlag(BitFlags.BitPosition.DEBUGGER, result.isDetected());
        logResult(getClass().getSimpleName(), result);
        // Fetched once and may be null; it is logged and reported as it is.
        Integer code = callback.getSecurityInfo().debuggerCode();
        if (result.shouldRecord()) {
            logValue(getClass().getSimpleName(), code);
        }
        if (result.isDetected()) {
            callback.reportEvent(code, getClass().getSimpleName());
        }
    }
}
