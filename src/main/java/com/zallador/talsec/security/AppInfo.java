/*
 * Holds one app's identity as a fixed set of values. The package identifier, signature and
 * installer come straight from the constructor, while names, certificates and extras are read once
 * from the given AppIdentityProvider. The first certificate is cached in its own field.
 */
package com.zallador.talsec.security;

public class AppInfo {

    public final String identifier;
    public final String[] names;
    public final String signature;
    public final String[] certificates;
    public final String[] extras;
    public final String installer;
    public final String firstCertificate;

    public AppInfo(String packageId, ConfigProvider.AppIdentityProvider infoProvider, String signature, String installer) {
        this.identifier = packageId;
        this.names = infoProvider.getNames();
        this.signature = signature;
        this.certificates = infoProvider.getCertificates();
        // A null extras array from the provider becomes an empty array, so readers can loop over
        // extras without a null check; names and certificates get no such default.
        this.extras = infoProvider.getExtras() == null ? new String[0] : infoProvider.getExtras();
        this.installer = installer;

        // Reading certificates.length needs a non-null array from the provider. An empty array
        // leaves firstCertificate null, while {"c1","c2"} gives "c1".
        firstCertificate = certificates.length > 0 ? certificates[0] : null;
    }

    public String[] getNames() {
        return names;
    }

    public String[] getCertificates() {
        return certificates;
    }
    public String[] getExtras() {
        return extras;
    }
    public String getInstaller() {
        return installer;
    }
    public String getIdentifier() {
        return identifier;
    }
    public String getFirstCertificate() {
        return firstCertificate;
    }

    public String getSignature() {
        return signature;
    }
}
