/*
 * Builds one SecurePrefs and one PrefsStore from the same Context at construction, and its getters
 * return those same two instances.
 */
package com.zallador.talsec.security;

import android.content.Context;

public class StorageProvider {
    public final SecurePrefs secureStore;
    public final PrefsStore prefsStore;

    public StorageProvider(Context context) {
        secureStore = new SecurePrefs(context);
        prefsStore = new PrefsStore(context);
    }

    public PrefsStore getPrefsStore() {
        return prefsStore;
    }

    public SecurePrefs getSecureStore() {
        return secureStore;
    }
}
