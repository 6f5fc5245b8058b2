/*
 * Returns first + second + third - fourth; compute(2, 3, 4, 5) is 4.
 */
package com.zallador.talsec.security;

public final class MixSumDiff {
    public static int compute(int first, int second, int third, int fourth) {
        return first + second + third - fourth;
    }
}
