/*
 * Supplies the string lists a scan compares against: package names, groups of permissions, hashes
 * and allowed installation sources.
 */
package com.zallador.talsec.security;

import java.util.List;

public interface ScanConfig {

    List<String> getBlacklistedPackageNames();
    List<List<String>> getSuspiciousPermissions();
    List<String> getBlacklistedHashes();
    List<String> getWhitelistedInstallationSources();

}
