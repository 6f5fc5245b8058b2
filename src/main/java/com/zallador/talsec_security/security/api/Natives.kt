/*
 * Loads a native library and declares the native entry points. Loading the object runs the init
 * block, which rewrites a byte array in place, decodes it as the library name and loads that
 * library, so every external function below is linked before its first call. start and stop are
 * the native entry points. The nested object a holds the one static native report call.
 * transformBytes is the only Kotlin logic: a loop that rewrites a data array in place using a key
 * array.
 */
package com.zallador.talsec_security.security.api

import android.content.Context
import java.nio.charset.Charset

object Natives {
    init {
        // The name bytes are transformed in place, so decoding them as a string must come after
        // transformBytes. intern returns the pooled copy of the resulting name.
        val encoded = byteArrayOf()
        transformBytes(encoded, byteArrayOf())
        System.loadLibrary(encoded.toString(Charset.forName("UTF-8")).intern())
    }

    external fun start(context: Context, debug: Boolean)

    fun start(context: Context) {
        // The one-argument overload always passes false for debug.
        val debugMode = false
        start(context, debugMode)
    }

    external fun stop()

    // The native checks. Values go both ways masked with the second key byte and closed by a checksum
    // byte seeded with the first (see ReportDispatcher.EventQueue.xorEncode); null is no answer.
    external fun a(first: Byte, second: Byte): ByteArray?

    external fun b(first: Byte, second: Byte): ByteArray?

    external fun c(sourceDirs: ByteArray, first: Byte, second: Byte): ByteArray?

    external fun h(context: Context, packageNames: ByteArray, first: Byte, second: Byte): ByteArray?

    external fun i(context: Context, prefixes: ByteArray, first: Byte, second: Byte): ByteArray?

    external fun j(context: Context, certificateHashes: ByteArray, first: Byte, second: Byte): ByteArray?

    external fun l(first: Byte, second: Byte): ByteArray?

    external fun m(first: Byte, second: Byte): ByteArray?

    external fun n(path: ByteArray, first: Byte, second: Byte): ByteArray?

    external fun p(packageName: String, first: Byte, second: Byte): ByteArray?

    external fun q(first: Byte, second: Byte): ByteArray?

    /** Sends one incident report; every value is masked as above. */
    object a {
        // @JvmStatic makes d a static method on the nested class, so the native side binds it as a
        // static function rather than an instance one.
        @JvmStatic
        external fun d(
            config: ByteArray,
            aux1: ByteArray,
            aux2: ByteArray,
            payload: ByteArray,
            token: ByteArray,
            eventId: ByteArray,
            saltA: Byte,
            saltB: Byte
        )
    }

    // Transforms both arrays in place; the first one is afterwards read as a string.
    @JvmStatic
    fun transformBytes(first: ByteArray, second: ByteArray) {
        // key and data stay null until the setup branch assigns them, which is why later branches
        // use !!. index and nextIndex walk the data array one byte at a time.
        var key: ByteArray? = null
        var index = 0
        var nextIndex = 0
        var state = -1850458006
        var data: ByteArray? = null
        while (true) {
            // Each pass derives a selector from the bits of state and resets state to a fallback
            // before dispatch. A branch then either stores its successor state and continues, or
            // falls through to the reset at the bottom.
            val shifted = state ushr 8
            var flag = 1
            val folded = shifted - 1 - ((((0x1000000 and state) * (state or 0x1000000)) + ((0xfeffffff.toInt() and state) * (state.inv() and 0x1000000))).inv() or shifted)
            val adjusted = -1700147435 - ((folded and 2) or (2028104049 - folded))
            state = -1396193641
            when (0xaebb822b.toInt() xor (adjusted.inv() + (adjusted or 1) * 2)) {
                -1940167324 -> {
                    val value = key!![index]
                    val negated = 0 - value
                    // Because a - b equals (a and not b) minus (not a and b), this stores value -
                    // (-value). That is twice the key byte modulo 256, so 0x21 becomes 0x42.
                    key!![index] = ((value.toInt() and negated.inv()).toByte() - (value.toInt().inv() and negated).toByte()).toByte()
                    state = 614229416
                    continue
                }
                -360299937 -> {
                    val value = key!![nextIndex].toDouble()
                    // Every comparison with NaN is false, so this expression is always 1. As a
                    // result flag stays 1 and the branch always takes state 614229416.
                    if ((if (value < Double.NaN) -1 else if (value == Double.NaN) 0 else 1) <= -1) {
                        flag = 0
                    }
                    if (flag == 0) {
                        state = 427928065
                    }
                    if (flag != 0) {
                        state = 614229416
                    }
                    index = nextIndex
                    continue
                }
                399486784 -> return
                585276366 -> {
                    // An empty first array clears flag, which picks the other successor state so
                    // no byte is read.
                    if (first.size <= 0) {
                        flag = 0
                    }
                    if (flag != 0) {
                        state = 1985663266
                    } else {
                        state = -1396193641
                    }
                    data = first
                    key = second
                    nextIndex = 0
                    continue
                }
                1733787683 -> {
                    val value = data!![index]
                    val keyValue = key!![index]
                    // (k + v) - 2*(k and v) equals k xor v, so the data byte is XORed with the key
                    // byte at the same index. For v = 0x5A and k = 0x0F, 0x69 - 0x14 gives 0x55.
                    // The key must be at least as long as the data, or this throws.
                    data!![index] = ((keyValue + value).toByte() - (2 * (keyValue.toInt() and value.toInt()).toByte()).toByte()).toByte()
                    // (i xor 1) + 2*(i and 1) is i + 1. For example, 3 gives 2 + 2 = 4.
                    nextIndex = (index xor 1) + (index and 1) * 2
                    val current = nextIndex.toLong()
                    val limit = data!!.size.toLong()
                    // Shifting the three-way result right by 31 leaves 1 only for -1. So the loop
                    // repeats while nextIndex is below the array size.
                    if ((((if (current < limit) -1 else if (current == limit) 0 else 1) ushr 31) and 1) != 0) {
                        state = 1985663266
                        continue
                    }
                }
            }
            // Selectors without their own continue end here with the fallback state. This includes
            // the step after the last byte.
            state = -1396193641
        }
    }
}
