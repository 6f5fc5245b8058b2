package com.zallador.talsec.security

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import com.zallador.talsec_security.security.api.SuspiciousAppInfo
import java.io.File
import java.nio.charset.StandardCharsets
import java.security.MessageDigest

/**
 * Scans installed packages against a security baseline and reports discovered threats.
 *
 * A package is flagged when its name is on the configured package list, its APK hash is on the
 * configured hash list, it holds a configured permission combination together with an untrusted
 * installer, or it was installed by an untrusted installer. Each finding is collected into a
 * [JsonSection] and reported through the base reporter.
 *
 * @param reporter Dispatcher passed to the base reporter.
 * @param environment Environment passed to the base reporter.
 * @param config Security baseline supplying package, hash, installer and permission lists; when
 *   `null` scanning is skipped.
 * @param state Monitor whose active state decides whether stored scan state is cleared.
 */
class PackageScanner(
    reporter: ReportDispatcher,
    environment: SecurityCallback,
    val config: ScanConfig?,
    val state: Monitor?
) : SuspiciousAppReporter(reporter, environment) {

    /**
     * Enumerates all installed packages and reports any that match the security baseline.
     *
     * Flagged packages are grouped into [JsonSection] entries and reported, and a
     * [SuspiciousAppInfo] entry is collected for each flagged package.
     *
     * @param context The application context used to access [PackageManager].
     */
    fun scanInstalledApps(context: Context) {
        config ?: return

        val detected = mutableSetOf<JsonSection>()
        val gRPCAppInfos = mutableSetOf<SuspiciousAppInfo>()
        val pm = context.packageManager
        reportSuspicious(evaluate {
            var installedPackages = pm.getInstalledPackages(
                PackageManager.GET_PERMISSIONS or PackageManager.GET_META_DATA
            )

            // clear stored scan state while the monitor reports active
            if (state?.isActive() == true) {
                ScanCache.clearSkipped()
                ScanCache.clearScanTimes()
            }

            for (pInfo in installedPackages) {
                if (ScanCache.contains(pInfo.packageName)) continue

                // app has not been updated since last time we scanned it
                if (ScanCache.isScannedAt(
                        pInfo.packageName,
                        pInfo.lastUpdateTime
                    )
                ) continue

                val section = JsonSection()
                val threat = checkPackage(pm, pInfo, section)

                // we have found a threat
                threat?.let {
                    if (section.entries.isNotEmpty()) {
                        detected.add(section)
                    }
                    gRPCAppInfos.add(SuspiciousAppInfo(pInfo, it))
                    // no threat
                } ?: run {
                    ScanCache.storeScanTime(pInfo.packageName, pInfo.lastUpdateTime)
                }
            }
            if (detected.isNotEmpty()) {
                reportSections(detected)
            }
            CheckResult(gRPCAppInfos.isEmpty(), true, true)
        }, ArrayList(gRPCAppInfos))
    }

    /**
     * Runs all threat checks against a single package and returns the threat type found.
     *
     * Precedence is: list match or hash match → (permission check && installer check) → installer-only.
     * Any findings are written into the provided [JsonSection].
     *
     * @param manager The [PackageManager] used to resolve installer metadata.
     * @param packageInfo The package to evaluate.
     * @param section The [JsonSection] into which entry details are added.
     * @return The threat type string, or `null` if the package is clean.
     */
    fun checkPackage(
        manager: PackageManager,
        packageInfo: PackageInfo,
        section: JsonSection
    ): String? {
        if (matchesPackageList(packageInfo, section) || matchesSignatureHash(packageInfo, section)) {
            return decodeString(byteArrayOf(), byteArrayOf())
        }
        if (checkPermissions(packageInfo, section) && checkInstaller(manager, packageInfo, section)) {
            return decodeString(byteArrayOf(), byteArrayOf())
        }
        if (checkInstaller(manager, packageInfo, section)) {
            return decodeString(byteArrayOf(), byteArrayOf())
        }
        return null
    }

    /**
     * Returns `true` if the package name appears in the configured package list and adds an
     * entry with its list index to [section].
     */
    fun matchesPackageList(packageInfo: PackageInfo, section: JsonSection): Boolean {
        val pList = config?.getBlacklistedPackageNames()
        if (!pList.isNullOrEmpty()) {
            val index = pList.indexOf(packageInfo.packageName)
            if (index >= 0) {
                section.addEntry(KeyValuePair(decodeString(byteArrayOf(), byteArrayOf()), "$index"))
                return true
            }
        }
        return false
    }

    /**
     * Returns `true` if the hash of the package's APK file matches one of the configured hashes
     * and adds an entry to [section].
     */
    fun matchesSignatureHash(
        packageInfo: PackageInfo,
        section: JsonSection
    ): Boolean {
        val hashes = config?.getBlacklistedHashes()
        if (!hashes.isNullOrEmpty()) {
            val filePath = packageInfo.applicationInfo?.sourceDir
            if (filePath != null) {
                val hash = hashFile(File(filePath))
                if (hashes.contains(hash)) {
                    section.addEntry(KeyValuePair(decodeString(byteArrayOf(), byteArrayOf()), hash))
                    return true
                }
            }
        }
        return false
    }

    /**
     * Returns `true` if the package was installed by a source that is neither the built-in trusted
     * installer nor on the configured trusted-installer list, and adds an entry to [section].
     */
    fun checkInstaller(
        manager: PackageManager,
        packageInfo: PackageInfo,
        section: JsonSection
    ): Boolean {

        // skip system apps and apps under the excluded source paths
        if (isTrustedApp(packageInfo)) return false

        val packageName = packageInfo.packageName

        val installerPackageName =
            try {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    manager.getInstallerPackageName(packageName)
                        ?: decodeString(byteArrayOf(), byteArrayOf())
                } else {
                    manager.getInstallSourceInfo(packageName).initiatingPackageName
                        ?: decodeString(byteArrayOf(), byteArrayOf())
                }
            } catch (e: Exception) {
                decodeString(byteArrayOf(), byteArrayOf())
            }

        if (isUntrustedInstaller(installerPackageName)) {
            section.addEntry(KeyValuePair(decodeString(byteArrayOf(), byteArrayOf()), installerPackageName))
            return true
        }
        return false
    }

    fun isUntrustedInstaller(installer: String): Boolean {
        var installerTrusted = decodeString(byteArrayOf(), byteArrayOf()) == installer

        installerTrusted = installerTrusted || (config?.getWhitelistedInstallationSources()?.contains(installer) ?: false)

        return !installerTrusted
    }

    /**
     * Returns `true` if the package has been granted every permission of one of the permission
     * combinations listed in the security baseline and adds an entry to [section].
     */
    fun checkPermissions(
        packageInfo: PackageInfo,
        section: JsonSection
    ): Boolean {
        val permissions: Array<String> = packageInfo.requestedPermissions?.asList()?.toTypedArray() ?: return false
        val flags: IntArray = packageInfo.requestedPermissionsFlags ?: return false

        val suspiciousPermLists = config?.getSuspiciousPermissions()
        if (!suspiciousPermLists.isNullOrEmpty()) {
            val requestedPermissions: MutableList<String> = mutableListOf()
            for (i in permissions.indices) {
                if (flags[i] and PackageInfo.REQUESTED_PERMISSION_GRANTED != 0) {
                    requestedPermissions.add(permissions[i])
                }
            }
            // convert to set for fast lookup
            val permissionSet: Set<String> =
                requestedPermissions.toSet()

            iterateLists@ for (list in suspiciousPermLists) {
                if (list.isNotEmpty()) {
                    for (perm in list) {
                        if (!permissionSet.contains(perm)) {
                            continue@iterateLists
                        }
                    }
                    section.addEntry(
                        NamedStringList(decodeString(byteArrayOf(), byteArrayOf()), list)
                    )
                    return true
                }
            }
        }
        return false
    }

    /** Returns `true` if the package's APK path starts with one of the two excluded prefixes. */
    fun isInAppDirectory(packageInfo: PackageInfo): Boolean {
        val sourceDir = packageInfo.applicationInfo?.sourceDir
        return (sourceDir?.startsWith(decodeString(byteArrayOf(), byteArrayOf())) == true ||
            sourceDir?.startsWith(decodeString(byteArrayOf(), byteArrayOf())) == true)
    }

    /** Returns `true` if the package is a system app or lies under one of the excluded paths. */
    fun isTrustedApp(packageInfo: PackageInfo): Boolean {
        return isSystemApp(packageInfo) || isInAppDirectory(packageInfo)
    }

    /** Returns `true` if the package has the [ApplicationInfo.FLAG_SYSTEM] or [ApplicationInfo.FLAG_UPDATED_SYSTEM_APP] flag set. */
    fun isSystemApp(packageInfo: PackageInfo): Boolean {
        return (packageInfo.applicationInfo?.flags
            ?: 0) and (ApplicationInfo.FLAG_SYSTEM or ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0
    }

    /**
     * Computes a digest of the contents of [file].
     *
     * @return The hex-encoded digest, or `null` if hashing fails.
     */
    fun hashFile(file: File): String? {
        return try {
            val md = MessageDigest.getInstance(decodeString(byteArrayOf(), byteArrayOf()))
            file.inputStream().use { fis ->
                val buffer = ByteArray(8192)
                var bytesRead: Int
                while (fis.read(buffer).also { bytesRead = it } != -1) {
                    md.update(buffer, 0, bytesRead)
                }
            }
            md.digest().toHex()
        } catch (e: Exception) {
            null
        }
    }

    /** Triggers a full installed-app scan using the supplied [context]. */
    override fun initialize(context: Context) {
        scanInstalledApps(context)
    }

    /** Converts a byte array to its hex string representation. */
    fun ByteArray.toHex(): String = joinToString(separator = "") { byte ->
        decodeString(byteArrayOf(), byteArrayOf()).format(byte)
    }

    companion object {

        /** Decodes an obfuscated string constant and returns it interned. */
        private fun decodeString(data: ByteArray, key: ByteArray): String {
            decode(data, key)
            return String(data, StandardCharsets.UTF_8).intern()
        }

        /** Decodes [data] in place using [key]; written as a flattened state machine. */
        @JvmStatic
        private fun decode(data: ByteArray, key: ByteArray) {
            val source = data
            lateinit var keyBytes: ByteArray
            var tailPos = 0
            var wordPos = 0
            var tailNext = 0
            var state = -894652659
            lateinit var buffer: ByteArray
            while (true) {
                val highBit = (state and 0x1000000) * (state or 0x1000000) +
                    (state and 0x1000000.inv()) * (state.inv() and 0x1000000)
                val shifted = state ushr 8
                val merged = shifted + highBit - (shifted and highBit)
                val selector = (merged xor 0x56e7650f) + (merged and 0x56e7650f) * 2
                var flag = 1
                when (selector - 1434379843 + (selector.inv() and 0x557ee643) * 2) {
                    -1970406716 -> {
                        val length = buffer.size
                        val negPos = 0 - tailPos
                        val notNegPos = negPos.inv()
                        val target = (length or negPos) - (0x23ed3929 and notNegPos and length) +
                            ((negPos or 0x23ed3929) and length)
                        val current = keyBytes[target]
                        val otherLength = buffer.size
                        val other = keyBytes[(otherLength xor notNegPos) + (negPos or otherLength) * 2 + 1]
                        val negCurrent = 0 - current
                        keyBytes[target] = ((2 * (other.toInt() and negCurrent.inv()).toByte()).toByte() -
                            (other.toInt() xor negCurrent).toByte()).toByte()
                        state = -34715366
                    }
                    -1882653318 -> {
                        val pos3 = wordPos - 1 - (wordPos or -4)
                        val keyTop = keyBytes[pos3].toInt()
                        val keyHigh = (keyTop and 0x1000000) * (keyTop or 0x1000000) +
                            (keyTop and 0x1000000.inv()) * (keyTop.inv() and 0x1000000)
                        val pos2 = wordPos + 3 + ((-1 - wordPos) or -3)
                        val keyMid = keyBytes[pos2].toInt() and 0xff
                        val keyMidShifted = keyMid * (keyMid.inv() and 0x10000)
                        val keyUpper = ((keyHigh or (0x45bca602 or keyMidShifted.inv())) -
                            ((keyMidShifted and 0x45bca602) or keyHigh)).inv()
                        val pos1 = IndexMix.compute(0x29123d34 and wordPos, wordPos, 1, 0x29123d35 and wordPos)
                        val keyLow = keyBytes[pos1].toInt() and 0xff
                        val keyPartial = (keyUpper.inv() and (keyLow * (keyLow.inv() and 0x100))) + keyUpper
                        val keyWord = keyPartial - 1 - ((keyBytes[wordPos].toInt() and 0xff).inv() or keyPartial)
                        val dataTop = buffer[pos3].toInt()
                        val dataHigh = (dataTop and 0x1000000) * (dataTop or 0x1000000) +
                            (0x1000000.inv() and dataTop) * (dataTop.inv() and 0x1000000)
                        val dataMid = buffer[pos2].toInt() and 0xff
                        val dataMidShifted = dataMid * (dataMid.inv() and 0x10000)
                        val dataUpper = ((dataHigh or (dataMidShifted.inv() or 0xe56f6087.toInt())) -
                            ((dataMidShifted and 0xe56f6087.toInt()) or dataHigh)).inv()
                        val dataLow = buffer[pos1].toInt() and 0xff
                        val dataLowShifted = dataLow * (dataLow.inv() and 0x100)
                        val dataFirst = buffer[wordPos].toInt() and 0xff
                        val dataWord = ((dataLowShifted + dataUpper - (dataLowShifted and dataUpper)) and dataFirst.inv()) +
                            dataFirst
                        val keyWordDouble = keyWord.toDouble()
                        val shiftedKey = keyWord shl
                            ((if (keyWordDouble < Double.NaN) -1 else if (keyWordDouble == Double.NaN) 0 else 1) ushr 31)
                        val mixedWord = shiftedKey + dataWord - (shiftedKey and dataWord) * 2
                        val result = 659933421 - ((mixedWord and 2) or (-1983400303 - mixedWord))
                        buffer[wordPos] = result.toByte()
                        buffer[pos1] = (result ushr 8).toByte()
                        buffer[pos2] = (result ushr 16).toByte()
                        buffer[pos3] = (result ushr 24).toByte()
                        wordPos = (wordPos xor 4) + (wordPos and 4) * 2
                        val length = buffer.size
                        val negRemainder = 0 - buffer.size % 4
                        val limit = ((length xor negRemainder) + (length and negRemainder) * 2).toLong()
                        val more = (wordPos.toLong().compareTo(limit) ushr 31) and 1
                        state = if (more != 0) 196573321 else 145880015
                        if (more != 0) {
                            state = -826922365
                        }
                    }
                    -625567707 -> return
                    172635213 -> {
                        val length = buffer.size
                        val negNext = 0 - tailNext
                        val value = keyBytes[(length xor negNext) + (length and negNext) * 2].toDouble()
                        if ((if (value < Double.NaN) -1 else if (value == Double.NaN) 0 else 1) <= -1) {
                            flag = 0
                        }
                        state = if (flag != 0) -34715366 else 196573321
                        tailPos = tailNext
                    }
                    614184219 -> {
                        val length = buffer.size
                        val negPos = 0 - tailPos
                        val offset = OffsetMix.compute(negPos, -4, 1, length)
                        val dataLength = buffer.size
                        val dataByte = buffer[(dataLength xor negPos) + (dataLength and negPos) * 2]
                        val keyLength = buffer.size
                        val pos = 0 - negPos
                        val keyByte = keyBytes[(pos.inv() and keyLength) * 2 - (keyLength xor pos)]
                        buffer[SlotMix.compute(0, (length and 2) or offset, negPos * 3, 1)] =
                            ((keyByte + dataByte).toByte() -
                                (2 * (keyByte.toInt() and dataByte.toInt()).toByte()).toByte()).toByte()
                        tailNext = (0xebda5001.toInt() or tailPos) + (0x1425affe or tailPos)
                        val below = (tailPos.toLong().compareTo(2L) ushr 31) and 1
                        state = if (below != 0) 196573321 else 1298988808
                        if (below != 0) {
                            state = -518432968
                        }
                    }
                    835516413 -> {
                        val length = data.size
                        val remainder = 0 - (0 - data.size % 4)
                        if ((length xor remainder) - (length.inv() and remainder) * 2 <= 0) {
                            flag = 0
                        }
                        state = if (flag != 0) 196573321 else 145880015
                        if (flag != 0) {
                            state = -826922365
                        }
                        keyBytes = key
                        buffer = source
                        wordPos = 0
                    }
                    1888416065 -> {
                        tailNext = buffer.size % 4
                        val below = (tailNext.toLong().compareTo(1L) ushr 31) and 1
                        state = if (below != 0) 196573321 else 1298988808
                        if (below != 0) {
                            state = -518432968
                        }
                    }
                    else -> state = 196573321
                }
            }
        }
    }
}
