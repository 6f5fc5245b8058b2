/*
 * Returns third - first * second + fourth; compute(1, 3, 4, 2) is 3.
 */
package com.zallador.talsec.security;

public final class MixSpan {
    public static int compute(int first, int second, int third, int fourth) {
        return third - first * second + fourth;
    }
}
