/*
 * Reports the outcome of a check that uses securityInfo.wifiCode. process logs the result under a
 * decoded label, logs wifiCode when the result should be recorded, and sends wifiCode as an event
 * on detection. Labels and DECODED_VALUE come from unscramble, a state machine that XORs the input
 * array byte by byte with the key array in place.
 */
package com.zallador.talsec.security

import java.nio.charset.StandardCharsets

abstract class ProcessTaskBase(dispatcher: ReportDispatcher, @JvmField val callback: SecurityCallback) : BaseSecurityCheck(dispatcher) {

    override val isPrimary
        get() = false

    override val isSecondary
        get() = false

    /**
     * The order is result first, then the optional value, then the optional event; wifiCode is
     * read anew for each use.
     */
    fun process(result: CheckResult) {
        val bytes = byteArrayOf()
        unscramble(bytes, byteArrayOf())
        logResult(String(bytes, StandardCharsets.UTF_8).intern(), result)
        if (result.shouldRecord()) {
            val valueBytes = byteArrayOf()
            unscramble(valueBytes, byteArrayOf())
            logValue(String(valueBytes, StandardCharsets.UTF_8).intern(), callback.securityInfo.wifiCode())
        }
        if (result.isDetected()) {
            val value = callback.securityInfo.wifiCode()
            val eventBytes = byteArrayOf()
            unscramble(eventBytes, byteArrayOf())
            callback.reportEvent(value, String(eventBytes, StandardCharsets.UTF_8).intern())
        }
    }

    companion object {

        @JvmField
        val DECODED_VALUE: String

        init {
            val bytes = byteArrayOf()
            unscramble(bytes, byteArrayOf())
            DECODED_VALUE = String(bytes, StandardCharsets.UTF_8).intern()
        }

        /**
         * Decodes [query] in place, byte by byte, using the key bytes in [output].
         */
        private fun unscramble(query: ByteArray, output: ByteArray) {
            lateinit var info: ByteArray
            var position = 0
            var iteration = 0
            var state = -1850458006
            lateinit var store: ByteArray
            while (true) {
                val shifted = state ushr 8
                var flag = 1
                // mixed and seed depend only on state, so a given state value always selects the
                // same branch.
                val mixed = shifted - 1 - (((0x1000000 and state) * (state or 0x1000000) + (0xfeffffff.toInt() and state) * (state.inv() and 0x1000000)).inv() or shifted)
                val seed = -1700147435 - ((mixed and 2) or (2028104049 - mixed))
                state = -1396193641
                when (0xaebb822b.toInt() xor (seed.inv() + (seed or 1) * 2)) {
                    -1940167324 -> {
                        val current = info[position]
                        val negated = 0 - current
                        info[position] = ((current.toInt() and negated.inv()).toByte() - (current.toInt().inv() and negated).toByte()).toByte()
                        state = 614229416
                        continue
                    }
                    -360299937 -> {
                        val keyValue = info[iteration].toDouble()
                        // The NaN compare is never -1, so flag stays 1 and state 614229416 is
                        // chosen; position takes the index computed in the XOR step.
                        if ((if (keyValue < Double.NaN) -1 else if (keyValue == Double.NaN) 0 else 1) <= -1) {
                            flag = 0
                        }
                        if (flag == 0) {
                            state = 427928065
                        }
                        if (flag != 0) {
                            state = 614229416
                        }
                        position = iteration
                        continue
                    }
                    399486784 -> return
                    585276366 -> {
                        // Setup: an empty input clears flag and selects -1396193641 instead of
                        // 1985663266. store and info refer to the caller's arrays, so the caller
                        // sees the changes.
                        if (query.size <= 0) {
                            flag = 0
                        }
                        if (flag != 0) {
                            state = 1985663266
                        } else {
                            state = -1396193641
                        }
                        store = query
                        info = output
                        iteration = 0
                        continue
                    }
                    1733787683 -> {
                        val current = store[position]
                        val keyByte = info[position]
                        // (k + c) - 2(k and c) equals k xor c. The next index, (position xor 1) +
                        // 2*(position and 1), is position + 1; for example, 5 gives 4 + 2 = 6.
                        store[position] = ((keyByte + current).toByte() - (2 * (keyByte.toInt() and current.toInt()).toByte()).toByte()).toByte()
                        iteration = (position xor 1) + (position and 1) * 2
                        val size = store.size.toLong()
                        // While that index is below store.size the state stays 1985663266; past
                        // the end the pass falls through to the bottom assignment.
                        if ((((if (iteration.toLong() < size) -1 else if (iteration.toLong() == size) 0 else 1) ushr 31) and 1) != 0) {
                            state = 1985663266
                            continue
                        }
                    }
                    else -> {
                    }
                }
                // Also reached through the empty else, so any unmatched selector resets the state
                // to -1396193641.
                state = -1396193641
            }
        }
    }
}
