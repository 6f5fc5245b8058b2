package com.zallador.talsec.security;

import android.os.Build;
import android.security.keystore.KeyProperties;

import java.security.KeyStore;

/** Makes the provider of the secret key that the lock-screen and hardware-key checks use. */
public final class KeyStoreCipherFactory {
    public static final String KEY_STORE = "AndroidKeyStore";
    public static final String ALIAS = "lock_screen_key";
    public static final int KEY_BYTES = 32;

    private KeyStoreCipherFactory() {
    }

    /** The key's provider for this Android version: one that knows the key's security level from S on. */
    public static SecretKeyProvider createForSdk() throws ErrorCodeException {
        SecretKeyEntryHandler.KeyParams params = new SecretKeyEntryHandler.KeyParams(ALIAS, KEY_BYTES,
                KeyProperties.KEY_ALGORITHM_AES, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT,
                KeyProperties.BLOCK_MODE_GCM, KeyProperties.ENCRYPTION_PADDING_NONE);
        try {
            KeyStore keyStore = KeyStore.getInstance(KEY_STORE);
            keyStore.load(null);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                return new HardwareKeyChecker(params, keyStore);
            }
            return new SecretKeyChecker(params, keyStore);
        } catch (Exception e) {
            throw new ErrorCodeException(-7771, e.toString(), e);
        }
    }
}
