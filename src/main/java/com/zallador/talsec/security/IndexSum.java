/*
 * Returns third - first * second + fourth; compute(2, 3, 10, 1) is 5.
 */
package com.zallador.talsec.security;

public final class IndexSum {
    public static int compute(int first, int second, int third, int fourth) {
        return third - first * second + fourth;
    }
}
