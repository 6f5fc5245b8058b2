/*
 * Returns first + second + third - fourth; merge(2, 2, 2, 1) is 5.
 */
package com.zallador.talsec.security;

public final class MaskOps {
    public static int merge(int first, int second, int third, int fourth) {
        return first + second + third - fourth;
    }
}
