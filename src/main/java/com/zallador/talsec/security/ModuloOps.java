/*
 * Returns first % second + third - fourth; mod(14, 4, 1, 2) is 1, and a zero second throws
 * ArithmeticException.
 */
package com.zallador.talsec.security;

public final class ModuloOps {
    public static int mod(int first, int second, int third, int fourth) {
        return first % second + third - fourth;
    }
}
