/*
 * Returns first + second + third - fourth; add(1, 2, 0, 3) is 0.
 */
package com.zallador.talsec.security;

public final class OffsetAdder {
    public static int add(int first, int second, int third, int fourth) {
        return first + second + third - fourth;
    }
}
