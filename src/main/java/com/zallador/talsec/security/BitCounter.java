/*
 * scaledSum returns first*second + third + fourth, and combine returns first - second - third +
 * fourth, both with int wraparound.
 */
package com.zallador.talsec.security;

public final class BitCounter {
    public static int scaledSum(int first, int second, int third, int fourth) {
        return first * second + third + fourth;
    }

    public static int combine(int first, int second, int third, int fourth) {
        return first - second - third + fourth;
    }
}
