/*
 * Flags three threats and reports them through the inherited reporter: a last known location
 * marked as mocked, an installed app that is listed or requests a given permission, and a tracked
 * speed above MAX_SPEED. The constructor resolves the location service, primes the speed tracker
 * and snapshots installed packages. runCheck, also reached from initialize, wraps buildResult in
 * evaluate and passes the outcome to process. Each check that fires records an event and detail
 * pair with putDetail before returning true.
 */
package com.zallador.talsec.security

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build

/**
 * Checks the last known location for mocking, installed apps that request a given permission,
 * and the speed reported by the speed tracker.
 */
internal class MockLocationAndAppDetector(
    dispatcher: ReportDispatcher,
    callback: SecurityCallback,
    context: Context
) : BaseReporter(dispatcher, callback) {
    /**
     * Nullable because the cast keeps a null from getSystemService; every use goes through a safe
     * call, so a missing service reads as no mock location.
     */
    private val locationManager: LocationManager?
    private val speedMonitor: SpeedTracker
    /**
     * Captured once in init, so packages installed later are not seen by hasSuspiciousApp; null
     * when the context has no package manager.
     */
    private var installedPackages: List<PackageInfo>?

    init {
        val serviceName = byteArrayOf()
        decode(serviceName, byteArrayOf())
        val systemService = serviceName.toString(Charsets.UTF_8).intern()
        locationManager = context.getSystemService(systemService) as LocationManager?
        speedMonitor = SpeedTracker(context)
        // Runs at construction, before initialize can reach isSpeeding, which returns false while
        // hasLocation reports none.
        speedMonitor.updateLastLocation()
        val packageManager = context.packageManager
        installedPackages =
            packageManager?.getInstalledPackages(PackageManager.GET_PERMISSIONS)
    }

    companion object {
        val DECODED_TEXT: String
        const val MAX_SPEED = 1000

        /**
         * Membership here counts as suspicious in hasSuspiciousApp, provided the package survives
         * the system-app filter.
         */
        val EXEMPT_PACKAGES: List<String>

        init {
            val text = byteArrayOf()
            decode(text, byteArrayOf())
            DECODED_TEXT = text.toString(Charsets.UTF_8).intern()

            val first = byteArrayOf()
            decode(first, byteArrayOf())
            val firstName = first.toString(Charsets.UTF_8).intern()
            val second = byteArrayOf()
            decode(second, byteArrayOf())
            val secondName = second.toString(Charsets.UTF_8).intern()
            val third = byteArrayOf()
            decode(third, byteArrayOf())
            val thirdName = third.toString(Charsets.UTF_8).intern()
            val fourth = byteArrayOf()
            decode(fourth, byteArrayOf())
            val fourthName = fourth.toString(Charsets.UTF_8).intern()
            val fifth = byteArrayOf()
            decode(fifth, byteArrayOf())
            EXEMPT_PACKAGES = listOf(
                firstName,
                secondName,
                thirdName,
                fourthName,
                fifth.toString(Charsets.UTF_8).intern()
            )
        }

        private fun buildResult(
            detector: MockLocationAndAppDetector,
            context: Context
        ): CheckResult {
            // All three checks run into locals before combining, so every firing check records its
            // detail even after an earlier one found a threat; details are added in mock, app,
            // speed order.
            val isMockLocation = detector.isMockLocation(context)
            val hasSuspiciousApp = detector.hasSuspiciousApp()
            val isMalware = detector.isSpeeding()

            val hasThreat = isMockLocation or hasSuspiciousApp or isMalware
            // The first flag is true only when none of the three checks fired.
            return CheckResult(!hasThreat, true, true)
        }

        /** Decodes [data] in place with [key]. */
        private fun decode(data: ByteArray, key: ByteArray) {
            // Whole 4-byte words: little-endian data word XOR (little-endian key word + offset)
            val wholeLength = data.size - data.size % 4
            // Example for a 6-byte array: wholeLength is 6 - 6 % 4 = 4, so one word at offset 0 is
            // handled here and indices 4 and 5 go to the trailing loop. key must be at least as
            // long as data, since it is indexed at every data offset.
            var offset = 0
            while (offset < wholeLength) {
                // The top byte is left unmasked because shifting it left 24 places drops its
                // sign-extension bits anyway.
                val keyWord = (key[offset].toInt() and 0xff) or
                        ((key[offset + 1].toInt() and 0xff) shl 8) or
                        ((key[offset + 2].toInt() and 0xff) shl 16) or
                        (key[offset + 3].toInt() shl 24)
                val dataWord = (data[offset].toInt() and 0xff) or
                        ((data[offset + 1].toInt() and 0xff) shl 8) or
                        ((data[offset + 2].toInt() and 0xff) shl 16) or
                        (data[offset + 3].toInt() shl 24)
                // Int addition wraps on overflow, keeping a 32-bit word; the result is written
                // back low byte first, the same order it was read in.
                val result = (keyWord + 418000873) xor dataWord
                data[offset] = result.toByte()
                data[offset + 1] = (result ushr 8).toByte()
                data[offset + 2] = (result ushr 16).toByte()
                data[offset + 3] = (result ushr 24).toByte()
                offset += 4
            }
            // Trailing bytes: plain XOR with the key byte at the same index
            var remaining = data.size % 4
            // For 6 bytes, remaining starts at 2, giving index 4 then index 5.
            while (remaining >= 1) {
                val index = data.size - remaining
                data[index] = (key[index].toInt() xor data[index].toInt()).toByte()
                remaining--
            }
        }
    }

    override fun initialize(context: Context) {
        runCheck(context)
    }

    fun runCheck(context: Context) {
        // Whatever evaluate makes of the lambda's result is handed to process.
        val check = evaluate { buildResult(this, context) }
        process(check)
    }

    fun isMockLocation(context: Context): Boolean {
        val permissionName = byteArrayOf()
        decode(permissionName, byteArrayOf())
        val fallback = permissionName.toString(Charsets.UTF_8).intern()

        // Without the permission the check reports no mock and skips the location lookup entirely.
        if (!PackageChecks.hasPermission(context, fallback)) {
            return false
        }

        val providerName = byteArrayOf()
        decode(providerName, byteArrayOf())
        val location = locationManager?.getLastKnownLocation(providerName.toString(Charsets.UTF_8).intern())
        // Below API 31 the older isFromMockProvider flag is read, otherwise isMock; a null
        // location or location manager yields false.
        val mocked = when {
            Build.VERSION.SDK_INT < Build.VERSION_CODES.S -> location?.isFromMockProvider ?: false
            else -> location?.isMock ?: false
        }
        if (mocked) {
            val mockEvent = byteArrayOf()
            decode(mockEvent, byteArrayOf())
            val mockEventText = mockEvent.toString(Charsets.UTF_8).intern()
            val mockDetail = byteArrayOf()
            decode(mockDetail, byteArrayOf())
            putDetail(mockEventText, mockDetail.toString(Charsets.UTF_8).intern())
        }
        return mocked
    }

    fun hasSuspiciousApp(): Boolean {
        val permissionName = byteArrayOf()
        decode(permissionName, byteArrayOf())
        val fallback = permissionName.toString(Charsets.UTF_8).intern()

        // Packages with no applicationInfo are dropped as not suspicious; a null snapshot or an
        // empty filtered list gives false.
        val suspicious = installedPackages
            ?.filter { packageInfo ->
                packageInfo.applicationInfo?.let { !PackageChecks.isUnupdatedSystemApp(it) } ?: false
            }
            ?.any { packageInfo ->
                packageInfo.packageName in EXEMPT_PACKAGES ||
                        PackageChecks.hasRequestedPermission(packageInfo, fallback)
            } ?: false

        if (suspicious) {
            val appEvent = byteArrayOf()
            decode(appEvent, byteArrayOf())
            val appEventText = appEvent.toString(Charsets.UTF_8).intern()
            val appDetail = byteArrayOf()
            decode(appDetail, byteArrayOf())
            putDetail(appEventText, appDetail.toString(Charsets.UTF_8).intern())
        }
        return suspicious
    }

    fun isSpeeding(): Boolean {
        // With no tracked location the speed is not read and no detail is recorded.
        if (!speedMonitor.hasLocation()) {
            return false
        }
        // Strict comparison: a speed of exactly MAX_SPEED is not speeding, one above it is.
        val speeding = speedMonitor.getSpeed() > MAX_SPEED
        if (speeding) {
            val speedEvent = byteArrayOf()
            decode(speedEvent, byteArrayOf())
            val speedEventText = speedEvent.toString(Charsets.UTF_8).intern()
            val detail = byteArrayOf()
            decode(detail, byteArrayOf())
            putDetail(speedEventText, detail.toString(Charsets.UTF_8).intern())
        }
        return speeding
    }
}
