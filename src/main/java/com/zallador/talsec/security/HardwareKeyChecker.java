/*
 * Decides whether the configured secret key is held in secure hardware, using the inherited key
 * lookup and KeyInfo helpers; isExpired just returns checkKeyExists.
 */
package com.zallador.talsec.security;

import android.security.keystore.KeyInfo;

import java.security.Key;
import java.security.KeyStore;

import javax.crypto.SecretKey;

public class HardwareKeyChecker extends SecretKeyChecker {
    public HardwareKeyChecker(SecretKeyEntryHandler.KeyParams keyParams, KeyStore keyStore) {
        super(keyParams, keyStore);
    }

    @Override
    public boolean isValid() throws ErrorCodeException {
        Key key = getKey();
        // getKey must return a SecretKey or this cast throws. KeyInfo.getSecurityLevel needs API
        // level 31, and the software level (0) returns false.
        KeyInfo buildKeyInfo = buildKeyInfo((SecretKey) key);
        validateKeyInfo(key, buildKeyInfo);
        int securityLevel = buildKeyInfo.getSecurityLevel();
        // Unknown-secure, trusted environment and StrongBox levels count as hardware-backed.
        return securityLevel == -1 || securityLevel == 1 || securityLevel == 2;
    }

    @Override
    public boolean isExpired() throws ErrorCodeException {
        return checkKeyExists();
    }
}
