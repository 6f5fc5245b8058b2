/*
 * Returns first * second + third - fourth; mask(2, 4, 2, 1) is 9.
 */
package com.zallador.talsec.security;

public final class LengthMasker {
    public static int mask(int first, int second, int third, int fourth) {
        return first * second + third - fourth;
    }
}
