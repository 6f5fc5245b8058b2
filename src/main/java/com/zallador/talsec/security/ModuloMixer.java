/*
 * Returns first % second + third - fourth; combine(-5, 2, 3, 0) is 2, because % keeps the
 * dividend's sign.
 */
package com.zallador.talsec.security;

public final class ModuloMixer {
    public static int combine(int first, int second, int third, int fourth) {
        return first % second + third - fourth;
    }
}
