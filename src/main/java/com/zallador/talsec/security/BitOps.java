/*
 * sum returns first + second + third - fourth, so the last term is subtracted, and blend returns
 * first*second + third - fourth.
 */
package com.zallador.talsec.security;

public final class BitOps {
    public static int sum(int first, int second, int third, int fourth) {
        return first + second + third - fourth;
    }

    public static int blend(int first, int second, int third, int fourth) {
        return first * second + third - fourth;
    }
}
