/*
 * Returns the wrapping sum of all four ints; join(1, 2, 3, 4) is 10.
 */
package com.zallador.talsec.security;

public final class JoinOps {
    public static int join(int first, int second, int third, int fourth) {
        return first + second + third + fourth;
    }
}
