/*
 * offset returns third - first*second + fourth, e.g. offset(3, 2, 7, 4) = 5.
 */
package com.zallador.talsec.security;

public final class ArrayUtil {
    public static int offset(int first, int second, int third, int fourth) {
        return third - first * second + fourth;
    }
}
