/*
 * Returns first - second - third + fourth; of(5, 1, 1, 3) is 6.
 */
package com.zallador.talsec.security;

public final class MirrorIndex {
    public static int of(int first, int second, int third, int fourth) {
        return first - second - third + fourth;
    }
}
