/*
 * Returns first * second + third - fourth; offset(2, 5, 1, 3) is 8.
 */
package com.zallador.talsec.security;

public final class IntOffsetter {
    public static int offset(int first, int second, int third, int fourth) {
        return first * second + third - fourth;
    }
}
