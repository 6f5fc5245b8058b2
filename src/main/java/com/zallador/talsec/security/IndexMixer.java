/*
 * Two int formulas: combine includes a bitwise AND term, and mix adds three ints and subtracts the
 * fourth.
 */
package com.zallador.talsec.security;

public final class IndexMixer {
    public static int combine(int first, int second, int third, int fourth) {
        // combine(1, 3, 2, 0) is 3 + 2 - 0 - 4 + 5 * (1 & 3) = 6.
        return second + third - fourth - 4 * first + 5 * (first & second);
    }

    public static int mix(int first, int second, int third, int fourth) {
        return first + second + third - fourth;
    }
}
