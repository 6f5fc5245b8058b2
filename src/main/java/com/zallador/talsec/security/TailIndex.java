/*
 * Two static int combiners over four arguments, one subtractive and one product-based.
 */
package com.zallador.talsec.security;

public final class TailIndex {
    /**
     * Gives first - second - third + fourth; 10, 3, 2, 1 gives 6.
     */
    public static int apply(int first, int second, int third, int fourth) {
        return first - second - third + fourth;
    }

    public static int compute(int first, int second, int third, int fourth) {
        // Gives first * second + third - fourth, wrapping on overflow; 3, 4, 2, 1 gives 13.
        return first * second + third - fourth;
    }
}
