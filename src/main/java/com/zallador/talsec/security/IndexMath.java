/*
 * combine, compute and index share one formula, first + second + third - fourth, with int
 * wraparound; each gives 2 for (1, 2, 3, 4).
 */
package com.zallador.talsec.security;

public final class IndexMath {
    public static int combine(int first, int second, int third, int fourth) {
        return first + second + third - fourth;
    }

    public static int compute(int first, int second, int third, int fourth) {
        return first + second + third - fourth;
    }

    public static int index(int first, int second, int third, int fourth) {
        return first + second + third - fourth;
    }
}
