/*
 * difference returns first - second - third + fourth, using ordinary int arithmetic.
 */
package com.zallador.talsec.security;

public final class BitMixerC {
    public static int difference(int first, int second, int third, int fourth) {
        return first - second - third + fourth;
    }
}
