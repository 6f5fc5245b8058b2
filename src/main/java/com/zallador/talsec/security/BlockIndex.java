/*
 * Returns first + second + third - fourth; next(1, 2, 3, 4) gives 2.
 */
package com.zallador.talsec.security;

public final class BlockIndex {
    public static int next(int first, int second, int third, int fourth) {
        return first + second + third - fourth;
    }
}
