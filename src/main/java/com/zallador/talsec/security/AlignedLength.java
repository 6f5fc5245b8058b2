/*
 * Returns first%second + second*fourth - third - 4*fourth; compute(10, 4, 1, 2) gives 1.
 */
package com.zallador.talsec.security;

public final class AlignedLength {
    public static int compute(int first, int second, int third, int fourth) {
        return first % second + second * fourth - third - 4 * fourth;
    }
}
