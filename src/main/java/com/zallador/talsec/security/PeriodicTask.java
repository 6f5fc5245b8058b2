package com.zallador.talsec.security;

/**
 * Base of the tasks that report on a schedule of their own rather than a threat: their reports go
 * to the incident server under a code that the host is not told of.
 */
public abstract class PeriodicTask extends BaseSecurityCheck {
    public final SecurityCallback callback;

    public PeriodicTask(ReportDispatcher dispatcher, SecurityCallback callback) {
        super(dispatcher);
        this.callback = callback;
    }

    public void processResult(CheckResult result) {
        logResult(getClass().getSimpleName(), result);
        Integer code = callback.getSecurityInfo().periodicCode();
        if (result.shouldRecord()) {
            logValue(getClass().getSimpleName(), code);
        }
        if (result.isDetected()) {
            callback.reportEvent(code, getClass().getSimpleName());
        }
    }
}
