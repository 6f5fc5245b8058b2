/*
 * Supplies the three strings that SecurityInfoPayload copies into its final fields.
 */
package com.zallador.talsec.security;

public interface PayloadSource {
    String getPrimary();

    String getSecondary();

    String getTertiary();
}
