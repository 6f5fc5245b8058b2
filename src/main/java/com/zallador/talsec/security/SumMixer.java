/*
 * Two static int combiners: a plain four-way sum and a product subtracted from a sum.
 */
package com.zallador.talsec.security;

public final class SumMixer {
    public static int mix(int first, int second, int third, int fourth) {
        return first + second + third + fourth;
    }

    /**
     * Subtracts the product from third before adding fourth; 2, 3, 10, 1 gives 10 - 6 + 1 = 5.
     */
    public static int mixSum(int first, int second, int third, int fourth) {
        return third - first * second + fourth;
    }
}
