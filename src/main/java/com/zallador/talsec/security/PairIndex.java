/*
 * Returns third - first * second + fourth; of(1, 4, 6, 0) is 2.
 */
package com.zallador.talsec.security;

public final class PairIndex {
    public static int of(int first, int second, int third, int fourth) {
        return third - first * second + fourth;
    }
}
