package com.zallador.talsec.security;

import android.content.Context;

/**
 * Checks that the app's secret key is kept in secure hardware; without it the check flag is cleared
 * and the host is told.
 */
public class SecurityCheck extends BaseSecurityCheck {
    public SecurityCheck(Context context, BitFlags flags, SecurityCallback callback) {
        super(flags, callback);
    }

    /** Makes the key when it is missing and checks where it is kept. */
    public void prepare() {
        boolean hardwareBacked;
        try {
            SecretKeyProvider provider = KeyStoreCipherFactory.createForSdk();
            if (!provider.isExpired()) {
                provider.reset();
            }
            hardwareBacked = provider.isValid();
        } catch (ErrorCodeException e) {
            hardwareBacked = false;
        }
        setEnabled(hardwareBacked);
    }

    @Override
    public void initialize(Context context) {
        // prepared by the engine's start once a key provider is at hand
    }
}
