/*
 * An IntListener that ignores every value it receives.
 */
package com.zallador.talsec.security;

public class NoOpIntListener implements IntListener {

    @Override
    public void onValue(int value) {
        // do nothing
    }

}
