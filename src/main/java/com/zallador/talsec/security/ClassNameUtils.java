/*
 * Returns padLen minus the length of the class's fully qualified name, which is negative when the
 * name is longer.
 */
package com.zallador.talsec.security;

public final class ClassNameUtils {
    public static int subtractNameLength(Class clazz, int padLen) {
        return padLen - clazz.getName().length();
    }
}
