/*
 * Returns 2 * first + second + third - 2 * third * fourth; compute(1, 2, 3, 1) is 1.
 */
package com.zallador.talsec.security;

public final class OpaqueIndex {
    public static int compute(int first, int second, int third, int fourth) {
        return 2 * first + second + third - 2 * third * fourth;
    }
}
