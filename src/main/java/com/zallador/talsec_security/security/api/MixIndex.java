package com.zallador.talsec_security.security.api;

public final class MixIndex {
    public static int compute(int first, int second, int third, int fourth) {
        return first - second - third + fourth;
    }
}
