/*
 * Declares a start/stop lifecycle plus a query for whether the monitor is currently running.
 */
package com.zallador.talsec.security;

public interface Monitor {
    boolean isActive();
    void start();
    void stop();
}
