/*
 * Returns third - first*second + fourth; blend(2, 3, 10, 1) gives 5.
 */
package com.zallador.talsec.security;

public final class ArithmeticBlend {
    public static int blend(int first, int second, int third, int fourth) {
        return third - first * second + fourth;
    }
}
