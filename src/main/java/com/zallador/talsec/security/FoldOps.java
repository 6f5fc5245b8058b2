/*
 * Returns first * second - third - fourth, wrapping on overflow; fold(3, 4, 1, 2) is 9.
 */
package com.zallador.talsec.security;

public final class FoldOps {
    public static int fold(int first, int second, int third, int fourth) {
        return first * second - third - fourth;
    }
}
