package com.zallador.talsec.security;

import java.security.Key;

public interface SecretKeyProvider {
    Key getKey() throws CheckException;

    void remove() throws CheckException;

    boolean isValid() throws CheckException;

    boolean isExpired() throws CheckException;

    void reset() throws CheckException;
}
