package com.zallador.talsec.security;

import android.os.SystemProperties;

/** Reads Android system properties. */
public final class SystemPropertyReader {
    private SystemPropertyReader() {
    }

    /** The property's value, empty when it is not set. */
    public static String read(String name) {
        return SystemProperties.get(name);
    }
}
