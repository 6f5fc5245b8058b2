/*
 * mix and mixMask both return first * second + third - fourth, wrapping on overflow; mix(2, 5, 1,
 * 3) is 8.
 */
package com.zallador.talsec.security;

public final class MaskMixer {
    public static int mix(int first, int second, int third, int fourth) {
        return first * second + third - fourth;
    }

    public static int mixMask(int first, int second, int third, int fourth) {
        return first * second + third - fourth;
    }
}
