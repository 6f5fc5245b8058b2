/*
 * Returns first*second + third - fourth; apply(2, 3, 4, 1) gives 9.
 */
package com.zallador.talsec.security;

public final class BitJoin {
    public static int apply(int first, int second, int third, int fourth) {
        return first * second + third - fourth;
    }
}
