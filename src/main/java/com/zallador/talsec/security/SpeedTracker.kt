/*
 * Estimates how fast the device is moving from two location fixes taken on successive calls.
 * updateLastLocation stores a starting fix and its wall-clock time, and each getSpeed call
 * compares that fix with a fresh one and then replaces it, so consecutive getSpeed calls each
 * measure the interval since the previous call. Every permission name and provider name is held as
 * bytes and turned into a string at runtime by the companion's decode routine, which rewrites a
 * byte array in place against a key array.
 */
package com.zallador.talsec.security

import android.content.Context
import android.location.Location
import android.location.LocationManager
import java.nio.charset.StandardCharsets

/**
 * Keeps mutable state between calls and has no synchronization, so calls are expected from a
 * single thread.
 */
class SpeedTracker(private val context: Context) {

    /**
     * Resolved once at construction from a decoded service name; the safe cast leaves it null if
     * the lookup fails, and every later use goes through a null-safe call.
     */
    private val locationManager = context.getSystemService(
        String(byteArrayOf().also { decode(it, byteArrayOf()) }, StandardCharsets.UTF_8).intern()
    ) as LocationManager?
    private var lastLocation: Location? = null
    /**
     * Wall-clock milliseconds taken when lastLocation was stored, not the fix's own timestamp.
     */
    private var lastLocationTime: Long = 0

    /**
     * Returns km/h, or 0.0 when permission is missing, no starting fix exists, no current fix is
     * available, or no time has passed. For example, 50 m covered across 10 000 ms gives 50 / 10.0
     * = 5 m/s, times 3.6 = 18.0 km/h.
     */
    fun getSpeed(): Double {
        if (!PackageChecks.hasPermission(
                context,
                String(byteArrayOf().also { decode(it, byteArrayOf()) }, StandardCharsets.UTF_8).intern()
            )
        ) return 0.0

        // Without a prior updateLastLocation or getSpeed that stored a fix, there is no baseline,
        // so the result is 0.0 and state stays unchanged.
        val firstLocation = lastLocation ?: return 0.0
        val firstTime = lastLocationTime

        val secondLocation = locationManager?.getLastKnownLocation(
            String(byteArrayOf().also { decode(it, byteArrayOf()) }, StandardCharsets.UTF_8).intern()
        ) ?: return 0.0
        val secondTime = System.currentTimeMillis()

        val distance = firstLocation.distanceTo(secondLocation)
        // Dividing the Long millisecond difference by a Double keeps fractional seconds, so 1 500
        // ms becomes 1.5 s rather than 1.
        val timeDiff = (secondTime - firstTime) / MILLIS_PER_SECOND

        // The new fix becomes the baseline for the next call.
        lastLocation = secondLocation
        lastLocationTime = System.currentTimeMillis()

        // Guards against division by zero or a negative interval when the clock does not advance
        // or moves backwards.
        return if (timeDiff > 0) (distance / timeDiff) * MS_TO_KMH else 0.0
    }

    fun hasLocation(): Boolean = lastLocation != null

    /**
     * Sets the baseline for getSpeed; if no last known fix is available the baseline becomes null,
     * and the next getSpeed returns 0.0.
     */
    fun updateLastLocation() {
        if (!PackageChecks.hasPermission(
                context,
                String(byteArrayOf().also { decode(it, byteArrayOf()) }, StandardCharsets.UTF_8).intern()
            )
        ) return

        lastLocation = locationManager?.getLastKnownLocation(
            String(byteArrayOf().also { decode(it, byteArrayOf()) }, StandardCharsets.UTF_8).intern()
        )
        lastLocationTime = System.currentTimeMillis()
    }

    companion object {
        /**
         * Used as a Double so the millisecond difference is divided without integer truncation.
         */
        const val MILLIS_PER_SECOND = 1000.0
        /**
         * One metre per second equals 3.6 kilometres per hour.
         */
        const val MS_TO_KMH = 3.6

        // Decrypts data in place using key; written as a flattened state machine
        @JvmStatic
        fun decode(data: ByteArray, key: ByteArray) {
            // Writes go through the caller's array, so the caller sees the result in data.
            val source = data
            var keyBytes: ByteArray? = null
            var tail = 0
            var offset = 0
            var tailIndex = 0
            var state = 1180709023
            var dataBytes: ByteArray? = null
            loop@ while (true) {
                val stateHigh = (state and 0x1000000) * (state or 0x1000000) +
                        (state and 0xfeffffff.toInt()) * (state.inv() and 0x1000000)
                val stateShifted = state ushr 8
                var flag = 1
                val stateMix = WordMixer.mix(stateShifted, stateHigh, 1, (-1 - stateShifted) or (-1 - stateHigh))
                val stateFold = (stateMix xor 0xf3f8baed.toInt()) + (stateMix and 0xf3f8baed.toInt()) * 2
                // The selector is derived from state through WordMixer and fixed arithmetic, so
                // each assignment to state below picks the next branch indirectly.
                when (stateFold - 814310662 - (stateFold and 0xcf769afa.toInt()) * 2) {
                    -2000520841 -> {
                        val length = dataBytes!!.size
                        val negTail = 0 - (0 - tail)
                        // The index expression reduces to length minus tail.
                        val keyByte = keyBytes!![(length and negTail.inv()) * 2 - (length xor negTail)].toDouble()
                        if ((if (keyByte < Double.NaN) -1 else if (keyByte == Double.NaN) 0 else 1) <= -1) {
                            flag = 0
                        }
                        state = if (flag != 0) 1565752577 else 1621215041
                        if (flag == 0) {
                            state = -1164716566
                        }
                        tailIndex = tail
                        continue@loop
                    }
                    -870579640 -> {
                        val keys = keyBytes!!
                        val bytes = dataBytes!!
                        val index3 = offset - 1 - (offset or 0xfffffffc.toInt())
                        val keyByte3 = keys[index3].toInt()
                        val keyHigh = (keyByte3 and 0x1000000) * (keyByte3 or 0x1000000) +
                                (keyByte3 and 0xfeffffff.toInt()) * (keyByte3.inv() and 0x1000000)
                        val index2 = offset + 3 + ((-1 - offset) or 0xfffffffd.toInt())
                        val keyByte2 = keys[index2].toInt() and 0xff
                        val keyShifted2 = keyByte2 * (keyByte2.inv() and 0x10000)
                        val keyUpper = ((0xb46b5cf6.toInt() or keyShifted2.inv() or keyHigh) -
                                ((keyShifted2 and 0xb46b5cf6.toInt()) or keyHigh)).inv()
                        val index1 = ByteOffset.next(0xf821c5cc.toInt() and offset, offset, 1, 0xf821c5cd.toInt() and offset)
                        val keyByte1 = keys[index1].toInt() and 0xff
                        val keyShifted1 = keyByte1 * (keyByte1.inv() and 0x100)
                        val keyByte0 = keys[offset].toInt() and 0xff
                        val keyWord = ((keyShifted1 + keyUpper - (keyShifted1 and keyUpper)) and keyByte0.inv()) + keyByte0
                        val dataByte3 = bytes[index3].toInt()
                        val dataHigh = (dataByte3 and 0x1000000) * (dataByte3 or 0x1000000) +
                                (0xfeffffff.toInt() and dataByte3) * (dataByte3.inv() and 0x1000000)
                        val dataByte2 = bytes[index2].toInt() and 0xff
                        val dataShifted2 = dataByte2 * (dataByte2.inv() and 0x10000)
                        val dataUpper = ((dataHigh or (dataShifted2.inv() or 0xaf2f3113.toInt())) -
                                ((dataShifted2 and 0xaf2f3113.toInt()) or dataHigh)).inv()
                        val dataByte1 = bytes[index1].toInt() and 0xff
                        val dataShifted1 = dataByte1 * (dataByte1.inv() and 0x100)
                        val dataMix = WordMixer.mix(dataShifted1, dataUpper, 1, (-1 - dataShifted1) or (-1 - dataUpper))
                        val dataWord = dataMix - 1 - ((bytes[offset].toInt() and 0xff).inv() or dataMix)
                        val keyWordDouble = keyWord.toDouble()
                        val shiftedKey = keyWord shl
                                ((if (keyWordDouble < Double.NaN) -1 else if (keyWordDouble == Double.NaN) 0 else 1) ushr 31)
                        val salted = (shiftedKey xor 0xe715d017.toInt()) + (shiftedKey and 0xe715d017.toInt()) * 2
                        // salted + dataWord - 2 * (salted and dataWord) is salted xor dataWord, so
                        // each word of data is combined with the corresponding key word plus a
                        // constant.
                        val word = salted + dataWord - (salted and dataWord) * 2
                        // The result is stored back in little-endian order, lowest byte at offset
                        // and highest at index3.
                        bytes[offset] = word.toByte()
                        bytes[index1] = (word ushr 8).toByte()
                        bytes[index2] = (word ushr 16).toByte()
                        bytes[index3] = (word ushr 24).toByte()
                        // Uses the identity (a xor b) + 2 * (a and b) = a + b, so offset advances
                        // by 4 to the next word.
                        offset = (offset xor 4) + (offset and 4) * 2
                        val length = bytes.size
                        val tailSize = BlockLength.tail(bytes.size, 4, 0, 0)
                        val position = offset.toLong()
                        // Reduces to length minus tailSize, the end of the last whole 4-byte word;
                        // the branch repeats while offset is below it.
                        val limit = ((length and tailSize.inv()) * 2 - (length xor tailSize)).toLong()
                        if ((((if (position < limit) -1 else if (position == limit) 0 else 1) ushr 31) and 1) != 0) {
                            state = 1910359311
                            continue@loop
                        }
                    }
                    -97532338 -> {
                        // tail counts the bytes after the last whole word; a tail of 0 takes a
                        // different state from one that needs byte-wise handling.
                        tail = dataBytes!!.size % 4
                        val position = tail.toLong()
                        val bound = 1L
                        val below = ((if (position < bound) -1 else if (position == bound) 0 else 1) ushr 31) and 1
                        state = if (below != 0) 986083301 else 1621215041
                        if (below != 0) {
                            continue@loop
                        }
                        state = -1138188205
                        continue@loop
                    }
                    298177592 -> {
                        val keys = keyBytes!!
                        val bytes = dataBytes!!
                        val length = bytes.size
                        val negIndex = 0 - tailIndex
                        val keyIndex = MirrorIndex.of(
                            0,
                            (length and 2) or MirrorOffset.of(negIndex, -4, 1, length),
                            negIndex * 3,
                            1
                        )
                        val current = keys[keyIndex].toInt()
                        val lengthAgain = bytes.size
                        val posIndex = 0 - negIndex
                        val combined = posIndex or lengthAgain
                        val other = keys[PairIndex.of(posIndex, 2, combined, lengthAgain xor posIndex xor combined)].toInt()
                        // other xor current plus twice their and is their sum, so the key byte is
                        // replaced by the sum of two key bytes, wrapped to a byte.
                        keys[keyIndex] = ((other xor current).toByte() + (2 * (other and current).toByte()).toByte()).toByte()
                        state = 1565752577
                        continue@loop
                    }
                    373627814 -> return
                    975213712 -> {
                        val keys = keyBytes!!
                        val bytes = dataBytes!!
                        val length = bytes.size
                        val negIndex = 0 - tailIndex
                        val lengthAgain = bytes.size
                        val notNeg = negIndex.inv()
                        val dataByte = bytes[(lengthAgain or negIndex) - (0xd8e528c6.toInt() and notNeg and lengthAgain) +
                                ((0xd8e528c6.toInt() or negIndex) and lengthAgain)].toInt()
                        val lengthThird = bytes.size
                        val keyByte = keys[(lengthThird xor notNeg) + (lengthThird or negIndex) * 2 + 1].toInt()
                        // Both indices reduce to length minus tailIndex; with length 5 and
                        // tailIndex 1 the data byte, key byte and target are all at index 4. The
                        // value expression equals keyByte xor dataByte.
                        bytes[(length or negIndex) * 2 - (length xor negIndex)] =
                            ((keyByte - dataByte).toByte() + (2 * (keyByte.inv() and dataByte).toByte()).toByte()).toByte()
                        // Reduces to tailIndex - 1, stepping the tail loop one byte down.
                        tail = tailIndex.inv() + tailIndex * 2
                        val position = tailIndex.toLong()
                        val bound = 2L
                        // Continues the tail handling only while tailIndex is at least 2.
                        val below = ((if (position < bound) -1 else if (position == bound) 0 else 1) ushr 31) and 1
                        state = if (below != 0) 986083301 else 1621215041
                        if (below != 0) {
                            continue@loop
                        }
                        state = -1138188205
                        continue@loop
                    }
                    1548321255 -> {
                        val length = data.size
                        val tailSize = 0 - (0 - data.size % 4)
                        // The left side equals length minus tailSize, so flag is cleared only when
                        // data has fewer than 4 bytes and no whole word exists.
                        if ((length and tailSize.inv()) - (length.inv() and tailSize) <= 0) {
                            flag = 0
                        }
                        if (flag != 0) {
                            state = 1910359311
                        } else {
                            state = 1621215041
                        }
                        // The working arrays are only assigned here, so this branch must run
                        // before any branch that dereferences them with !!.
                        keyBytes = key
                        dataBytes = source
                        offset = 0
                        continue@loop
                    }
                    else -> {
                    }
                }
                // Any selector not matched above falls back to this state.
                state = 1621215041
            }
        }
    }
}
