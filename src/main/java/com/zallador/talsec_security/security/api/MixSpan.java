package com.zallador.talsec_security.security.api;

public final class MixSpan {
    public static int compute(int first, int second, int third, int fourth) {
        return third - first * second + fourth;
    }
}
