/*
 * Returns four times third plus fourth minus first times second; compute(2, 3, 1, 5) gives 4 + 5 -
 * 6 = 3, wrapping on int overflow.
 */
package com.zallador.talsec.security;

public final class RemainderMask {
    public static int compute(int first, int second, int third, int fourth) {
        return 4 * third + fourth - first * second;
    }
}
