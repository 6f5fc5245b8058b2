/*
 * Returns decrement minus (targetRemainder minus value % divisor); Java's remainder takes the sign
 * of value.
 */
package com.zallador.talsec.security;

public final class ModuloMath {
    public static int adjustRemainder(int value, int divisor, int targetRemainder, int decrement) {
        return decrement - (targetRemainder - value % divisor);
    }
}
