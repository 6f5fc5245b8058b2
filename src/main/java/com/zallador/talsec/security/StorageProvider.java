package com.zallador.talsec.security;

import android.content.Context;

public class StorageProvider {
    public final SecurePrefs secureStore;
    public final SecureStorage3 prefsStore;

    public StorageProvider(Context context) {
        secureStore = new SecurePrefs(context);
        prefsStore = new SecureStorage3(context);
    }

    public SecureStorage3 getPrefsStore() {
        return prefsStore;
    }

    public SecurePrefs getSecureStore() {
        return secureStore;
    }
}
