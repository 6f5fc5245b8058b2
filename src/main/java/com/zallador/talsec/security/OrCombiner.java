/*
 * apply and combine both return the wrapping sum of all four ints; combine(1, 2, 3, 4) is 10.
 */
package com.zallador.talsec.security;

public final class OrCombiner {
    public static int apply(int first, int second, int third, int fourth) {
        return first + second + third + fourth;
    }

    public static int combine(int first, int second, int third, int fourth) {
        return first + second + third + fourth;
    }
}
