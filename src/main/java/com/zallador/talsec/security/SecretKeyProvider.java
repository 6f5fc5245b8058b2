/*
 * Declares a key's lifecycle operations, namely get, remove, validity and expiry checks, and
 * reset, each of which may throw ErrorCodeException.
 */
package com.zallador.talsec.security;

import java.security.Key;

public interface SecretKeyProvider {
    Key getKey() throws ErrorCodeException;

    void remove() throws ErrorCodeException;

    boolean isValid() throws ErrorCodeException;

    boolean isExpired() throws ErrorCodeException;

    void reset() throws ErrorCodeException;
}
