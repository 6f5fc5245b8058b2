/*
 * Two int formulas: combine weights fourth by 23, and mix combines a product with two bitwise ORs.
 */
package com.zallador.talsec.security;

public final class OffsetMixer {
    public static int combine(int first, int second, int third, int fourth) {
        return first - second - third - 23 * fourth;
    }

    public static int mix(int first, int second, int third, int fourth) {
        // mix(1, 2, 3, 0) is 0 + 3 - (1 | 2) - (1 | 3) = -3.
        return fourth + first * third - (first | second) - (first | third);
    }
}
