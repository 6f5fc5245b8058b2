/*
 * mix and mixBranch both return first*second + third + fourth, so mix(2, 3, 4, 1) gives 11.
 */
package com.zallador.talsec.security;

public final class BranchMixer {
    public static int mix(int first, int second, int third, int fourth) {
        return first * second + third + fourth;
    }

    public static int mixBranch(int first, int second, int third, int fourth) {
        return first * second + third + fourth;
    }
}
