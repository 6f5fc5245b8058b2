/*
 * Returns first * second - third - fourth; evaluate(5, 2, 3, 4) is 3.
 */
package com.zallador.talsec.security;

public final class MbaShift {
    public static int evaluate(int first, int second, int third, int fourth) {
        return first * second - third - fourth;
    }
}
