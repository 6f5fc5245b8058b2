/*
 * Returns third - first * second + fourth; mix(2, 4, 10, 0) is 2.
 */
package com.zallador.talsec.security;

public final class NegationMixer {
    public static int mix(int first, int second, int third, int fourth) {
        return third - first * second + fourth;
    }
}
