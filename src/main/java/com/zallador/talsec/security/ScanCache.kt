package com.zallador.talsec.security

/**
 * The suspicious-app scan's cache for the life of the process: the packages found clean with the
 * update time they were scanned at, and the configuration that the cache was built for.
 */
object ScanCache {
    private val skipped = mutableSetOf<String>()
    private val scanTimes = mutableMapOf<String, Long>()
    private var configKey: String? = null

    @JvmStatic
    @Synchronized
    fun contains(name: String): Boolean = name in skipped

    @JvmStatic
    @Synchronized
    fun isScannedAt(name: String, value: Long): Boolean = scanTimes[name] == value

    @JvmStatic
    @Synchronized
    fun storeScanTime(name: String, value: Long) {
        scanTimes[name] = value
    }

    @JvmStatic
    @Synchronized
    fun clearSkipped() = skipped.clear()

    @JvmStatic
    @Synchronized
    fun clearScanTimes() = scanTimes.clear()

    @JvmStatic
    @Synchronized
    fun readConfigKey(key: String): String? = configKey?.takeIf { it == key }

    @JvmStatic
    @Synchronized
    fun storeConfigKey(key: String) {
        configKey = key
    }
}
