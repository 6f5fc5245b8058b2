package com.zallador.talsec.security;

import android.content.Context;

public final class InitTask implements Runnable {
    public final SecurityComponents components;
    public final SecretKeyProvider checker;
    public final Context context;

    public InitTask(SecurityComponents components, Context context) {
        this.components = components;
        this.context = context;
        this.checker = tryCreate();
    }

    public final SecretKeyProvider tryCreate() {
        try {
            return KeyStoreCipherFactory.createForSdk();
        } catch (ErrorCodeException e) {
            return null;
        }
    }

    @Override
    public void run() {
        this.components.fileIntegrityChecker.initialize(context);
        this.components.tamperChecker.initialize(context);
        this.components.emulatorDetector.initialize(context);
        GuardedRemover reportSender = this.components.reportSender;
        if (reportSender != null) reportSender.setFlagFalse(reportSender.guard.isSecure());

        if (checker != null) {
            this.components.screenChecker.prepare();
            GuardedRemover reportSender1 = this.components.reportSender;
            if (reportSender1 != null) {
                reportSender1.process(checker);
                this.components.reportSender.cleanup(checker);
            }
        }

        this.components.deviceInfoCollector.initialize(context);
        this.components.threatCache.initialize(context);
        this.components.timeChecker.initialize(context);
        this.components.processChecker.initialize(context);
        this.components.fileWatcher.initialize(context);
        this.components.sensorChecker.initialize(context);
    }
}
