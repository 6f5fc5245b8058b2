/*
 * Creates a random UUID string on the first call and then returns the stored value while it is
 * non-null, using double-checked locking on the class and a volatile field.
 */
package com.zallador.talsec.security;

import java.util.UUID;

public class InstallationIdProvider {
    public static volatile String installationId;

    public static String getInstallationId() {
        if (installationId == null) {
            synchronized (InstallationIdProvider.class) {
                if (installationId == null) {
                    installationId = UUID.randomUUID().toString();
                }
            }
        }
        return installationId;
    }
}
