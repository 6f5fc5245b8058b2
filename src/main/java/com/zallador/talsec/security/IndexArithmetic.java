/*
 * Three four-int formulas, each wrapping on int overflow.
 */
package com.zallador.talsec.security;

public final class IndexArithmetic {
    /**
     * apply(2, 5, 1, 3) is 10 + 1 - 3 = 8.
     */
    public static int apply(int first, int second, int third, int fourth) {
        return first * second + third - fourth;
    }

    public static int combine(int first, int second, int third, int fourth) {
        // combine(10, 2, 3, 1) is 10 - 2 - 3 + 5 = 10.
        return first - second - third + 5 * fourth;
    }

    public static int compute(int first, int second, int third, int fourth) {
        return first + second + third - fourth;
    }
}
