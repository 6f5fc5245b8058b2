/*
 * Returns first + second + 3*fourth, ignoring third; blend(1, 2, 9, 4) gives 15.
 */
package com.zallador.talsec.security;

public final class BitBlender {
    public static int blend(int first, int second, int third, int fourth) {
        return first + second + 3 * fourth;
    }
}
