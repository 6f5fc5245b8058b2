/*
 * Base for security checks that push a CheckResult into shared BitFlags and out through a
 * SecurityCallback. dispatch is the main path: it advances the callback's threat status, copies
 * the detection outcome into the DETECTION bit, logs the result under a decoded label, logs the
 * emulator code when the result asks to be recorded, and reports an event when something was
 * detected. Text labels come from decodeText, which rewrites a byte array in place using a key.
 * The companion decodes PREFIX and TAG once, when the class is loaded. setEnabled and dispatch
 * write the same DETECTION bit, so whichever runs last decides its value.
 */
package com.zallador.talsec.security

import java.nio.charset.StandardCharsets

/**
 * Both constructor arguments are kept as public fields by reference, so any other holder of the
 * same BitFlags instance sees the bits this handler writes.
 */
public abstract class BaseSecurityHandler internal constructor(dispatcher: ReportDispatcher, flags: BitFlags, callback: SecurityCallback) : BaseSecurityCheck(dispatcher) {

    @JvmField
    val flags: BitFlags

    @JvmField
    val callback: SecurityCallback

    init {
        this.flags = flags
        this.callback = callback
    }

    /**
     * Returns false unconditionally here, and so does isReady; only an override changes either
     * answer.
     */
    override fun isSupported(): Boolean {
        return false
    }

    override fun isReady(): Boolean {
        return false
    }

    /**
     * This writes the DETECTION bit rather than a separate enable bit, so the next dispatch
     * overwrites the value stored here with result.isDetected().
     */
    override fun setEnabled(enabled: Boolean) {
        flags.updateFlag(BitFlags.BitPosition.DETECTION, enabled)
    }

    fun dispatch(result: CheckResult) {
        // The threat status may be null; then the progress update is skipped and the rest of
        // dispatch still runs.
        val threatStatus = callback.getThreatStatus()
        if (threatStatus != null) {
            // Progress is set to the fixed value 4 whatever the result says.
            threatStatus.setProgress(4)
        }
        flags.updateFlag(BitFlags.BitPosition.DETECTION, result.isDetected())
        // decodeText rewrites the array in place, so the String is built only after it returns;
        // intern() lets repeated dispatches share one String instance per distinct label.
        val resultBytes = byteArrayOf()
        decodeText(resultBytes, byteArrayOf())
        logResult(String(resultBytes, StandardCharsets.UTF_8).intern(), result)
        // Recording and detection are checked independently, so one result can be logged as a
        // value, reported as an event, both, or neither.
        if (result.shouldRecord()) {
            val valueBytes = byteArrayOf()
            decodeText(valueBytes, byteArrayOf())
            logValue(String(valueBytes, StandardCharsets.UTF_8).intern(), callback.getSecurityInfo().emulatorCode())
        }
        if (result.isDetected()) {
            // The emulator code from the security info is passed as the check id of the reported
            // event.
            val checkId = callback.getSecurityInfo().emulatorCode()
            val eventBytes = byteArrayOf()
            decodeText(eventBytes, byteArrayOf())
            callback.reportEvent(checkId, String(eventBytes, StandardCharsets.UTF_8).intern())
        }
    }

    companion object {
        const val DEFAULT_LIMIT: Int = 4

        @JvmField
        val PREFIX: String

        @JvmField
        val TAG: String

        /**
         * Runs once at class initialization, so PREFIX and TAG are decoded a single time and
         * shared by every instance.
         */
        init {
            val prefixBytes = byteArrayOf()
            decodeText(prefixBytes, byteArrayOf())
            PREFIX = String(prefixBytes, StandardCharsets.UTF_8).intern()
            val tagBytes = byteArrayOf()
            decodeText(tagBytes, byteArrayOf())
            TAG = String(tagBytes, StandardCharsets.UTF_8).intern()
        }

        // Decodes the input bytes in place with the given key, driven by an obfuscated state machine.
        private fun decodeText(input: ByteArray, key: ByteArray) {
            // keyBytes and out stay null until the entry block stores key and input, and every
            // other block dereferences them with !!, so those blocks assume the entry block has
            // already run.
            var keyBytes: ByteArray? = null
            var rem = 0
            var offset = 0
            var tail = 0
            var state = 1180709023
            var out: ByteArray? = null
            while (true) {
                // On each pass, state is turned into a selector through fixed bit mixing and
                // WordCombiner.combine; the selector, not state itself, picks the block below.
                val high = (state and 0x1000000) * (state or 0x1000000) + (state and 0xfeffffff.toInt()) * (state.inv() and 0x1000000)
                val shifted = state ushr 8
                var flag = 1
                val mixed = WordCombiner.combine(shifted, high, 1, (-1 - shifted) or (-1 - high))
                // (a xor c) + (a and c) * 2 equals a + c, so sum is mixed plus a constant, with
                // 32-bit wraparound.
                val sum = (mixed xor 0xf3f8baed.toInt()) + (mixed and 0xf3f8baed.toInt()) * 2
                // The when has no else, so a selector that matches no branch falls through to the
                // reset at the bottom of the loop.
                when (sum - 814310662 - (sum and 0xcf769afa.toInt()) * 2) {
                    -2000520841 -> {
                        val data = out!!
                        val keys = keyBytes!!
                        val length = data.size
                        val tailIndex = 0 - (0 - rem)
                        val d = keys[(length and tailIndex.inv()) * 2 - (length xor tailIndex)].toInt().toDouble()
                        if ((if (d < Double.NaN) -1 else if (d == Double.NaN) 0 else 1) <= -1) {
                            flag = 0
                        }
                        state = if (flag != 0) 1565752577 else 1621215041
                        if (flag == 0) {
                            state = -1164716566
                        }
                        // tail keeps the leftover byte count so the trailing-byte blocks can index
                        // backwards from the end of the data.
                        tail = rem
                        continue
                    }
                    -870579640 -> {
                        val data = out!!
                        val keys = keyBytes!!
                        // For a word-aligned offset, offset or 0xfffffffc is -4, so this index is
                        // offset + 3; byte2Index below works out to offset + 2 in the same way.
                        val byte3Index = offset - 1 - (offset or 0xfffffffc.toInt())
                        val b = keys[byte3Index].toInt()
                        val keyHigh = (b and 0x1000000) * (b or 0x1000000) + (b and 0xfeffffff.toInt()) * (b.inv() and 0x1000000)
                        val byte2Index = offset + 3 + ((-1 - offset) or 0xfffffffd.toInt())
                        // Masking with 0xff removes sign extension, and for any value 0..255 the
                        // factor (keyByte2.inv() and 0x10000) is 0x10000, so the byte moves into
                        // bits 16..23.
                        val keyByte2 = keys[byte2Index].toInt() and 0xff
                        val keyShifted2 = keyByte2 * (keyByte2.inv() and 0x10000)
                        val keyWord2 = ((0xb46b5cf6.toInt() or keyShifted2.inv() or keyHigh) - ((keyShifted2 and 0xb46b5cf6.toInt()) or keyHigh)).inv()
                        val byte1Index = OffsetAdder.add(0xf821c5cc.toInt() and offset, offset, 1, 0xf821c5cd.toInt() and offset)
                        val keyByte1 = keys[byte1Index].toInt() and 0xff
                        // For 0..255, keyByte1.inv() always has bit 8 set, so this multiplies by
                        // 0x100 and places the byte in bits 8..15.
                        val keyShifted1 = keyByte1 * (keyByte1.inv() and 0x100)
                        val keyByte0 = keys[offset].toInt() and 0xff
                        val keyWord = ((keyShifted1 + keyWord2 - (keyShifted1 and keyWord2)) and keyByte0.inv()) + keyByte0
                        val dataByte3 = data[byte3Index].toInt()
                        val dataHigh = (dataByte3 and 0x1000000) * (dataByte3 or 0x1000000) + (0xfeffffff.toInt() and dataByte3) * (dataByte3.inv() and 0x1000000)
                        val dataByte2 = data[byte2Index].toInt() and 0xff
                        val dataShifted2 = dataByte2 * (dataByte2.inv() and 0x10000)
                        val dataWord2 = ((dataHigh or (dataShifted2.inv() or 0xaf2f3113.toInt())) - ((dataShifted2 and 0xaf2f3113.toInt()) or dataHigh)).inv()
                        val dataByte1 = data[byte1Index].toInt() and 0xff
                        val dataShifted1 = dataByte1 * (dataByte1.inv() and 0x100)
                        val dataWord1 = WordCombiner.combine(dataShifted1, dataWord2, 1, (-1 - dataShifted1) or (-1 - dataWord2))
                        val dataWord = dataWord1 - 1 - ((data[offset].toInt() and 0xff).inv() or dataWord1)
                        val d = keyWord.toDouble()
                        // Every comparison with NaN is false, so the conditional yields 1, 1 ushr
                        // 31 is 0, and the key word enters unshifted.
                        val shiftedKey = keyWord shl ((if (d < Double.NaN) -1 else if (d == Double.NaN) 0 else 1) ushr 31)
                        // adjusted is keyWord plus 0xe715d017, and the next line's a + b - 2(a and
                        // b) equals a xor b, so each 4-byte group becomes (keyWord + 0xe715d017)
                        // xor dataWord.
                        val adjusted = (shiftedKey xor 0xe715d017.toInt()) + (shiftedKey and 0xe715d017.toInt()) * 2
                        val word = adjusted + dataWord - (adjusted and dataWord) * 2
                        // The result is written low byte first, back to offset and the three
                        // indices it was read from.
                        data[offset] = word.toByte()
                        data[byte1Index] = (word ushr 8).toByte()
                        data[byte2Index] = (word ushr 16).toByte()
                        data[byte3Index] = (word ushr 24).toByte()
                        // (x xor 4) + (x and 4) * 2 equals x + 4, which advances to the next
                        // group.
                        offset = (offset xor 4) + (offset and 4) * 2
                        val length = data.size
                        val remainder = RemainderCalculator.calculate(data.size, 4, 0, 0)
                        val current = offset.toLong()
                        // limit reduces to length minus the RemainderCalculator result; with 10
                        // bytes and a result of 2, groups start at offsets 0 and 4, and the loop
                        // stops at 8.
                        val limit = ((length and remainder.inv()) * 2 - (length xor remainder)).toLong()
                        // compareTo(...) ushr 31 and 1 is 1 only when the comparison is negative,
                        // that is, when offset < limit.
                        if ((current.compareTo(limit) ushr 31 and 1) != 0) {
                            state = 1910359311
                            continue
                        }
                    }
                    -97532338 -> {
                        val data = out!!
                        // rem counts the bytes past the last full group; zero leftover moves state
                        // to 986083301, and any other count moves it to -1138188205 for the
                        // trailing-byte work.
                        rem = data.size % 4
                        val current = rem.toLong()
                        val limit = 1L
                        val less = current.compareTo(limit) ushr 31 and 1
                        state = if (less != 0) 986083301 else 1621215041
                        if (less != 0) {
                            continue
                        }
                        state = -1138188205
                        continue
                    }
                    298177592 -> {
                        val data = out!!
                        val keys = keyBytes!!
                        val length = data.size
                        val negTail = 0 - tail
                        val index = BoundCalculator.calculate(0, (length and 2) or BoundTerm.compute(negTail, -4, 1, length), negTail * 3, 1)
                        val b = keys[index]
                        val length1 = data.size
                        val tailValue = 0 - negTail
                        val combined = tailValue or length1
                        val b1 = keys[TailIndex.compute(tailValue, 2, combined, length1 xor tailValue xor combined)]
                        // The key is changed in place: keys[index] becomes the byte sum of itself
                        // and a second key byte ((a xor b) + 2(a and b) equals a + b), so the
                        // caller's key array is not left as it was passed in.
                        keys[index] = ((b1.toInt() xor b.toInt()).toByte() + (2 * (b1.toInt() and b.toInt()).toByte()).toByte()).toByte()
                        state = 1565752577
                        continue
                    }
                    // This is the only exit, and the decoded bytes exist only in the rewritten
                    // input array.
                    373627814 -> return
                    975213712 -> {
                        val data = out!!
                        val keys = keyBytes!!
                        val length = data.size
                        val negTail = 0 - tail
                        val length1 = data.size
                        val notNegTail = negTail.inv()
                        // Both index expressions here reduce to length - tail; for example, 10
                        // bytes with tail 2 gives index 8.
                        val b = data[(length1 or negTail) - (0xd8e528c6.toInt() and notNegTail and length1) + ((0xd8e528c6.toInt() or negTail) and length1)]
                        val length2 = data.size
                        val b1 = keys[(length2 xor notNegTail) + (length2 or negTail) * 2 + 1]
                        // (b1 - b) + 2(b1.inv() and b) equals b1 xor b, so the data byte is XORed
                        // with the key byte at the same position.
                        data[(length or negTail) * 2 - (length xor negTail)] =
                            ((b1 - b).toByte() + (2 * (b1.toInt().inv() and b.toInt()).toByte()).toByte()).toByte()
                        // tail.inv() + tail * 2 equals tail - 1; if tail is below 2, state goes to
                        // 986083301, otherwise to -1138188205 for another trailing byte.
                        rem = tail.inv() + tail * 2
                        val current = tail.toLong()
                        val limit = 2L
                        val less = current.compareTo(limit) ushr 31 and 1
                        state = if (less != 0) 986083301 else 1621215041
                        if (less != 0) {
                            continue
                        }
                        state = -1138188205
                        continue
                    }
                    1548321255 -> {
                        val length = input.size
                        // Because remainder's bits lie inside length's, the test value is length
                        // rounded down to a multiple of 4: a 3-byte input gives 0 and goes to
                        // state 1621215041, while 10 bytes gives 8 and goes to 1910359311.
                        val remainder = 0 - (0 - input.size % 4)
                        if ((length and remainder.inv()) - (length.inv() and remainder) <= 0) {
                            flag = 0
                        }
                        if (flag != 0) {
                            state = 1910359311
                        } else {
                            state = 1621215041
                        }
                        // out is the same array as input, so every write from here on lands in the
                        // caller's buffer.
                        keyBytes = key
                        out = input
                        offset = 0
                        continue
                    }
                }
                // This is the common reset state, used both by blocks that do not continue and by
                // unmatched selectors.
                state = 1621215041
            }
        }
    }
}
