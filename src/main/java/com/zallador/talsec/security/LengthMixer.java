/*
 * combine returns first * second + third - fourth; mix is a remainder formula that throws
 * ArithmeticException when second is 0.
 */
package com.zallador.talsec.security;

public final class LengthMixer {
    public static int combine(int first, int second, int third, int fourth) {
        return first * second + third - fourth;
    }

    public static int mix(int first, int second, int third, int fourth) {
        // mix(7, 3, 1, 0) is 1 - 35 + 1 - 0 = -33.
        return first % second - 5 * first * third + third - fourth;
    }
}
