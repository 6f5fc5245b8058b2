/*
 * Returns the four-way int sum, wrapping on overflow; 1, 2, 3, 4 gives 10.
 */
package com.zallador.talsec.security;

public final class WordAssembler {
    public static int assemble(int first, int second, int third, int fourth) {
        return first + second + third + fourth;
    }
}
