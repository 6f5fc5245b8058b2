/*
 * Returns first + second + third - fourth; merge(1, 2, 3, 4) gives 2.
 */
package com.zallador.talsec.security;

public final class BitMerger {
    public static int merge(int first, int second, int third, int fourth) {
        return first + second + third - fourth;
    }
}
