package com.zallador.talsec_security.security.api

/**
 * The host app's configuration of the protection: the app identity it expects, where reports go,
 * and what the suspicious-app scan looks for.
 */
class TalsecConfig @JvmOverloads constructor(
    val expectedPackageName: String,
    val expectedSigningCertificateHashes: Array<String>,
    val watcherMail: String?,
    val supportedAlternativeStores: Array<String>,
    val isProd: Boolean,
    val blacklistedPackageNames: Array<String>? = null,
    val blacklistedHashes: Array<String>? = null,
    val suspiciousPermissions: Array<Array<String>>? = null,
    val whitelistedInstallationSources: Array<String>? = null,
)
