/*
 * Immutable pairing of a title with an optional array of tags, where equality, hashing and text
 * all follow the array's contents rather than its identity. equals and hashCode use the Arrays
 * helpers, so two pairs whose tags hold the same contents match, and a null tags array hashes as
 * 0. toString builds its output from three labels that the companion decode produces on every
 * call, with the tags rendered by Arrays.toString. decode rewrites a byte array in place using a
 * key, first in 4-byte groups and then over the leftover bytes.
 */
package com.zallador.talsec.security

import java.nio.charset.StandardCharsets
import java.util.Arrays

/**
 * The tags array is stored as given, so later changes to its elements by another holder show up in
 * equals, hashCode and toString.
 */
public data class SecretPair internal constructor(@JvmField public val title: String, @JvmField public val tags: Array<String>?) {

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        // The other object must be of exactly this class, and tags are compared by content through
        // Arrays.equals, which also treats two null arrays as equal.
        return other != null && SecretPair::class.java == other.javaClass && title == (other as SecretPair).title && Arrays.equals(tags, other.tags)
    }

    override fun hashCode(): Int {
        // Pairs that are equal under equals get equal hashes, because both methods read the tag
        // contents and a null array contributes 0 on both sides.
        var hashCode = title.hashCode() * 31
        val strArr = tags
        return hashCode + if (strArr != null) Arrays.hashCode(strArr) else 0
    }

    override fun toString(): String {
        // Arrays.toString renders a null tags array as the text null, so a pair without tags still
        // prints.
        val tagsText = Arrays.toString(tags)
        // The labels are decoded afresh on every call rather than cached, so each toString runs
        // decode three times.
        val prefixBytes = byteArrayOf()
        decode(prefixBytes, byteArrayOf())
        val prefix = String(prefixBytes, StandardCharsets.UTF_8).intern()
        val separatorBytes = byteArrayOf()
        decode(separatorBytes, byteArrayOf())
        val separator = String(separatorBytes, StandardCharsets.UTF_8).intern()
        val suffixBytes = byteArrayOf()
        decode(suffixBytes, byteArrayOf())
        return prefix + title + separator + tagsText + String(suffixBytes, StandardCharsets.UTF_8).intern()
    }

    companion object {
        // Decodes the input bytes in place with the given key, driven by an obfuscated state machine.
        @JvmStatic
        fun decode(input: ByteArray, key: ByteArray) {
            // keyBytes and out stay null until the entry block fills them, and the other blocks
            // dereference them with !!, so they assume the entry block has already run.
            var keyBytes: ByteArray? = null
            var tail = 0
            var offset = 0
            var rem = 0
            var state = 1516727821
            var out: ByteArray? = null
            while (true) {
                // On each pass, state is mixed into a selector through fixed bit operations and
                // OffsetAdder.add; the selector picks the block below.
                val high = (state and 0x1000000) * (state or 0x1000000) + (state and 0xfeffffff.toInt()) * (state.inv() and 0x1000000)
                val shifted = state ushr 8
                val mixed = OffsetAdder.add(0x26cc2060 and high.inv() and shifted, shifted, high, (high or 0x26cc2060) and shifted)
                // (a xor c) + (a and c) * 2 equals a + c, so sum is mixed plus 0x264c5215, with
                // wraparound.
                val sum = (mixed xor 0x264c5215) + (mixed and 0x264c5215) * 2
                var flag = 1
                // Here an unmatched selector reaches the else branch, which resets state to
                // -365117735 just like the fall-through after the when.
                when ((sum.inv() + (sum or 1) * 2) xor 0x3962f1ef) {
                    -1896910703 -> {
                        val data = out!!
                        val keys = keyBytes!!
                        val length = data.size
                        val negTail = 0 - tail
                        // (l xor n) + (l and n) * 2 equals l + n, that is, length - tail; the key
                        // byte there becomes its byte sum with another key byte (2(a or b) - (a
                        // xor b) equals a + b), which alters the caller's key array.
                        val index = (length xor negTail) + (length and negTail) * 2
                        val b = keys[index]
                        val length1 = data.size
                        val tailValue = 0 - negTail
                        val combined = tailValue or length1
                        val b1 = keys[TailIndex.compute(tailValue, 2, combined, length1 xor tailValue xor combined)]
                        keys[index] = ((2 * (b1.toInt() or b.toInt()).toByte()).toByte() - (b1.toInt() xor b.toInt()).toByte()).toByte()
                        state = -746753280
                        continue
                    }
                    -1725904394 -> {
                        val data = out!!
                        // Zero leftover bytes move state to -458924450; any other count falls
                        // through to the reset state -365117735.
                        rem = data.size % 4
                        val current = rem.toLong()
                        val limit = 1L
                        if ((current.compareTo(limit) ushr 31 and 1) != 0) {
                            state = -458924450
                            continue
                        }
                    }
                    -1399959314 -> {
                        val data = out!!
                        val keys = keyBytes!!
                        val byte3Index = OffsetAdder.add(0xb82b9fa4.toInt() and offset, offset, 3, 0xb82b9fa7.toInt() and offset)
                        val b = keys[byte3Index].toInt()
                        val keyHigh = (b and 0x1000000) * (b or 0x1000000) + (b and 0xfeffffff.toInt()) * (b.inv() and 0x1000000)
                        val previous = offset - 1
                        // For a word-aligned offset, offset or 0xfffffffd is -3 and offset or
                        // 0xfffffffe is -2, so byte2Index is offset + 2 and byte1Index is offset +
                        // 1.
                        val byte2Index = previous - (offset or 0xfffffffd.toInt())
                        val keyByte2 = keys[byte2Index].toInt() and 0xff
                        // For 0..255 the factor is 0x10000, which places the byte in bits 16..23;
                        // the same trick with 0x100 below places byte 1 in bits 8..15.
                        val keyShifted2 = keyByte2 * (keyByte2.inv() and 0x10000)
                        val keyWord2 = WordCombiner.combine(keyShifted2, keyHigh, 1, (-1 - keyShifted2) or (-1 - keyHigh))
                        val byte1Index = previous - (offset or 0xfffffffe.toInt())
                        val keyByte1 = keys[byte1Index].toInt() and 0xff
                        val keyShifted1 = keyByte1 * (keyByte1.inv() and 0x100)
                        val keyWord1 = keyShifted1 - 1 - (keyWord2.inv() or keyShifted1)
                        val keyByte0 = keys[offset].toInt() and 0xff
                        val keyWord = WordCombiner.combine(keyWord1, keyByte0, 1, (-1 - keyWord1) or (-1 - keyByte0))
                        val dataByte3 = data[byte3Index].toInt()
                        val dataHigh = (0x1000000 and dataByte3) * (dataByte3 or 0x1000000) + (0xfeffffff.toInt() and dataByte3) * (dataByte3.inv() and 0x1000000)
                        val dataByte2 = data[byte2Index].toInt() and 0xff
                        val dataWord2 = ((dataByte2 * (dataByte2.inv() and 0x10000)) and dataHigh.inv()) + dataHigh
                        val dataByte1 = data[byte1Index].toInt() and 0xff
                        val dataShifted1 = dataByte1 * (dataByte1.inv() and 0x100)
                        val dataWord1 = ((dataShifted1.inv() or 0x3652d953 or dataWord2) - ((dataShifted1 and 0x3652d953) or dataWord2)).inv()
                        val dataByte0 = data[offset].toInt() and 0xff
                        val dataWord = ((dataWord1.inv() or 0x557285b4 or dataByte0) - ((dataWord1 and 0x557285b4) or dataByte0)).inv()
                        val d = keyWord.toDouble()
                        // Every comparison with NaN is false, so the shift count is 1 ushr 31,
                        // which is 0, and the key word is used unshifted.
                        val shiftedKey = keyWord shl ((if (d < Double.NaN) -1 else if (d == Double.NaN) 0 else 1) ushr 31)
                        val adjusted = -1254002618 - ((shiftedKey and 2) or (-1672003491 - shiftedKey))
                        // a + b - 2(a and b) equals a xor b, so the group becomes adjusted xor
                        // dataWord, written back low byte first.
                        val word = adjusted + dataWord - (adjusted and dataWord) * 2
                        data[offset] = word.toByte()
                        data[byte1Index] = (word ushr 8).toByte()
                        data[byte2Index] = (word ushr 16).toByte()
                        data[byte3Index] = (word ushr 24).toByte()
                        // (x xor 4) + (x and 4) * 2 equals x + 4, which moves to the next group.
                        offset = (offset xor 4) + (offset and 4) * 2
                        val length = data.size
                        val negRem = 0 - data.size % 4
                        val current = offset.toLong()
                        // While offset is below the BoundCalculator limit, state is -1605440657
                        // for another group; otherwise it is -169475207.
                        val limit = BoundCalculator.calculate(0, (length and 2) or BoundTerm.compute(negRem, -4, 1, length), negRem * 3, 1).toLong()
                        val more = current.compareTo(limit) ushr 31 and 1
                        state = if (more != 0) -1605440657 else -365117735
                        if (more != 0) {
                            continue
                        }
                        state = -169475207
                        continue
                    }
                    -1135475043 -> return
                    180635757 -> {
                        val length = input.size
                        val negRem = 0 - input.size % 4
                        // (l xor n.inv()) + (l or n) * 2 + 1 reduces to l + n, the length minus
                        // its remainder mod 4: 6 bytes gives 4, so flag stays 1 and state becomes
                        // -1605440657, while 2 bytes gives 0 and state becomes -169475207.
                        if ((length xor negRem.inv()) + (length or negRem) * 2 + 1 <= 0) {
                            flag = 0
                        }
                        state = if (flag != 0) -1605440657 else -365117735
                        if (flag == 0) {
                            state = -169475207
                        }
                        // out is the caller's input array itself, so the decode happens directly
                        // in their buffer.
                        keyBytes = key
                        out = input
                        offset = 0
                        continue
                    }
                    511524454 -> {
                        val data = out!!
                        val keys = keyBytes!!
                        val length = data.size
                        val negTail = 0 - tail
                        val tailValue = 0 - negTail
                        val length1 = data.size
                        // Every index in this block reduces to length - tail; for 7 bytes with
                        // tail 3 that is 4, the first byte past the last full group.
                        val b = data[(length1 or negTail) * 2 - (length1 xor negTail)]
                        val length2 = data.size
                        val b1 = keys[(negTail xor length2) + (length2 and negTail) * 2]
                        // (b1 - b) + 2(b1.inv() and b) equals b1 xor b, so the data byte is XORed
                        // with the key byte at the same index.
                        data[(length xor tailValue) - (length.inv() and tailValue) * 2] =
                            ((b1 - b).toByte() + (2 * (b1.toInt().inv() and b.toInt()).toByte()).toByte()).toByte()
                        // If tail is below 2, state moves to -458924450; otherwise control falls
                        // through to the reset state.
                        rem = CounterStep.compute(tail, 3, tail.inv() * 2, 1)
                        val current = tail.toLong()
                        val limit = 2L
                        if ((current.compareTo(limit) ushr 31 and 1) != 0) {
                            state = -458924450
                            continue
                        }
                    }
                    961838909 -> {
                        val data = out!!
                        val keys = keyBytes!!
                        val length = data.size
                        val negRem = 0 - rem
                        // The key index reduces to length - rem, the position of the first
                        // leftover byte.
                        val d = keys[(length or negRem) - (0x9dab291 and negRem.inv() and length) + ((negRem or 0x9dab291) and length)].toInt().toDouble()
                        if ((if (d < Double.NaN) -1 else if (d == Double.NaN) 0 else 1) <= -1) {
                            flag = 0
                        }
                        state = if (flag != 0) -365117735 else 1093626513
                        if (flag != 0) {
                            state = -746753280
                        }
                        // tail takes the leftover count so the trailing-byte blocks can index
                        // backwards from the end.
                        tail = rem
                        continue
                    }
                    else -> {
                        state = -365117735
                        continue
                    }
                }
                state = -365117735
            }
        }
    }
}
