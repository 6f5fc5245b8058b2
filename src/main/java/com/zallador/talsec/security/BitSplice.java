/*
 * Returns third - first*second + fourth; apply(2, 3, 10, 1) gives 5.
 */
package com.zallador.talsec.security;

public final class BitSplice {
    public static int apply(int first, int second, int third, int fourth) {
        return third - first * second + fourth;
    }
}
