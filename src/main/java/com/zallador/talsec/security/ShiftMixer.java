/*
 * Two static methods that compute the same value: first times second minus third and fourth.
 */
package com.zallador.talsec.security;

public final class ShiftMixer {
    /**
     * Wraps on int overflow; 3, 4, 2, 1 gives 12 - 2 - 1 = 9.
     */
    public static int mix(int first, int second, int third, int fourth) {
        return first * second - third - fourth;
    }

    public static int mixShift(int first, int second, int third, int fourth) {
        return first * second - third - fourth;
    }
}
