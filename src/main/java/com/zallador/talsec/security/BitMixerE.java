/*
 * scaledDifference returns first*second + third - fourth, e.g. (-2, -4, 1, 10) gives 8 + 1 - 10 =
 * -1.
 */
package com.zallador.talsec.security;

public final class BitMixerE {
    public static int scaledDifference(int first, int second, int third, int fourth) {
        return first * second + third - fourth;
    }
}
