/*
 * Decides whether the device's current Wi-Fi connection is flagged as vulnerable, and records a
 * pair of detail strings describing what it found. On API 31 and later the connected network's
 * security type is read straight from WifiInfo. On older releases the connected SSID is matched
 * against the Wi-Fi manager's scan results, and that entry's capability string is inspected. Both
 * paths first need the active network to use Wi-Fi and two permissions to be granted, and every
 * string they use is produced at run time by the private decrypt routine rewriting a byte array
 * before UTF-8 decoding.
 */
package com.zallador.talsec.security

import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build
import androidx.core.content.ContextCompat
import java.nio.charset.StandardCharsets
import java.util.Locale

/**
 * WifiSecurityCheck is responsible for checking of encryption of connected Wi-Fi network.
 */
class WifiSecurityCheck(
    checkContext: ReportDispatcher,
    environment: SecurityCallback,
) : ProcessTaskBase(checkContext, environment) {

    /**
     * Override that runs the whole check at once with the supplied context.
     */
    override fun initialize(context: Context) {
        checkWifiSecurity(context)
    }

    /**
     * Method checkWifiSecurity is responsible for starting the
     * new wifi security check.
     *
     * @param context to get instances using contexts.
     */
    fun checkWifiSecurity(context: Context) {
        // The lambda calls createResult with this instance and the context; whatever evaluate
        // returns for it is passed on to process.
        process(evaluate { createResult(this, context) })
    }

    /**
     * Method is responsible for checking the configuration data
     * of the wifi security system.
     *
     * @param info is used to gain the current networks security type.
     */
    fun checkSecurityType(info: WifiInfo): Boolean {
        // All decoded strings in this method are read as UTF-8.
        val charset = StandardCharsets.UTF_8
        // WifiInfo.getCurrentSecurityType exists only from API 31, which is why
        // checkWifiConnection calls this method only on Android S and later. Unknown, open and WEP
        // networks each record their own detail pair and return true; every other security type
        // returns false without recording anything.
        when (info.currentSecurityType) {
            WifiInfo.SECURITY_TYPE_UNKNOWN -> putDetail(
                String(byteArrayOf().also { decrypt(it, byteArrayOf()) }, charset).intern(),
                String(byteArrayOf().also { decrypt(it, byteArrayOf()) }, charset).intern()
            )
            WifiInfo.SECURITY_TYPE_OPEN -> putDetail(
                String(byteArrayOf().also { decrypt(it, byteArrayOf()) }, charset).intern(),
                String(byteArrayOf().also { decrypt(it, byteArrayOf()) }, charset).intern()
            )
            WifiInfo.SECURITY_TYPE_WEP -> putDetail(
                String(byteArrayOf().also { decrypt(it, byteArrayOf()) }, charset).intern(),
                String(byteArrayOf().also { decrypt(it, byteArrayOf()) }, charset).intern()
            )
            else -> return false
        }
        return true
    }

    /**
     * Pre-API-31 path: finds the scan entry for the connected network and classifies its
     * capability string. It records a detail and returns true for a recognised case, or returns
     * false when no scan entry matches or no branch applies.
     */
    fun checkScanResults(info: WifiInfo, manager: WifiManager): Boolean {
        val charset = StandardCharsets.UTF_8
        var ssid = info.ssid
        // removeSurrounding drops the decoded text only when the SSID both starts and ends with
        // it; otherwise the SSID is left as is.
        ssid = ssid.removeSurrounding(
            String(byteArrayOf().also { decrypt(it, byteArrayOf()) }, charset).intern()
        )
        // scanResults may be null; the safe call then makes result null and the method returns
        // false.
        val scanResults = manager.scanResults
        // SSIDs are compared ignoring case. When several access points broadcast the same name,
        // the first entry in the list decides.
        val result = scanResults?.firstOrNull { it.SSID?.equals(ssid, ignoreCase = true) == true }
        val capabilities = (result ?: return false).capabilities
        // Upper-casing with Locale.ROOT keeps the token matches below independent of the device
        // language; a Turkish locale, for example, would otherwise turn i into a dotted capital I.
        val capabilitiesUpperCase = capabilities.uppercase(Locale.ROOT)
        // Branches are tested top to bottom and only the first true one records a detail, so a
        // capability string matching several conditions is classified by the earliest of them.
        when {
            capabilitiesUpperCase.contains(
                String(byteArrayOf().also { decrypt(it, byteArrayOf()) }, charset).intern()
            ) -> putDetail(
                String(byteArrayOf().also { decrypt(it, byteArrayOf()) }, charset).intern(),
                String(byteArrayOf().also { decrypt(it, byteArrayOf()) }, charset).intern()
            )
            // Taken when none of three decoded tokens occurs anywhere in the capability string.
            !capabilitiesUpperCase.contains(
                String(byteArrayOf().also { decrypt(it, byteArrayOf()) }, charset).intern()
            ) && !capabilitiesUpperCase.contains(
                String(byteArrayOf().also { decrypt(it, byteArrayOf()) }, charset).intern()
            ) && !capabilitiesUpperCase.contains(
                String(byteArrayOf().also { decrypt(it, byteArrayOf()) }, charset).intern()
            ) -> putDetail(
                String(byteArrayOf().also { decrypt(it, byteArrayOf()) }, charset).intern(),
                String(byteArrayOf().also { decrypt(it, byteArrayOf()) }, charset).intern()
            )
            // Requires the first token, rejects a string holding both of the paired tokens
            // together, and excludes three further tokens. All tests are substring matches, so a
            // token also matches inside a longer word.
            capabilitiesUpperCase.contains(
                String(byteArrayOf().also { decrypt(it, byteArrayOf()) }, charset).intern()
            ) && !capabilitiesUpperCase.contains(
                String(byteArrayOf().also { decrypt(it, byteArrayOf()) }, charset).intern()
            ) && !(capabilitiesUpperCase.contains(
                String(byteArrayOf().also { decrypt(it, byteArrayOf()) }, charset).intern()
            ) && capabilitiesUpperCase.contains(
                String(byteArrayOf().also { decrypt(it, byteArrayOf()) }, charset).intern()
            )) && !capabilitiesUpperCase.contains(
                String(byteArrayOf().also { decrypt(it, byteArrayOf()) }, charset).intern()
            ) && !capabilitiesUpperCase.contains(
                String(byteArrayOf().also { decrypt(it, byteArrayOf()) }, charset).intern()
            ) -> putDetail(
                String(byteArrayOf().also { decrypt(it, byteArrayOf()) }, charset).intern(),
                String(byteArrayOf().also { decrypt(it, byteArrayOf()) }, charset).intern()
            )
            // Catches capability strings that are blank (empty or only whitespace), or that equal
            // one of two decoded values exactly rather than merely containing them.
            capabilitiesUpperCase.isBlank() ||
                capabilitiesUpperCase == String(byteArrayOf().also { decrypt(it, byteArrayOf()) }, charset).intern() ||
                capabilitiesUpperCase == String(byteArrayOf().also { decrypt(it, byteArrayOf()) }, charset).intern() ->
                putDetail(
                    String(byteArrayOf().also { decrypt(it, byteArrayOf()) }, charset).intern(),
                    String(byteArrayOf().also { decrypt(it, byteArrayOf()) }, charset).intern()
                )
            else -> return false
        }
        return true
    }

    /**
     * Returns true only when both permissions are granted, a Wi-Fi manager and its connection info
     * are available, and the version-specific check recorded a finding; every other path returns
     * false.
     */
    fun checkWifiConnection(context: Context): Boolean {
        val charset = StandardCharsets.UTF_8
        val firstPermissionGranted = ContextCompat.checkSelfPermission(
            context,
            String(byteArrayOf().also { decrypt(it, byteArrayOf()) }, charset).intern()
        ) == PackageManager.PERMISSION_GRANTED
        val secondPermissionGranted = ContextCompat.checkSelfPermission(
            context,
            String(byteArrayOf().also { decrypt(it, byteArrayOf()) }, charset).intern()
        ) == PackageManager.PERMISSION_GRANTED
        // A single missing permission ends the check with false, which createResult turns into a
        // vulnerable result.
        val isValidPermission = firstPermissionGranted && secondPermissionGranted
        // if permissions are not granted
        if (!isValidPermission) {
            return false
        }
        // The service is looked up on the application context. The nullable cast lets a null
        // service fall through to the final return false instead of throwing.
        val wifiManager = context.applicationContext.getSystemService(
            String(byteArrayOf().also { decrypt(it, byteArrayOf()) }, charset).intern()
        ) as WifiManager?
        wifiManager?.connectionInfo?.let { wifiInfo ->
            try {
                // An exception from either branch is swallowed by the catch below, and the method
                // then falls through to return false.
                return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    checkSecurityType(wifiInfo)
                } else {
                    checkScanResults(wifiInfo, wifiManager)
                }
            } catch (e: Exception) {
                // a failed check leaves the result false
            }
        }
        return false
    }

    /**
     * Looks only at the currently active network. It returns true just when that network's
     * capabilities include the Wi-Fi transport, and false when there is no connectivity service,
     * no active network or no capabilities for it.
     */
    fun isWifiActive(context: Context): Boolean {
        val connectivityManager = context.getSystemService(
            String(byteArrayOf().also { decrypt(it, byteArrayOf()) }, StandardCharsets.UTF_8).intern()
        ) as ConnectivityManager?
        connectivityManager?.activeNetwork?.let {
            connectivityManager.getNetworkCapabilities(it)?.let { networkCapabilities ->
                return networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
            }
        }
        return false
    }

    /**
     * Each constant is decoded once, when the companion is initialised, and interned so equal
     * decoded text shares a single instance.
     */
    companion object {
        /**
         * JvmField exposes the value to Java as a static field on the outer class instead of
         * through a getter.
         */
        @JvmField
        val TEXT_ALPHA: String = String(byteArrayOf().also { decrypt(it, byteArrayOf()) }, StandardCharsets.UTF_8).intern()
        @JvmField
        val TEXT_BRAVO: String = String(byteArrayOf().also { decrypt(it, byteArrayOf()) }, StandardCharsets.UTF_8).intern()
        @JvmField
        val TEXT_CHARLIE: String = String(byteArrayOf().also { decrypt(it, byteArrayOf()) }, StandardCharsets.UTF_8).intern()
        @JvmField
        val TEXT_DELTA: String = String(byteArrayOf().also { decrypt(it, byteArrayOf()) }, StandardCharsets.UTF_8).intern()
        @JvmField
        val TEXT_ECHO: String = String(byteArrayOf().also { decrypt(it, byteArrayOf()) }, StandardCharsets.UTF_8).intern()
        @JvmField
        val TEXT_FOXTROT: String = String(byteArrayOf().also { decrypt(it, byteArrayOf()) }, StandardCharsets.UTF_8).intern()
        @JvmField
        val TEXT_GOLF: String = String(byteArrayOf().also { decrypt(it, byteArrayOf()) }, StandardCharsets.UTF_8).intern()
        @JvmField
        val TEXT_HOTEL: String = String(byteArrayOf().also { decrypt(it, byteArrayOf()) }, StandardCharsets.UTF_8).intern()
        @JvmField
        val TEXT_INDIA: String = String(byteArrayOf().also { decrypt(it, byteArrayOf()) }, StandardCharsets.UTF_8).intern()
        @JvmField
        val TEXT_JULIET: String = String(byteArrayOf().also { decrypt(it, byteArrayOf()) }, StandardCharsets.UTF_8).intern()
        @JvmField
        val TEXT_KILO: String = String(byteArrayOf().also { decrypt(it, byteArrayOf()) }, StandardCharsets.UTF_8).intern()
        @JvmField
        val TEXT_LIMA: String = String(byteArrayOf().also { decrypt(it, byteArrayOf()) }, StandardCharsets.UTF_8).intern()
        @JvmField
        val TEXT_MIKE: String = String(byteArrayOf().also { decrypt(it, byteArrayOf()) }, StandardCharsets.UTF_8).intern()
        @JvmField
        val TEXT_NOVEMBER: String = String(byteArrayOf().also { decrypt(it, byteArrayOf()) }, StandardCharsets.UTF_8).intern()
        @JvmField
        val TEXT_OSCAR: String = String(byteArrayOf().also { decrypt(it, byteArrayOf()) }, StandardCharsets.UTF_8).intern()
        @JvmField
        val TEXT_PAPA: String = String(byteArrayOf().also { decrypt(it, byteArrayOf()) }, StandardCharsets.UTF_8).intern()
        @JvmField
        val TEXT_QUEBEC: String = String(byteArrayOf().also { decrypt(it, byteArrayOf()) }, StandardCharsets.UTF_8).intern()
        @JvmField
        val TEXT_ROMEO: String = String(byteArrayOf().also { decrypt(it, byteArrayOf()) }, StandardCharsets.UTF_8).intern()

        /**
         * With Wi-Fi inactive the result is always vulnerable. With Wi-Fi active it is the
         * negation of checkWifiConnection: true gives false, while false (including missing
         * permissions or a swallowed exception) gives true. The other two constructor arguments
         * are fixed to true.
         */
        @JvmStatic
        fun createResult(check: WifiSecurityCheck, context: Context): CheckResult {
            val isVulnerable = if (check.isWifiActive(context)) !check.checkWifiConnection(context) else true
            return CheckResult(isVulnerable, true, true)
        }

        /**
         * Decodes [data] in place with [key]; the key array is modified as well.
         */
        @JvmStatic
        private fun decrypt(data: ByteArray, key: ByteArray) {
            // source is the same array object as data, not a copy, so every write through buffer
            // lands in the caller's array; keyBuffer likewise aliases key.
            val source = data
            // These lateinit locals are assigned only in the setup branch; any branch reading them
            // earlier would throw.
            lateinit var buffer: ByteArray
            var state = -585497720
            var tailIndex = 0
            var offset = 0
            var tailCount = 0
            lateinit var keyBuffer: ByteArray
            // flattened control flow: each pass derives the next branch from the state value
            while (true) {
                // Each pass mixes the current state through these bit operations and
                // StateArithmetic to pick the branch that runs.
                val stateMasked = (state and 0x1000000) * (state or 0x1000000) +
                    (state and 0xfeffffff.toInt()) * (state.inv() and 0x1000000)
                val stateHigh = state ushr 8
                val folded = ((stateHigh.inv() or 0xf1cb17fb.toInt() or stateMasked) -
                    ((stateHigh and 0xf1cb17fb.toInt()) or stateMasked)).inv()
                val mixedState = -1081514022 - ((folded and 2) or (-10362931 - folded))
                val selector = StateArithmetic.compute(mixedState or 0xe67a7917.toInt(), 2, mixedState, -428181225)
                // state is reset before the branch runs, so a branch that leaves it untouched,
                // such as the key-doubling one, continues from this value. flag is likewise reset
                // to 1 on every pass.
                state = -1057239115
                var flag = 1
                when (selector) {
                    -1819084085 -> {
                        // Tail step. Every index here reduces to length minus tailIndex, because
                        // (a and b.inv()) - (a.inv() and b) equals a - b and (a or b) * 2 - (a xor
                        // b) equals a + b. The written value 2 * (k or d) - k - d equals k xor d,
                        // so the data byte is XORed with the key byte at that position; with 10
                        // bytes and tailIndex 2 that is position 8.
                        val length = buffer.size
                        val negIndex = 0 - tailIndex
                        val lengthForData = buffer.size
                        val back = 0 - negIndex
                        val dataByte = buffer[(lengthForData and back.inv()) - (lengthForData.inv() and back)]
                        val lengthForKey = buffer.size
                        val keyByte = keyBuffer[(lengthForKey or negIndex) -
                            (0x9bfb9859.toInt() and negIndex.inv() and lengthForKey) +
                            ((negIndex or 0x9bfb9859.toInt()) and lengthForKey)]
                        buffer[(length or negIndex) * 2 - (length xor negIndex)] =
                            (((2 * (keyByte.toInt() or dataByte.toInt()).toByte()).toByte() - keyByte).toByte() - dataByte).toByte()
                        // For tailIndex 1 to 4 this yields tailIndex - 1; for example, 3 gives 2.
                        tailCount = 4 - ((5 - tailIndex) or (tailIndex and 2))
                        val current = tailIndex.toLong()
                        val limit = 2L
                        // Comparison idiom used throughout: -1 shifted right by 31 gives 1, while
                        // 0 and 1 give 0, so below is 1 only when tailIndex is less than the
                        // limit.
                        val below = ((if (current < limit) -1 else if (current == limit) 0 else 1) ushr 31) and 1
                        state = if (below != 0) 2100390411 else -897645243
                        if (below != 0) {
                            continue
                        }
                    }
                    -1350640889 -> {
                        // Setup branch. The masked terms cancel, so the test is whether length
                        // minus length mod 4 is at most zero, which clears flag for arrays shorter
                        // than four bytes. 10 bytes gives 8 and keeps flag at 1; 3 bytes gives 0
                        // and clears it.
                        val length = data.size
                        val negRemainder = 0 - data.size % 4
                        if ((length or negRemainder) - (0x3831aa16 and negRemainder.inv() and length) +
                            ((negRemainder or 0x3831aa16) and length) <= 0
                        ) {
                            flag = 0
                        }
                        // The second test repeats the first, so a set flag gives -1469476344 and a
                        // cleared flag gives 1251644638.
                        state = if (flag != 0) -1469476344 else if (flag != 0) -897645243 else 1251644638
                        keyBuffer = key
                        buffer = source
                        offset = 0
                        continue
                    }
                    -477594107 -> {
                        // Key update: both reads hit the same position, length minus tailIndex.
                        // With negated = -b, the expression reduces to (negated or b) + (negated
                        // and b) - 2 * negated, which is 2 * b, so the key byte is doubled modulo
                        // 256; for example, 0x41 becomes 0x82.
                        val length = buffer.size
                        val negIndex = 0 - tailIndex
                        val index = (length or negIndex) - (0xe14783f0.toInt() and negIndex.inv() and length) +
                            ((negIndex or 0xe14783f0.toInt()) and length)
                        val current = keyBuffer[index]
                        val lengthForKey = buffer.size
                        val other = keyBuffer[(negIndex or lengthForKey) * 2 - (lengthForKey xor negIndex)]
                        val negated = 0 - current
                        val merged = negated or other.toInt()
                        keyBuffer[index] = ((merged.toByte() - (2 * negated.toByte()).toByte()).toByte() +
                            (other.toInt() xor negated xor merged).toByte()).toByte()
                        continue
                    }
                    // The only return out of the loop.
                    769572960 -> return
                    // Word step. When offset is a multiple of four, the four indices are offset to
                    // offset + 3 (offset 8 uses bytes 8 to 11). The key and data words are
                    // assembled from those bytes in the same order they are written back below.
                    783648904 -> {
                        val highIndex = offset + 4 + ((-1 - offset) or 0xfffffffc.toInt())
                        val keyHigh = keyBuffer[highIndex].toInt()
                        val keyHighMasked = (keyHigh and 0x1000000) * (keyHigh or 0x1000000) +
                            (keyHigh and 0xfeffffff.toInt()) * (keyHigh.inv() and 0x1000000)
                        val offsetBit = offset and 2
                        val thirdIndex = offset + 2 - offsetBit
                        val keyThird = keyBuffer[thirdIndex].toInt() and 0xff
                        // Multiplying a byte value of 0 to 255 by its inverted bit 16, which is
                        // always set, shifts it left by 16; the second byte below is shifted by 8
                        // the same way.
                        val keyThirdShifted = keyThird * (keyThird.inv() and 0x10000)
                        val keyUpper = ((0x1bdaa809 or keyThirdShifted.inv() or keyHighMasked) -
                            ((keyThirdShifted and 0x1bdaa809) or keyHighMasked)).inv()
                        val secondIndex = offset + 1 - (offset and 1)
                        val keySecond = keyBuffer[secondIndex].toInt() and 0xff
                        val keySecondShifted = keySecond * (keySecond.inv() and 0x100)
                        val keyPartial = ((keyUpper or (keySecondShifted.inv() or 0x4f34c9ef)) -
                            ((keySecondShifted and 0x4f34c9ef) or keyUpper)).inv()
                        val keyFirst = keyBuffer[offset].toInt() and 0xff
                        val keyWord = WordArithmetic.compute(keyPartial, keyFirst, 1, (-1 - keyPartial) or (-1 - keyFirst))
                        val dataHigh = buffer[highIndex].toInt()
                        val dataHighMasked = (dataHigh and 0x1000000) * (dataHigh or 0x1000000) +
                            (0xfeffffff.toInt() and dataHigh) * (dataHigh.inv() and 0x1000000)
                        val dataThird = buffer[thirdIndex].toInt() and 0xff
                        val dataThirdShifted = dataThird * (dataThird.inv() and 0x10000)
                        val dataUpper = LaneArithmetic.compute(
                            dataHighMasked.inv() and 0x622bed86 and dataThirdShifted,
                            dataThirdShifted,
                            dataHighMasked,
                            (0x622bed86 or dataHighMasked) and dataThirdShifted
                        )
                        val dataSecond = buffer[secondIndex].toInt() and 0xff
                        val dataSecondShifted = dataSecond * (dataSecond.inv() and 0x100)
                        val dataPartial = ((dataUpper or (dataSecondShifted.inv() or 0x853f6546.toInt())) -
                            ((0x853f6546.toInt() and dataSecondShifted) or dataUpper)).inv()
                        val dataFirst = buffer[offset].toInt() and 0xff
                        val dataWord = WordArithmetic.compute(dataPartial, dataFirst, 1, (-1 - dataPartial) or (-1 - dataFirst))
                        val keyWordAsDouble = keyWord.toDouble()
                        // Every comparison with NaN is false, so the conditional yields 1, 1 ushr
                        // 31 is 0, and shiftedKey equals keyWord.
                        val shiftedKey = keyWord shl ((if (keyWordAsDouble < Double.NaN) -1
                            else if (keyWordAsDouble == Double.NaN) 0 else 1) ushr 31)
                        // a + b - 2 * (a and b) equals a xor b, so the data word is XORed with the
                        // key word and stored back lowest byte first.
                        val word = shiftedKey + dataWord - (shiftedKey and dataWord) * 2
                        buffer[offset] = word.toByte()
                        buffer[secondIndex] = (word ushr 8).toByte()
                        buffer[thirdIndex] = (word ushr 16).toByte()
                        buffer[highIndex] = (word ushr 24).toByte()
                        // With offsetBit 0 this is -11 - (-15 - offset), which is offset + 4, so
                        // offset 8 advances to 12.
                        offset = -11 - ((-15 - offset) or offsetBit)
                        val length = buffer.size
                        val sizeTerm = SizeArithmetic.compute(buffer.size, 4, 0, 0)
                        val current = offset.toLong()
                        // The limit combines the buffer length with the SizeArithmetic term; more
                        // is 1 while offset is still below it.
                        val limit = ((length and sizeTerm.inv()) * 2 - (length xor sizeTerm)).toLong()
                        val more = ((if (current < limit) -1 else if (current == limit) 0 else 1) ushr 31) and 1
                        if (more != 0) {
                            state = -897645243
                        } else {
                            state = 1251644638
                        }
                        // The second test overrides the first, so the loop continues with
                        // -1469476344 while more is 1, and with 1251644638 otherwise.
                        if (more != 0) {
                            state = -1469476344
                        }
                        continue
                    }
                    1758587480 -> {
                        // The read index is length minus tailCount. Comparing with NaN always
                        // yields 1 here, so flag is never cleared and state becomes -1057239115;
                        // tailIndex then takes the value of tailCount.
                        val length = buffer.size
                        val negCount = 0 - tailCount
                        val value = keyBuffer[(length or negCount) - (negCount.inv() and 0x310b7971 and length) +
                            ((0x310b7971 or negCount) and length)].toDouble()
                        if ((if (value < Double.NaN) -1 else if (value == Double.NaN) 0 else 1) <= -1) {
                            flag = 0
                        }
                        if (flag != 0) {
                            state = -1057239115
                        } else {
                            state = -897645243
                        }
                        tailIndex = tailCount
                        continue
                    }
                    2013813686 -> {
                        // tailCount is the number of bytes left over after whole four-byte words,
                        // so 8 bytes give 0 and 10 bytes give 2; below is 1 only when there are
                        // none.
                        tailCount = buffer.size % 4
                        val current = tailCount.toLong()
                        val limit = 1L
                        val below = ((if (current < limit) -1 else if (current == limit) 0 else 1) ushr 31) and 1
                        state = if (below != 0) 2100390411 else -897645243
                        if (below != 0) {
                            continue
                        }
                    }
                    else -> {
                        // Any selector not listed sends the loop to -897645243.
                        state = -897645243
                        continue
                    }
                }
                // Reached only from the tail-byte and remainder branches when their comparison is
                // false; every other branch continues or returns first.
                state = -2079636786
            }
        }
    }
}
