package com.zallador.talsec.security;

/** A store of string values by key. */
public interface StringStore {
    String getString(String key);

    void putString(String key, String value);
}
