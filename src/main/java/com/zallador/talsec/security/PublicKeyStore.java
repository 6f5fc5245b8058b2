package com.zallador.talsec.security;

import android.content.Context;
import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

/** Keeps the device binding's state: the device id it was bound to and the public key of its key pair. */
public class PublicKeyStore {
    public static final String VALUE_KEY = "bound_device";
    public static final String PUBLIC_KEY_KEY = "bound_public_key";
    public static final String KEY_ALGORITHM = "RSA";

    public final SecurePrefs store;

    public PublicKeyStore(Context context) {
        this.store = new SecurePrefs(context);
    }

    public boolean hasStoredKey() {
        return store.getString(VALUE_KEY) != null;
    }

    public String getStoredValue() {
        return store.getString(VALUE_KEY);
    }

    public void storeValue(String value) {
        store.putString(VALUE_KEY, value);
    }

    /** The stored public key, or null when none is stored or it can't be read. */
    public PublicKey loadPublicKey() {
        String encoded = store.getString(PUBLIC_KEY_KEY);
        if (encoded == null) {
            return null;
        }
        try {
            return KeyFactory.getInstance(KEY_ALGORITHM)
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(encoded, Base64.NO_WRAP)));
        } catch (Exception e) {
            return null;
        }
    }

    public void storePublicKey(PublicKey key) {
        store.putString(PUBLIC_KEY_KEY, Base64.encodeToString(key.getEncoded(), Base64.NO_WRAP));
    }
}
