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
        } catch (CheckException e) {
            return null;
        }
    }

    @Override
    public void run() {
        this.components.fileIntegrityChecker.initialize(context);
        this.components.tamperChecker.initialize(context);
        this.components.emulatorDetector.initialize(context);
        EncryptedReplayGuard reportSender = this.components.reportSender;
        if (reportSender != null) reportSender.restore(reportSender.guard.syncState());

        if (checker != null) {
            this.components.screenChecker.prepare();
            EncryptedReplayGuard reportSender1 = this.components.reportSender;
            if (reportSender1 != null) {
                reportSender1.setKeyProvider(checker);
                this.components.reportSender.applyKeyProvider(checker);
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
