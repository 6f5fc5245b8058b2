/*
 * Flags a tampered device clock with three checks run together on each syncTrueTime call. The
 * checks look for drift between the wall clock and elapsed realtime since a stored baseline, for
 * package or build timestamps later than that baseline, and for divergence from network time
 * obtained through TrueTime. initialize calls syncTrueTime, which creates and syncs TrueTime once
 * and then passes buildResult to process through evaluate. The baseline fields are shared by the
 * checks, and isClockJumped moves them forward, so each run measures the interval since the
 * previous one.
 */
package com.zallador.talsec.security

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Looper
import android.os.SystemClock
import com.instacart.truetime.time.TrueTime
import com.instacart.truetime.time.TrueTimeImpl
import kotlin.math.abs

/**
 * Detects system clock manipulation by:
 * 1. Comparing system clock against NTP time via TrueTime
 * 2. Detecting wall-clock vs elapsed-realtime divergence (time jumps)
 * 3. Checking install time consistency
 */
class TimeTamperDetector(
    dispatcher: ReportDispatcher,
    callback: SecurityCallback
) : ProcessTask(dispatcher, callback) {

    companion object {
        /** Maximum allowed clock divergence (60 seconds). */
        const val TOLERANCE_MILLIS = 60_000L

        /**
         * The Boolean or here does not short-circuit, so all three checks always run and each can
         * record its detail. passed is true only when none of them fires. isClockJumped runs first
         * and resets the baseline that hasInstallTimeChanged then compares against.
         */
        fun buildResult(b: TimeTamperDetector, context: Context): CheckResult {
            val clockJumped = b.isClockJumped()
            val installTimeChanged = b.hasInstallTimeChanged(context)
            val anomalyDetected = clockJumped or installTimeChanged

            val clockManipulated = b.isClockManipulated()
            val isClean = anomalyDetected or clockManipulated

            return CheckResult(
                passed = isClean.not(),
                decisive = true,
                detected = true
            )
        }

        private fun decodedString(data: ByteArray, key: ByteArray): String {
            decode(data, key)
            return String(data, Charsets.UTF_8).intern()
        }

        /**
         * Decodes [data] in place with [key]: whole four-byte words are XORed with a mixed
         * little-endian key word, the trailing bytes with the matching key bytes.
         */
        private fun decode(data: ByteArray, key: ByteArray) {
            val wordBytes = data.size - data.size % 4
            var offset = 0
            while (offset < wordBytes) {
                val keyWord = (key[offset + 3].toInt() shl 24) or
                        ((key[offset + 2].toInt() and 0xff) shl 16) or
                        ((key[offset + 1].toInt() and 0xff) shl 8) or
                        (key[offset].toInt() and 0xff)
                val dataWord = (data[offset + 3].toInt() shl 24) or
                        ((data[offset + 2].toInt() and 0xff) shl 16) or
                        ((data[offset + 1].toInt() and 0xff) shl 8) or
                        (data[offset].toInt() and 0xff)
                // mixedKey depends only on keyWord, so each data word is XORed with a key-derived
                // value rather than the raw key bytes, while the trailing bytes below use the raw
                // key bytes.
                val mixedKey = -1254002618 - ((keyWord and 2) or (-1672003491 - keyWord))
                val result = mixedKey xor dataWord
                data[offset] = result.toByte()
                data[offset + 1] = (result ushr 8).toByte()
                data[offset + 2] = (result ushr 16).toByte()
                data[offset + 3] = (result ushr 24).toByte()
                offset += 4
            }
            var remaining = data.size % 4
            while (remaining >= 1) {
                val index = data.size - remaining
                data[index] = (key[index].toInt() xor data[index].toInt()).toByte()
                remaining--
            }
        }
    }

    lateinit var trueTime: TrueTime
    /**
     * These are the baseline for isClockJumped and hasInstallTimeChanged. They are captured at
     * construction and moved forward at the end of each isClockJumped call that does not return
     * early.
     */
    var wallClockStartMillis = System.currentTimeMillis()
    var elapsedStartMillis = SystemClock.elapsedRealtime()

    override fun initialize(context: Context) {
        syncTrueTime(context)
    }

    fun hasInstallTimeChanged(context: Context): Boolean {
        return try {
            // A missing package manager, a null PackageInfo or any thrown exception all report no
            // change.
            val packageManager: PackageManager = context.packageManager ?: return false
            val info: PackageInfo? = packageManager.getPackageInfo(context.packageName, 0)

            if (info != null) {
                val firstInstallTime = info.firstInstallTime
                val lastUpdateTime = info.lastUpdateTime
                val buildTime = Build.TIME
                val bootStartTime = wallClockStartMillis

                // A timestamp later than the baseline suggests the clock was set back. With the
                // baseline at 1,000 and firstInstallTime at 5,000, the check fires even if the
                // other two values are earlier.
                val hasChanged = buildTime > bootStartTime ||
                        firstInstallTime > bootStartTime ||
                        lastUpdateTime > bootStartTime

                if (hasChanged) {
                    putDetail(
                        decodedString(byteArrayOf(), byteArrayOf()),
                        decodedString(byteArrayOf(), byteArrayOf())
                    )
                }
                hasChanged
            } else {
                false
            }
        } catch (e: Exception) {
            false
        }
    }

    @Synchronized
    fun syncTrueTime(context: Context) {
        // @Synchronized keeps concurrent calls from each creating a TrueTimeImpl. A failing sync()
        // is swallowed, and the checks still run below on every call, not only the first.
        if (!::trueTime.isInitialized) {
            try {
                val impl = TrueTimeImpl()
                trueTime = impl
                impl.sync()
            } catch (e: Exception) {
            }
        }
        process(evaluate { buildResult(this, context) })
    }

    /**
     * Compares system clock with NTP-synced time to detect manipulation.
     */
    fun isClockManipulated(): Boolean {
        val time = trueTime

        if (!time.hasTheTime()) {
            try {
                // Wait for time sync (skip if on main thread)
                if (Looper.getMainLooper().thread != Looper.myLooper()?.thread) {
                    Thread.sleep(4000)
                }
            } catch (e: Exception) {
            }

            val updatedTrueTime = trueTime
            if (!updatedTrueTime.hasTheTime()) {
                return false
            }
        }

        return try {
            val ntpTime = trueTime.nowTrueOnly().time
            val systemTime = System.currentTimeMillis()
            val divergence = abs(systemTime - ntpTime)

            // A system time of 1,100,000 against a network time of 1,000,000 gives a divergence of
            // 100,000 ms, above the 60,000 tolerance, so it is flagged and the divergence is
            // recorded.
            if (divergence > TOLERANCE_MILLIS) {
                putDetail(
                    decodedString(byteArrayOf(), byteArrayOf()),
                    divergence.toString()
                )
                true
            } else {
                false
            }
        } catch (e: IllegalStateException) {
            false
        }
    }

    /**
     * Detects time jumps by comparing wall-clock delta vs monotonic elapsed-realtime delta.
     */
    fun isClockJumped(): Boolean {
        val currentWallClock = System.currentTimeMillis()
        val currentElapsed = SystemClock.elapsedRealtime()

        val wallClockDelta = currentWallClock - wallClockStartMillis
        val elapsedDelta = currentElapsed - elapsedStartMillis

        // A negative delta means the wall clock is now before the baseline. This path returns
        // before the reset below, so the old baseline stays in place for the next call.
        if (wallClockDelta < 0 || elapsedDelta < 0) {
            putDetail(
                decodedString(byteArrayOf(), byteArrayOf()),
                decodedString(byteArrayOf(), byteArrayOf())
            )
            return true
        }

        val divergence = abs(wallClockDelta - elapsedDelta)
        // If the wall clock advances 130,000 ms while the monotonic elapsed clock advances 60,000,
        // the divergence is 70,000, which is above the tolerance and counts as a jump.
        val jumped = divergence > TOLERANCE_MILLIS

        if (jumped) {
            putDetail(
                decodedString(byteArrayOf(), byteArrayOf()),
                decodedString(byteArrayOf(), byteArrayOf())
            )
        }

        wallClockStartMillis = System.currentTimeMillis()
        elapsedStartMillis = SystemClock.elapsedRealtime()

        return jumped
    }
}
