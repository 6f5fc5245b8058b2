/*
 * Pairs a package's PackageInfo with a text reason and makes the pair Parcelable. writeToParcel
 * stores the package info and then the reason, and Creator reads them back in that same order.
 * CREATOR exposes a Creator instance as Android's Parcelable lookup expects. Equality and hashing
 * look at the package name alone, so a set keeps one entry per package whatever its reason.
 * toString assembles its text from three byte arrays rewritten in place by the companion
 * transformBytes; the Creator's companion holds a second, word-wise variant of that routine.
 */
package com.zallador.talsec_security.security.api

import android.content.pm.PackageInfo
import android.os.Parcel
import android.os.Parcelable
import com.zallador.talsec.security.MixCombine
import com.zallador.talsec.security.MixIndex
import com.zallador.talsec.security.MixOffset
import com.zallador.talsec.security.MixRemainder
import com.zallador.talsec.security.MixSpan
import com.zallador.talsec.security.MixSum
import com.zallador.talsec.security.MixSumDiff
import java.nio.charset.Charset

/**
 * Suspicious application together with the reason why it is considered suspicious.
 *
 * Two instances are equal when their packages have the same name.
 *
 * @property packageInfo Package information of the suspicious application
 * @property reason Reason why the application is considered suspicious
 */
public data class SuspiciousAppInfo(val packageInfo: PackageInfo, val reason: String) :
    Parcelable {
    /**
     * Returning 0 declares that the parcel written by this class holds no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * The reason is ignored, so two reports about the same package with different reasons compare
     * equal. hashCode below uses the same key, which keeps the equals/hashCode contract.
     */
    override fun equals(o: Any?): Boolean {
        if (o !is SuspiciousAppInfo) return false

        // Identity is checked first. Because Kotlin's == is null-safe, two null package names also
        // count as equal.
        return this === o || this.packageInfo.packageName == o.packageInfo.packageName
    }

    override fun hashCode(): Int {
        return packageInfo.packageName.hashCode()
    }

    override fun toString(): String {
        // Each fixed text piece is transformed in place before it is decoded as UTF-8, so
        // transform-then-decode must stay in that order. The result places packageInfo's own
        // toString between the first two pieces and reason between the last two.
        val part1 = byteArrayOf()
        transformBytes(part1, byteArrayOf())
        val part2 = byteArrayOf()
        transformBytes(part2, byteArrayOf())
        val part3 = byteArrayOf()
        transformBytes(part3, byteArrayOf())
        return part1.toString(Charset.forName("UTF-8")).intern() + packageInfo + part2.toString(Charset.forName("UTF-8")).intern() + reason + part3.toString(Charset.forName("UTF-8")).intern()

    }

    /**
     * The write order, package info then reason, is the order createFromParcel reads. Changing one
     * without the other breaks unparceling.
     */
    override fun writeToParcel(parcel: Parcel, i: Int) {
        parcel.writeParcelable(this.packageInfo, i)
        parcel.writeString(this.reason)
    }

    /**
     * Creator for [SuspiciousAppInfo].
     *
     * Provides methods to create new instances from a parcel and arrays of SuspiciousAppInfo objects.
     */
    public class Creator : android.os.Parcelable.Creator<SuspiciousAppInfo> {
        public override fun createFromParcel(parcel: Parcel): SuspiciousAppInfo {
            // Passing this class's loader lets the parcel find the PackageInfo class. The cast to
            // a non-null PackageInfo throws if the parcel held null.
            val packageInfo =
                parcel.readParcelable<PackageInfo?>(SuspiciousAppInfo::class.java.getClassLoader()) as PackageInfo
            // !! throws NullPointerException if no string was written in the reason slot.
            val reason = parcel.readString()!!
            return SuspiciousAppInfo(packageInfo, reason)
        }

        public override fun newArray(size: Int): Array<SuspiciousAppInfo?> {
            // Slots start as null for the caller to fill.
            return arrayOfNulls<SuspiciousAppInfo>(size)
        }

        companion object {
            // Transforms both arrays in place, four bytes at a time and then the remaining tail.
            @JvmStatic
            fun transformBytes(first: ByteArray, second: ByteArray) {
                // source only aliases first. data and key are assigned in the setup branch, and
                // the word, tail and key-update branches all index into these two arrays.
                val source = first
                var key: ByteArray? = null
                var nextTail = 0
                var wordIndex = 0
                var tailIndex = 0
                var state = 1180709023
                var data: ByteArray? = null
                while (true) {
                    // stateTerm is state times 0x1000000, that is state shl 24, written through
                    // x*y = (x and y)(x or y) + (x and not y)(not x and y). It and state ushr 8
                    // feed the selector for the when below.
                    val stateTerm = ((state and 0x1000000) * (state or 0x1000000)) + ((state and 0xfeffffff.toInt()) * (state.inv() and 0x1000000))
                    val shifted = state ushr 8
                    var flag = 1
                    val combined = MixSum.compute(shifted, stateTerm, 1, (-1 - shifted) or (-1 - stateTerm))
                    val masked = (combined xor 0xf3f8baed.toInt()) + (combined and 0xf3f8baed.toInt()) * 2
                    when (masked - 814310662 - (masked and 0xcf769afa.toInt()) * 2) {
                        -2000520841 -> {
                            val size = data!!.size
                            val tailOffset = 0 - (0 - nextTail)
                            // (size and not t)*2 - (size xor t) equals size - t, so this reads
                            // key[size - nextTail]. The key must therefore be at least as long as
                            // the data.
                            val value = key!![(size and tailOffset.inv()) * 2 - (size xor tailOffset)].toDouble()
                            // Comparisons with NaN are always false, so this expression is 1. flag
                            // therefore stays set and state becomes 1565752577.
                            if ((if (value < Double.NaN) -1 else if (value == Double.NaN) 0 else 1) <= -1) {
                                flag = 0
                            }
                            state = if (flag != 0) 1565752577 else 1621215041
                            if (flag == 0) {
                                state = -1164716566
                            }
                            // tailIndex takes nextTail, so the next tail step works on that
                            // position.
                            tailIndex = nextTail
                            continue
                        }
                        -870579640 -> {
                            // (not w and 3) is 3 when w is a multiple of 4, so pos3 is w + 3. pos2
                            // works out to w + 2 - (w and 2), which is w + 2.
                            val pos3 = wordIndex - 1 - (wordIndex or 0xfffffffc.toInt())
                            val keyTop = key!![pos3]
                            // The same multiplication identity as stateTerm shifts the top key
                            // byte left by 24. For bytes 0..255, (not b and 0x10000) is always
                            // 0x10000 and (not b and 0x100) is always 0x100, which gives shifts by
                            // 16 and 8.
                            val keyByte3Term = ((keyTop.toInt() and 0x1000000) * (keyTop.toInt() or 0x1000000)) + ((keyTop.toInt() and 0xfeffffff.toInt()) * (keyTop.toInt().inv() and 0x1000000))
                            val pos2 = wordIndex + 3 + ((-1 - wordIndex) or 0xfffffffd.toInt())
                            val keyByte2 = key!![pos2].toInt() and 0xff
                            val keyByte2Term = keyByte2 * (keyByte2.inv() and 0x10000)
                            // The two terms occupy different bits, and this expression reduces to
                            // their OR whatever the constant. So keyHigh holds key bytes 3 and 2
                            // in its top half.
                            val keyHigh = (((0xb46b5cf6.toInt() or keyByte2Term.inv()) or keyByte3Term) - ((keyByte2Term and 0xb46b5cf6.toInt()) or keyByte3Term)).inv()
                            val pos1 = MixSumDiff.compute(0xf821c5cc.toInt() and wordIndex, wordIndex, 1, 0xf821c5cd.toInt() and wordIndex)
                            val keyByte1 = key!![pos1].toInt() and 0xff
                            val keyByte1Term = keyByte1 * (keyByte1.inv() and 0x100)
                            val keyByte0 = key!![wordIndex].toInt() and 0xff
                            // t1 + keyHigh - (t1 and keyHigh) is their OR, and (x and not b0) + b0
                            // sets the low byte. So keyWord is the four key bytes read
                            // little-endian, with the byte at wordIndex lowest. Key bytes 01 02 03
                            // 04 give 0x04030201.
                            val keyWord = ((keyByte1Term + keyHigh - (keyByte1Term and keyHigh)) and keyByte0.inv()) + keyByte0
                            val dataTop = data!![pos3]
                            val dataByte3Term = ((dataTop.toInt() and 0x1000000) * (dataTop.toInt() or 0x1000000)) + ((0xfeffffff.toInt() and dataTop.toInt()) * (dataTop.toInt().inv() and 0x1000000))
                            val dataByte2 = data!![pos2].toInt() and 0xff
                            val dataByte2Term = dataByte2 * (dataByte2.inv() and 0x10000)
                            val dataHigh = ((dataByte3Term or (dataByte2Term.inv() or 0xaf2f3113.toInt())) - ((dataByte2Term and 0xaf2f3113.toInt()) or dataByte3Term)).inv()
                            val dataByte1 = data!![pos1].toInt() and 0xff
                            val dataByte1Term = dataByte1 * (dataByte1.inv() and 0x100)
                            val dataUpper = MixSum.compute(dataByte1Term, dataHigh, 1, (-1 - dataByte1Term) or (-1 - dataHigh))
                            // dataWord is built from the same four data positions through MixSum
                            // and the low data byte.
                            val dataWord = dataUpper - 1 - ((data!![wordIndex].toInt() and 0xff).inv() or dataUpper)
                            val keyWordValue = keyWord.toDouble()
                            // The NaN comparison always yields 1, and 1 ushr 31 is 0, so
                            // shiftedKey equals keyWord.
                            val shiftedKey = keyWord shl ((if (keyWordValue < Double.NaN) -1 else if (keyWordValue == Double.NaN) 0 else 1) ushr 31)
                            // (x xor c) + 2*(x and c) is x + c, so this adds the constant to the
                            // key word with 32-bit wraparound.
                            val offsetKey = (shiftedKey xor 0xe715d017.toInt()) + (shiftedKey and 0xe715d017.toInt()) * 2
                            // a + b - 2*(a and b) is a xor b, so result is dataWord xor (keyWord +
                            // constant).
                            val result = offsetKey + dataWord - (offsetKey and dataWord) * 2
                            // The result is written back low byte first, mirroring how the word
                            // was read.
                            data!![wordIndex] = result.toByte()
                            data!![pos1] = (result ushr 8).toByte()
                            data!![pos2] = (result ushr 16).toByte()
                            data!![pos3] = (result ushr 24).toByte()
                            // (w xor 4) + 2*(w and 4) is w + 4, which moves to the next four-byte
                            // word.
                            wordIndex = (wordIndex xor 4) + (wordIndex and 4) * 2
                            val size = data!!.size
                            val remainder = MixRemainder.compute(data!!.size, 4, 0, 0)
                            val current = wordIndex.toLong()
                            // 2*(size and not r) - (size xor r) equals size - r, where r comes
                            // from MixRemainder. Words continue while wordIndex stays below that
                            // limit.
                            val limit = ((size and remainder.inv()) * 2 - (size xor remainder)).toLong()
                            if ((((if (current < limit) -1 else if (current == limit) 0 else 1) ushr 31) and 1) != 0) {
                                state = 1910359311
                                continue
                            }
                        }
                        -97532338 -> {
                            // nextTail is the number of bytes after the last whole word, from 0 to
                            // 3. A zero tail goes to one successor state and a non-zero tail to
                            // the other.
                            nextTail = data!!.size % 4
                            val current = nextTail.toLong()
                            val limit = 1L
                            val below = ((if (current < limit) -1 else if (current == limit) 0 else 1) ushr 31) and 1
                            state = if (below != 0) 986083301 else 1621215041
                            if (below != 0) {
                                continue
                            }
                            state = -1138188205
                            continue
                        }
                        298177592 -> {
                            val size = data!!.size
                            val negTail = 0 - tailIndex
                            // target comes from MixIndex and the second index from MixSpan, both
                            // computed from size and tailIndex.
                            val target = MixIndex.compute(0, (size and 2) or MixOffset.compute(negTail, -4, 1, size), negTail * 3, 1)
                            val value = key!![target]
                            val otherSize = data!!.size
                            val tailOffset = 0 - negTail
                            val spanBits = tailOffset or otherSize
                            val other = key!![MixSpan.compute(tailOffset, 2, spanBits, otherSize xor tailOffset xor spanBits)]
                            // (o xor v) + 2*(o and v) is o + v, so the key byte at target becomes
                            // the byte sum of the two key bytes, wrapping mod 256.
                            key!![target] = ((other.toInt() xor value.toInt()).toByte() + (2 * (other.toInt() and value.toInt()).toByte()).toByte()).toByte()
                            state = 1565752577
                            continue
                        }
                        373627814 -> return
                        975213712 -> {
                            val size = data!!.size
                            val negTail = 0 - tailIndex
                            val readSize = data!!.size
                            val inverted = negTail.inv()
                            // (x or y) - (c and not y and x) + ((c or y) and x) is x + y for any
                            // c, and (x xor not y) + 2*(x or y) + 1 is also x + y. So value is
                            // data[size - tailIndex] and other is key[size - tailIndex].
                            val value = data!![(readSize or negTail) - (0xd8e528c6.toInt() and inverted and readSize) + ((0xd8e528c6.toInt() or negTail) and readSize)]
                            val keySize = data!!.size
                            val other = key!![(keySize xor inverted) + (keySize or negTail) * 2 + 1]
                            // other - value + 2*(not other and value) is other xor value. The
                            // XORed byte is written back to the same position, size - tailIndex.
                            data!![(size or negTail) * 2 - (size xor negTail)] = ((other - value).toByte() + (2 * (other.toInt().inv() and value.toInt()).toByte()).toByte()).toByte()
                            // not t + 2t is t - 1. With a 7-byte array, tail indices 3, 2 and 1
                            // address positions 4, 5 and 6.
                            nextTail = tailIndex.inv() + tailIndex * 2
                            val current = tailIndex.toLong()
                            val limit = 2L
                            // A tailIndex below 2 selects a different successor state than the
                            // larger tail indices.
                            val below = ((if (current < limit) -1 else if (current == limit) 0 else 1) ushr 31) and 1
                            state = if (below != 0) 986083301 else 1621215041
                            if (below != 0) {
                                continue
                            }
                            state = -1138188205
                            continue
                        }
                        1548321255 -> {
                            val size = first.size
                            // 0 - (0 - x) is x. The test below computes size - remainder, the byte
                            // count covered by whole words.
                            val remainder = 0 - (0 - first.size % 4)
                            // Fewer than four bytes leaves no whole word, so flag is cleared and
                            // the word step's state is not chosen.
                            if ((size and remainder.inv()) - (size.inv() and remainder) <= 0) {
                                flag = 0
                            }
                            if (flag != 0) {
                                state = 1910359311
                            } else {
                                state = 1621215041
                            }
                            key = second
                            data = source
                            wordIndex = 0
                            continue
                        }
                    }
                    // Branches that end without continue fall through to here and take this
                    // fallback state.
                    state = 1621215041
                }
            }
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<SuspiciousAppInfo> = Creator()

        // Transforms both arrays in place, four bytes at a time and then the remaining tail.
        @JvmStatic
        fun transformBytes(first: ByteArray, second: ByteArray) {
            // Follows the same shape as the Creator variant. It has a setup branch, a four-byte
            // word step, a tail step over the last size % 4 bytes and a key-update step, chosen on
            // each pass by a selector derived from state.
            val source = first
            var data: ByteArray? = null
            var state = -585497720
            var tailIndex = 0
            var wordIndex = 0
            var nextTail = 0
            var key: ByteArray? = null
            while (true) {
                val stateTerm = ((state and 0x1000000) * (state or 0x1000000)) + ((state and 0xfeffffff.toInt()) * (state.inv() and 0x1000000))
                val shifted = state ushr 8
                val folded = (((shifted.inv() or 0xf1cb17fb.toInt()) or stateTerm) - ((shifted and 0xf1cb17fb.toInt()) or stateTerm)).inv()
                val adjusted = -1081514022 - ((folded and 2) or (-10362931 - folded))
                val selector = MixCombine.compute(adjusted or 0xe67a7917.toInt(), 2, adjusted, -428181225)
                // Each pass defaults state to -1057239115 before dispatch. A branch that continues
                // without assigning state, such as the key-update branch, leaves this value in
                // place.
                state = -1057239115
                var flag = 1
                when (selector) {
                    -1819084085 -> {
                        val writeSize = data!!.size
                        val negTail = 0 - tailIndex
                        val readSize = data!!.size
                        val tailOffset = 0 - negTail
                        val value = data!![(readSize and tailOffset.inv()) - (readSize.inv() and tailOffset)]
                        val keySize = data!!.size
                        val keyValue = key!![(keySize or negTail) - (0x9bfb9859.toInt() and negTail.inv() and keySize) + ((negTail or 0x9bfb9859.toInt()) and keySize)]
                        // Both index forms reduce to size - tailIndex, and 2*(k or v) - k - v is k
                        // xor v. So data[size - tailIndex] is XORed with key[size - tailIndex].
                        data!![(writeSize or negTail) * 2 - (writeSize xor negTail)] = (((2 * (keyValue.toInt() or value.toInt()).toByte()).toByte() - keyValue).toByte() - value).toByte()
                        // For tailIndex 3, 2 and 1 this gives 2, 1 and 0, that is tailIndex - 1.
                        nextTail = 4 - ((5 - tailIndex) or (tailIndex and 2))
                        val current = tailIndex.toLong()
                        val limit = 2L
                        val below = ((if (current < limit) -1 else if (current == limit) 0 else 1) ushr 31) and 1
                        // When tailIndex is 2 or more, this path does not continue, so the
                        // assignment after the when replaces the state set here.
                        state = if (below != 0) 2100390411 else -897645243
                        if (below != 0) {
                            continue
                        }
                    }
                    -1350640889 -> {
                        val size = first.size
                        val negRemainder = 0 - first.size % 4
                        // This computes size - (size % 4). With fewer than four bytes the result
                        // is not positive and flag is cleared.
                        if ((size or negRemainder) - (0x3831aa16 and negRemainder.inv() and size) + ((negRemainder or 0x3831aa16) and size) <= 0) {
                            flag = 0
                        }
                        // A set flag picks -1469476344, the word step's state; a cleared flag
                        // picks 1251644638.
                        state = if (flag != 0) -1469476344 else if (flag != 0) -897645243 else 1251644638
                        key = second
                        data = source
                        wordIndex = 0
                        continue
                    }
                    -477594107 -> {
                        val size = data!!.size
                        val negTail = 0 - tailIndex
                        val target = (size or negTail) - (0xe14783f0.toInt() and negTail.inv() and size) + ((negTail or 0xe14783f0.toInt()) and size)
                        val value = key!![target]
                        val otherSize = data!!.size
                        val other = key!![(negTail or otherSize) * 2 - (otherSize xor negTail)]
                        val negated = 0 - value
                        val merged = negated or other.toInt()
                        // target and the second index both reduce to size - tailIndex, so other
                        // equals value. Since a xor b xor (a or b) is a and b, the stored byte
                        // works out to value + value: the key byte doubled mod 256, so 0x21
                        // becomes 0x42.
                        key!![target] = ((merged.toByte() - (2 * negated.toByte()).toByte()).toByte() + (other.toInt() xor negated xor merged).toByte()).toByte()
                        continue
                    }
                    769572960 -> return
                    783648904 -> {
                        // (-1 - w) or not 3 is not (w and 3), so pos3 = w + 3 - (w and 3). pos2
                        // and pos1 likewise reduce to w + 2 and w + 1 when w is a multiple of 4.
                        val pos3 = wordIndex + 4 + ((-1 - wordIndex) or 0xfffffffc.toInt())
                        val keyTop = key!![pos3]
                        val keyByte3Term = ((keyTop.toInt() and 0x1000000) * (keyTop.toInt() or 0x1000000)) + ((keyTop.toInt() and 0xfeffffff.toInt()) * (keyTop.toInt().inv() and 0x1000000))
                        val low2 = wordIndex and 2
                        val pos2 = wordIndex + 2 - low2
                        val keyByte2 = key!![pos2].toInt() and 0xff
                        val keyByte2Term = keyByte2 * (keyByte2.inv() and 0x10000)
                        val keyHigh = (((0x1bdaa809 or keyByte2Term.inv()) or keyByte3Term) - ((keyByte2Term and 0x1bdaa809) or keyByte3Term)).inv()
                        val pos1 = wordIndex + 1 - (wordIndex and 1)
                        val keyByte1 = key!![pos1].toInt() and 0xff
                        val keyByte1Term = keyByte1 * (keyByte1.inv() and 0x100)
                        // keyHigh and keyUpper reduce to ORs of disjoint shifted bytes, so
                        // keyUpper holds key bytes 3, 2 and 1 in place before MixSum adds the low
                        // byte.
                        val keyUpper = ((keyHigh or (keyByte1Term.inv() or 0x4f34c9ef)) - ((keyByte1Term and 0x4f34c9ef) or keyHigh)).inv()
                        val keyByte0 = key!![wordIndex].toInt() and 0xff
                        val keyWord = MixSum.compute(keyUpper, keyByte0, 1, (-1 - keyUpper) or (-1 - keyByte0))
                        val dataTop = data!![pos3]
                        val dataByte3Term = ((dataTop.toInt() and 0x1000000) * (dataTop.toInt() or 0x1000000)) + ((0xfeffffff.toInt() and dataTop.toInt()) * (dataTop.toInt().inv() and 0x1000000))
                        val dataByte2 = data!![pos2].toInt() and 0xff
                        val dataByte2Term = dataByte2 * (dataByte2.inv() and 0x10000)
                        val dataHigh = MixSumDiff.compute(dataByte3Term.inv() and 0x622bed86 and dataByte2Term, dataByte2Term, dataByte3Term, (0x622bed86 or dataByte3Term) and dataByte2Term)
                        val dataByte1 = data!![pos1].toInt() and 0xff
                        val dataByte1Term = dataByte1 * (dataByte1.inv() and 0x100)
                        val dataUpper = ((dataHigh or (dataByte1Term.inv() or 0x853f6546.toInt())) - ((0x853f6546.toInt() and dataByte1Term) or dataHigh)).inv()
                        val dataByte0 = data!![wordIndex].toInt() and 0xff
                        val dataWord = MixSum.compute(dataUpper, dataByte0, 1, (-1 - dataUpper) or (-1 - dataByte0))
                        val keyWordValue = keyWord.toDouble()
                        val shiftedKey = keyWord shl ((if (keyWordValue < Double.NaN) -1 else if (keyWordValue == Double.NaN) 0 else 1) ushr 31)
                        // shiftedKey is keyWord because the NaN comparison gives 1 and 1 ushr 31
                        // is 0. Unlike the Creator variant, no constant is added before the XOR
                        // with dataWord.
                        val result = shiftedKey + dataWord - (shiftedKey and dataWord) * 2
                        data!![wordIndex] = result.toByte()
                        data!![pos1] = (result ushr 8).toByte()
                        data!![pos2] = (result ushr 16).toByte()
                        data!![pos3] = (result ushr 24).toByte()
                        // low2 is 0 for multiples of 4, so -11 - (-15 - w) gives w + 4.
                        wordIndex = -11 - ((-15 - wordIndex) or low2)
                        val size = data!!.size
                        val remainder = MixRemainder.compute(data!!.size, 4, 0, 0)
                        val current = wordIndex.toLong()
                        val limit = ((size and remainder.inv()) * 2 - (size xor remainder)).toLong()
                        val below = ((if (current < limit) -1 else if (current == limit) 0 else 1) ushr 31) and 1
                        if (below != 0) {
                            state = -897645243
                        } else {
                            state = 1251644638
                        }
                        // While wordIndex is below size minus the MixRemainder value, this second
                        // test sets -1469476344, the state the setup branch picks when whole words
                        // exist. Otherwise state stays 1251644638.
                        if (below != 0) {
                            state = -1469476344
                        }
                        continue
                    }
                    1758587480 -> {
                        val size = data!!.size
                        val negTail = 0 - nextTail
                        // The index reduces to size - nextTail. The NaN comparison always gives 1,
                        // so flag stays set and state keeps -1057239115.
                        val value = key!![(size or negTail) - (negTail.inv() and 0x310b7971 and size) + ((0x310b7971 or negTail) and size)].toDouble()
                        if ((if (value < Double.NaN) -1 else if (value == Double.NaN) 0 else 1) <= -1) {
                            flag = 0
                        }
                        if (flag != 0) {
                            state = -1057239115
                        } else {
                            state = -897645243
                        }
                        tailIndex = nextTail
                        continue
                    }
                    2013813686 -> {
                        // A zero remainder takes 2100390411 and continues. Any non-empty tail
                        // falls out of the when to the state set after it.
                        nextTail = data!!.size % 4
                        val current = nextTail.toLong()
                        val limit = 1L
                        val below = ((if (current < limit) -1 else if (current == limit) 0 else 1) ushr 31) and 1
                        state = if (below != 0) 2100390411 else -897645243
                        if (below != 0) {
                            continue
                        }
                    }
                    else -> {
                        // Unmatched selectors take -897645243 and loop again.
                        state = -897645243
                        continue
                    }
                }
                // Every branch that leaves the when without continue ends with this state. This
                // covers a tail step with a tailIndex of 2 or more and the tail-count branch with
                // a non-empty tail.
                state = -2079636786
            }
        }
    }

}
