/*
 * Returns first % second + third - fourth; remainder(11, 5, 0, 1) is 0, and a zero second throws
 * ArithmeticException.
 */
package com.zallador.talsec.security;

public final class Modulo {
    public static int remainder(int first, int second, int third, int fourth) {
        return first % second + third - fourth;
    }
}
