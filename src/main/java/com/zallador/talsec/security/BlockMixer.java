/*
 * Returns first*second - third - fourth; mix(4, 5, 3, 2) gives 15.
 */
package com.zallador.talsec.security;

public final class BlockMixer {
    public static int mix(int first, int second, int third, int fourth) {
        return first * second - third - fourth;
    }
}
