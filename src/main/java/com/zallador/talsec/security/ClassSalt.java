/*
 * Subtracts the class name's length from value; derive(String.class, 20) gives 4.
 */
package com.zallador.talsec.security;

public final class ClassSalt {
    public static int derive(Class<?> clazz, int value) {
        return value - clazz.getName().length();
    }
}
