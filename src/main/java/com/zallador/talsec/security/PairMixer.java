/*
 * Returns third - first * second + fourth; mix(3, 1, 2, 5) is 4.
 */
package com.zallador.talsec.security;

public final class PairMixer {
    public static int mix(int first, int second, int third, int fourth) {
        return third - first * second + fourth;
    }
}
