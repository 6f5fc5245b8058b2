/*
 * compute and merge both return first + second + third - fourth, wrapping on overflow; merge(5, 1,
 * 1, 2) is 5.
 */
package com.zallador.talsec.security;

public final class MaskMath {
    public static int compute(int first, int second, int third, int fourth) {
        return first + second + third - fourth;
    }

    public static int merge(int first, int second, int third, int fourth) {
        return first + second + third - fourth;
    }
}
