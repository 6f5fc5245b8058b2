package com.zallador.talsec.security

/**
 * The suspicious-app scan's cache for the life of the process: the packages found clean with the
 * update time they were scanned at, and the configuration that the cache was built for.
 */
object SecureStorage2 {
    private val primary = mutableSetOf<String>()
    private val secondary = mutableMapOf<String, Long>()
    private var tertiary: String? = null

    @JvmStatic
    @Synchronized
    fun contains(name: String): Boolean = name in primary

    @JvmStatic
    @Synchronized
    fun matchesLong(name: String, value: Long): Boolean = secondary[name] == value

    @JvmStatic
    @Synchronized
    fun storeLong(name: String, value: Long) {
        secondary[name] = value
    }

    @JvmStatic
    @Synchronized
    fun clearPrimary() = primary.clear()

    @JvmStatic
    @Synchronized
    fun clearSecondary() = secondary.clear()

    @JvmStatic
    @Synchronized
    fun readTertiary(key: String): String? = tertiary?.takeIf { it == key }

    @JvmStatic
    @Synchronized
    fun storeTertiary(key: String) {
        tertiary = key
    }
}
