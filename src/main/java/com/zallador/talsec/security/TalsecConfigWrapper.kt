/*
 * Adapts a TalsecConfig to ScanConfig by exposing its arrays as lists. Building a wrapper turns
 * all four settings into one text key, and if ScanCache has no entry for that key, it stores the
 * key and clears the stored scan times and skipped entries. The create factory returns null when
 * all four settings are null or empty.
 */
package com.zallador.talsec.security

import com.zallador.talsec_security.security.api.TalsecConfig

class TalsecConfigWrapper(private val config: TalsecConfig) : ScanConfig {

   companion object {
       @JvmStatic
       fun create(config: TalsecConfig ): TalsecConfigWrapper? {
            // With nothing configured, no wrapper is built, so ScanCache is left untouched.
            if (config.blacklistedPackageNames.isNullOrEmpty()
                && config.blacklistedHashes.isNullOrEmpty()
                && config.suspiciousPermissions.isNullOrEmpty()
                && config.whitelistedInstallationSources.isNullOrEmpty()
            ) {
                return null
            }
            return TalsecConfigWrapper(config)

        }
    }

    init {
        // Each setting takes one line, joined with ", "; permission groups each end with ';', so
        // [[a, b], [c]] gives "a, b;c;".
        val keyBuilder = StringBuilder()
        keyBuilder.append(config.blacklistedPackageNames?.joinToString() ?: "").append('\n')
        keyBuilder.append(config.blacklistedHashes?.joinToString() ?: "").append('\n')
        val permissions = config.suspiciousPermissions
        if (permissions != null) {
            for (group in permissions) {
                keyBuilder.append(group.joinToString()).append(';')
            }
        }
        keyBuilder.append('\n').append(config.whitelistedInstallationSources?.joinToString() ?: "")

        // When this configuration has not been stored yet, store it and clear the other stored values.
        val key = keyBuilder.toString()
        if (ScanCache.readConfigKey(key) == null) {
            ScanCache.storeConfigKey(key)
            ScanCache.clearScanTimes()
            ScanCache.clearSkipped()
        }
    }

    override fun getBlacklistedHashes(): List<String>? = config.blacklistedHashes?.asList()
    /**
     * Each inner permission group becomes its own list.
     */
    override fun getSuspiciousPermissions(): List<List<String>>? = config.suspiciousPermissions?.map { it.asList() }
    override fun getWhitelistedInstallationSources(): List<String>? = config.whitelistedInstallationSources?.asList()
    override fun getBlacklistedPackageNames(): List<String>? = config.blacklistedPackageNames?.asList()
}
