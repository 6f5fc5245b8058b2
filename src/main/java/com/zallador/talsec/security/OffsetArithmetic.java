/*
 * Three four-int formulas, each wrapping on int overflow.
 */
package com.zallador.talsec.security;

public final class OffsetArithmetic {
    public static int apply(int first, int second, int third, int fourth) {
        // apply(10, 2, 3, 1) is 6.
        return first - second - third + fourth;
    }

    public static int combine(int first, int second, int third, int fourth) {
        // combine(2, 3, 1, 1) is 6 - 3 + 1 + 1 - 2 = 3.
        return first * second - second + third + fourth - 2 * third * fourth;
    }

    public static int compute(int first, int second, int third, int fourth) {
        return first * second + third - fourth;
    }
}
