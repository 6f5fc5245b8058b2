/*
 * Runnable that prepares each security component in a fixed sequence, using the Android Context
 * given at construction. A key provider is created eagerly; if that fails, the key-dependent steps
 * are skipped while every other initialisation still runs.
 */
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

    /**
     * An ErrorCodeException becomes null, which run reads as "no key provider available".
     */
    public final SecretKeyProvider tryCreate() {
        try {
            return KeyStoreCipherFactory.createForSdk();
        } catch (ErrorCodeException e) {
            return null;
        }
    }

    @Override
    public void run() {
        this.components.rootDetector.initialize(context);
        this.components.tamperChecker.initialize(context);
        this.components.emulatorDetector.initialize(context);
        // The lock-screen check is optional. When present, its flag is seeded from the guard's
        // isSecure before any key work.
        GuardedRemover lockScreenCheck = this.components.lockScreenCheck;
        if (lockScreenCheck != null) lockScreenCheck.setFlagFalse(lockScreenCheck.guard.isSecure());

        // process runs before cleanup, both with the same provider, and only when a lock-screen
        // check exists.
        if (checker != null) {
            this.components.hardwareKeyCheck.prepare();
            if (lockScreenCheck != null) {
                lockScreenCheck.process(checker);
                lockScreenCheck.cleanup(checker);
            }
        }

        this.components.developerOptionsCheck.initialize(context);
        this.components.adbSettingsCheck.initialize(context);
        this.components.timeChecker.initialize(context);
        this.components.timeTamperDetector.initialize(context);
        this.components.mockLocationDetector.initialize(context);
        this.components.wifiSecurityCheck.initialize(context);
    }
}
