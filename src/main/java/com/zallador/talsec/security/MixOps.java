/*
 * Returns the wrapping sum of all four ints; merge(1, 1, 1, 1) is 4.
 */
package com.zallador.talsec.security;

public final class MixOps {
    public static int merge(int first, int second, int third, int fourth) {
        return first + second + third + fourth;
    }
}
