/*
 * Returns a times b minus x minus c, wrapping on int overflow.
 */
package com.zallador.talsec.security;

public final class IntMath {

    public static int scaleAndSubtract(int a, int b, int x, int c) {
        return a * b - x - c;
    }

}
