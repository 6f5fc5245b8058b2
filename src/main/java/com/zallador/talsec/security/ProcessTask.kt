/*
 * Reports the outcome of a check that uses securityInfo.timeTamperCode. process logs the result
 * under a label, logs the code when the result should be recorded, and on detection sends the code
 * through the callback as an event. Every label, including DECODED_VALUE (built once when the
 * companion initializes), comes from unscramble, which rewrites a byte array in place using a key
 * array before it is read as UTF-8. unscramble is a state machine: each pass derives a selector
 * from a state integer, the chosen branch stores the next state, and the loop ends only in the
 * branch that returns.
 */
package com.zallador.talsec.security

import java.nio.charset.StandardCharsets

abstract class ProcessTask(dispatcher: ReportDispatcher, @JvmField val callback: SecurityCallback) : BaseSecurityCheck(dispatcher) {

    /**
     * Both role flags answer false for every instance of this check.
     */
    override val isPrimary
        get() = false

    override val isSecondary
        get() = false

    /**
     * Each label is decoded right before use from a fresh array and then interned, so equal labels
     * share one String instance.
     */
    fun process(result: CheckResult) {
        val bytes = byteArrayOf()
        unscramble(bytes, byteArrayOf())
        logResult(String(bytes, StandardCharsets.UTF_8).intern(), result)
        // The two tests are independent, so one result can log the value, send the event, do both
        // or do neither; securityInfo is asked for the code separately for each use.
        if (result.shouldRecord()) {
            val valueBytes = byteArrayOf()
            unscramble(valueBytes, byteArrayOf())
            logValue(String(valueBytes, StandardCharsets.UTF_8).intern(), callback.securityInfo.timeTamperCode())
        }
        if (result.isDetected()) {
            val value = callback.securityInfo.timeTamperCode()
            val eventBytes = byteArrayOf()
            unscramble(eventBytes, byteArrayOf())
            callback.reportEvent(value, String(eventBytes, StandardCharsets.UTF_8).intern())
        }
    }

    companion object {
        @JvmField
        val DECODED_VALUE: String

        /**
         * Runs once, when the companion object is initialized, so DECODED_VALUE is ready before
         * any instance reads it.
         */
        init {
            val bytes = byteArrayOf()
            unscramble(bytes, byteArrayOf())
            DECODED_VALUE = String(bytes, StandardCharsets.UTF_8).intern()
        }

        /**
         * Decodes [generator] in place, four bytes at a time, using the key bytes in [hash].
         */
        private fun unscramble(generator: ByteArray, hash: ByteArray) {
            val source = generator
            lateinit var storage: ByteArray
            // state starts at a fixed value; each pass turns it into a selector through
            // StateMixer.next, and the chosen branch sets the state for the next pass.
            var state = -585497720
            var tailIndex = 0
            var iteration = 0
            var remaining = 0
            lateinit var data: ByteArray
            while (true) {
                // highBit equals state shl 24. When bit 24 is clear, the second product gives
                // state * 0x1000000; when it is set, the first product gives the same value modulo
                // 2^32 and the second is zero.
                val highBit = (state and 0x1000000) * (state or 0x1000000) + (state and 0xfeffffff.toInt()) * (state.inv() and 0x1000000)
                val shifted = state ushr 8
                val masked = ((shifted.inv() or 0xf1cb17fb.toInt() or highBit) - ((shifted and 0xf1cb17fb.toInt()) or highBit)).inv()
                val seed = -1081514022 - ((masked and 2) or (-10362931 - masked))
                val selector = StateMixer.next(seed or 0xe67a7917.toInt(), 2, seed, -428181225)
                // state and flag are reset on every pass; a branch that does not continue has its
                // state overwritten at the bottom of the loop.
                state = -1057239115
                var flag = 1
                when (selector) {
                    -1819084085 -> {
                        // This tail step handles one trailing byte. Both reads and the write
                        // resolve to index size - tailIndex, since (a and b.inv()) - (a.inv() and
                        // b) equals a - b. The stored value 2*(k or c) - k - c equals k xor c, so
                        // the byte is XORed with the key byte at the same position.
                        val length = storage.size
                        val negIndex = 0 - tailIndex
                        val length1 = storage.size
                        val index = 0 - negIndex
                        val current = storage[(length1 and index.inv()) - (length1.inv() and index)]
                        val length2 = storage.size
                        val keyByte = data[(length2 or negIndex) - (0x9bfb9859.toInt() and negIndex.inv() and length2) + ((negIndex or 0x9bfb9859.toInt()) and length2)]
                        storage[(length or negIndex) * 2 - (length xor negIndex)] =
                            (((2 * (keyByte.toInt() or current.toInt()).toByte()).toByte() - keyByte).toByte() - current).toByte()
                        // For tailIndex 3, 2 or 1, this gives tailIndex - 1. For example,
                        // tailIndex 3 gives 4 - (2 or 2) = 2.
                        remaining = 4 - ((5 - tailIndex) or (tailIndex and 2))
                        // The three-way compare gives -1 only when tailIndex < 2, and ushr 31
                        // keeps just the sign bit. below is therefore 1 once the byte at size - 1
                        // has been handled.
                        val below = ((if (tailIndex.toLong() < 2L) -1 else if (tailIndex.toLong() == 2L) 0 else 1) ushr 31) and 1
                        state = if (below != 0) 2100390411 else -897645243
                        if (below != 0) {
                            continue
                        }
                    }
                    -1350640889 -> {
                        // Setup: the guard reduces to size - size % 4, the number of bytes in
                        // whole four-byte groups. A 10-byte array gives 8; a 3-byte array gives 0,
                        // which clears flag and selects a different next state.
                        val length = generator.size
                        val negRemainder = 0 - generator.size % 4
                        if ((length or negRemainder) - (0x3831aa16 and negRemainder.inv() and length) + ((negRemainder or 0x3831aa16) and length) <= 0) {
                            flag = 0
                        }
                        // Both flag tests in this expression are the same, so only -1469476344 or
                        // 1251644638 can result.
                        state = if (flag != 0) -1469476344 else if (flag != 0) -897645243 else 1251644638
                        data = hash
                        storage = source
                        iteration = 0
                        continue
                    }
                    -477594107 -> {
                        // Both reads resolve to data[size - tailIndex], by the same a - b and a +
                        // b identities used in the tail step, so current and other are the same
                        // key byte.
                        val length = storage.size
                        val negIndex = 0 - tailIndex
                        val index = (length or negIndex) - (0xe14783f0.toInt() and negIndex.inv() and length) + ((negIndex or 0xe14783f0.toInt()) and length)
                        val current = data[index]
                        val length1 = storage.size
                        val other = data[(negIndex or length1) * 2 - (length1 xor negIndex)]
                        val negated = 0 - current
                        val combined = negated or other.toInt()
                        data[index] = ((combined.toByte() - (2 * negated.toByte()).toByte()).toByte() +
                            (other.toInt() xor negated xor combined).toByte()).toByte()
                        continue
                    }
                    769572960 -> return
                    783648904 -> {
                        // While iteration is a multiple of 4, index3, index2 and index1 reduce to
                        // iteration + 3, + 2 and + 1. For example, index3 = iteration + 3 -
                        // (iteration and 3).
                        val index3 = iteration + 4 + ((-1 - iteration) or 0xfffffffc.toInt())
                        val keyByte3 = data[index3].toInt()
                        // keyHigh is the byte shifted left by 24, by the same trick as highBit.
                        // Because a masked byte is at most 0xff, keyShifted2 and keyShifted1 are
                        // that byte shifted left by 16 and 8; the storage bytes are placed the
                        // same way.
                        val keyHigh = (keyByte3 and 0x1000000) * (keyByte3 or 0x1000000) + (keyByte3 and 0xfeffffff.toInt()) * (keyByte3.inv() and 0x1000000)
                        val step = iteration and 2
                        val index2 = iteration + 2 - step
                        val keyByte2 = data[index2].toInt() and 0xff
                        val keyShifted2 = keyByte2 * (keyByte2.inv() and 0x10000)
                        val keyUpper = ((0x1bdaa809 or keyShifted2.inv() or keyHigh) - ((keyShifted2 and 0x1bdaa809) or keyHigh)).inv()
                        val index1 = iteration + 1 - (iteration and 1)
                        val keyByte1 = data[index1].toInt() and 0xff
                        val keyShifted1 = keyByte1 * (keyByte1.inv() and 0x100)
                        val keyPartial = ((keyUpper or (keyShifted1.inv() or 0x4f34c9ef)) - ((keyShifted1 and 0x4f34c9ef) or keyUpper)).inv()
                        val keyByte0 = data[iteration].toInt() and 0xff
                        val keyWord = BitCombiner.combine(keyPartial, keyByte0, 1, (-1 - keyPartial) or (-1 - keyByte0))
                        val valueByte3 = storage[index3].toInt()
                        val valueHigh = (valueByte3 and 0x1000000) * (valueByte3 or 0x1000000) + (0xfeffffff.toInt() and valueByte3) * (valueByte3.inv() and 0x1000000)
                        val valueByte2 = storage[index2].toInt() and 0xff
                        val valueShifted2 = valueByte2 * (valueByte2.inv() and 0x10000)
                        val valueUpper = BitMerger.merge(valueHigh.inv() and 0x622bed86 and valueShifted2, valueShifted2, valueHigh, (0x622bed86 or valueHigh) and valueShifted2)
                        val valueByte1 = storage[index1].toInt() and 0xff
                        val valueShifted1 = valueByte1 * (valueByte1.inv() and 0x100)
                        val valuePartial = ((valueUpper or (valueShifted1.inv() or 0x853f6546.toInt())) - ((0x853f6546.toInt() and valueShifted1) or valueUpper)).inv()
                        val valueByte0 = storage[iteration].toInt() and 0xff
                        val valueWord = BitCombiner.combine(valuePartial, valueByte0, 1, (-1 - valuePartial) or (-1 - valueByte0))
                        // No double compares below NaN or equal to it, so the compare gives 1 and
                        // ushr 31 turns it into 0, leaving keyWord unshifted. decoded = a + b -
                        // 2(a and b) is then keyWord xor valueWord.
                        val keyNumber = keyWord.toDouble()
                        val shiftedKey = keyWord shl ((if (keyNumber < Double.NaN) -1 else if (keyNumber == Double.NaN) 0 else 1) ushr 31)
                        val decoded = shiftedKey + valueWord - (shiftedKey and valueWord) * 2
                        // The word is written back low byte first, at iteration, up to the high
                        // byte at iteration + 3.
                        storage[iteration] = decoded.toByte()
                        storage[index1] = (decoded ushr 8).toByte()
                        storage[index2] = (decoded ushr 16).toByte()
                        storage[index3] = (decoded ushr 24).toByte()
                        // With step 0 (iteration a multiple of 4), this is -11 - (-15 - iteration)
                        // = iteration + 4.
                        iteration = -11 - ((-15 - iteration) or step)
                        val length = storage.size
                        val tailSize = ModuloMath.adjustRemainder(storage.size, 4, 0, 0)
                        // limit is size - tailSize, since (a and b.inv())*2 - (a xor b) equals a -
                        // b; more is 1 while iteration is still below it.
                        val limit = ((length and tailSize.inv()) * 2 - (length xor tailSize)).toLong()
                        val more = ((if (iteration.toLong() < limit) -1 else if (iteration.toLong() == limit) 0 else 1) ushr 31) and 1
                        if (more != 0) {
                            state = -897645243
                        } else {
                            state = 1251644638
                        }
                        // This second test overrides the first: the next state is -1469476344
                        // while words remain and 1251644638 after the last one.
                        if (more != 0) {
                            state = -1469476344
                        }
                        continue
                    }
                    1758587480 -> {
                        val length = storage.size
                        val negCount = 0 - remaining
                        // The index reduces to size - remaining, the first trailing byte.
                        val keyValue = data[(length or negCount) - (negCount.inv() and 0x310b7971 and length) + ((0x310b7971 or negCount) and length)].toDouble()
                        // The NaN compare gives 1, never -1, so flag stays 1 and state -1057239115
                        // is chosen; tailIndex then starts the countdown at remaining.
                        if ((if (keyValue < Double.NaN) -1 else if (keyValue == Double.NaN) 0 else 1) <= -1) {
                            flag = 0
                        }
                        if (flag != 0) {
                            state = -1057239115
                        } else {
                            state = -897645243
                        }
                        tailIndex = remaining
                        continue
                    }
                    2013813686 -> {
                        // remaining counts the bytes past the last whole group, for example 2 for
                        // a 10-byte array. With none, below is 1 and continue keeps state
                        // 2100390411; otherwise the pass falls through to the bottom assignment.
                        remaining = storage.size % 4
                        val below = ((if (remaining.toLong() < 1L) -1 else if (remaining.toLong() == 1L) 0 else 1) ushr 31) and 1
                        state = if (below != 0) 2100390411 else -897645243
                        if (below != 0) {
                            continue
                        }
                    }
                    else -> {
                        // Any selector without its own branch sends the machine to state
                        // -897645243.
                        state = -897645243
                        continue
                    }
                }
                // Reached only from the tail step when tailIndex is 2 or more, and from the
                // remainder check when tail bytes exist.
                state = -2079636786
            }
        }
    }
}
