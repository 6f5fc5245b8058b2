package com.zallador.talsec.security;

import android.content.Context;

/**
 * Reports a run while the first stored counter is below {@link PeriodicCheck#MAX_COUNT}, clearing the
 * counter once its stored time is more than a day old.
 */
public class CleanupTask extends PeriodicTask {
    public final CounterStore store;

    public CleanupTask(ReportDispatcher dispatcher, SecurityCallback callback, CounterStore store) {
        super(dispatcher, callback);
        this.store = store;
    }

    @Override
    public void initialize(Context context) {
        Long last = store.readLongValue();
        if (last != null && System.currentTimeMillis() - last > PeriodicCheck.DAY_MILLIS) {
            store.clearFlag();
        }
        if (store.readInt() < PeriodicCheck.MAX_COUNT) {
            store.incrementFirst();
            processResult(new CheckResult(false, true, true));
        }
    }
}
