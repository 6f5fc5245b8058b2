/*
 * combine sums all four arguments; mix adds third and fourth to first XOR second, so mix(6, 3, 1,
 * 1) gives 7.
 */
package com.zallador.talsec.security;

public final class BitMixer {
    public static int combine(int first, int second, int third, int fourth) {
        return first + second + third + fourth;
    }

    public static int mix(int first, int second, int third, int fourth) {
        return third + fourth + (first ^ second);
    }
}
