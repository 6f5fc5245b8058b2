/*
 * Returns first times second minus third and fourth, wrapping on overflow; 3, 4, 2, 1 gives 9.
 */
package com.zallador.talsec.security;

public final class StateMath {
    public static int select(int first, int second, int third, int fourth) {
        return first * second - third - fourth;
    }
}
