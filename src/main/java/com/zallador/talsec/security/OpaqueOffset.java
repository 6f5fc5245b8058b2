/*
 * Returns fourth - first * second; compute(4, 2, 7, 9) is 1.
 */
package com.zallador.talsec.security;

public final class OpaqueOffset {
    public static int compute(int first, int second, int third, int fourth) {
        return fourth - first * second;
    }
}
