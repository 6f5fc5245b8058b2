/*
 * Returns third - first * second + fourth; evaluate(2, 2, 5, 5) is 6.
 */
package com.zallador.talsec.security;

public final class MbaSum {
    public static int evaluate(int first, int second, int third, int fourth) {
        return third - first * second + fourth;
    }
}
