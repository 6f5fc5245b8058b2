/*
 * A single-method callback taking an int, so a lambda can implement it.
 */
package com.zallador.talsec.security;

public interface IntListener {
    void onValue(int value);
}
