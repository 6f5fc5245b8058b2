/*
 * Returns first%second + third - fourth; tail(10, 4, 5, 1) gives 6.
 */
package com.zallador.talsec.security;

public final class BlockLength {
    public static int tail(int first, int second, int third, int fourth) {
        return first % second + third - fourth;
    }
}
