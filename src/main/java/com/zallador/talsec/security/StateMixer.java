/*
 * Four static int combiners; combine and next compute the same product-minus-terms value, and
 * mixState sums its arguments.
 */
package com.zallador.talsec.security;

public final class StateMixer {
    public static int combine(int first, int second, int third, int fourth) {
        return first * second - third - fourth;
    }

    public static int mix(int first, int second, int third, int fourth) {
        // Mixes OR and AND terms; for 1, 2, 1, 0 the result is (1|2) - (1&1) - (1&0) + (1|0) = 3 -
        // 1 - 0 + 1 = 3.
        return (first | second) - (first & third) - (first & fourth) + (third | fourth);
    }

    public static int mixState(int first, int second, int third, int fourth) {
        return first + second + third + fourth;
    }

    public static int next(int first, int second, int third, int fourth) {
        return first * second - third - fourth;
    }
}
