/*
 * Same arithmetic as apply: calculate(-7, 3, 5, 2) gives -1 + 5 - 2 = 2, because Java's remainder
 * takes the dividend's sign.
 */
package com.zallador.talsec.security;

public final class RemainderCalculator {
    public static int calculate(int first, int second, int third, int fourth) {
        return first % second + third - fourth;
    }
}
