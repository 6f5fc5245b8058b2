package com.zallador.talsec.security;

import android.content.Context;

public class StorageProvider {
    public final SecureStorage secureStore;
    public final SecureStorage3 prefsStore;

    public StorageProvider(Context context) {
        secureStore = new SecureStorage(context);
        prefsStore = new SecureStorage3(context);
    }

    public SecureStorage3 getPrefsStore() {
        return prefsStore;
    }

    public SecureStorage getSecureStore() {
        return secureStore;
    }
}
