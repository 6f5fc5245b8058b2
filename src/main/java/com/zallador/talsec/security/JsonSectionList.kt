/*
 * Writes a set of JsonSection objects as one JSON array field on a parent object. Because it
 * implements JsonWritable, it can itself be added to a JsonSection. writeTo turns each non-null,
 * non-empty section into a JSONObject and appends it to the array. It then builds the field name
 * by running decode over a byte array and puts the array under that name. The companion decode is
 * the same in-place byte loop as JsonSection's, applied here to the bytes that become the key.
 */
package com.zallador.talsec.security

import java.nio.charset.StandardCharsets
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class JsonSectionList(val sections: Set<JsonSection?>?) : JsonWritable {
    @Throws(JSONException::class)
    override fun writeTo(jsonObject: JSONObject) {
        val jsonArray = JSONArray()
        // A null set, null sections and sections whose toJson returns null are all skipped, so the
        // array may be empty but is still written.
        if (sections != null) {
            for (section in sections) {
                if (section != null) {
                    val ja = section.toJson()
                    if (ja != null) {
                        jsonArray.put(ja)
                    }
                }
            }
        }
        val keyBytes = byteArrayOf()
        decode(keyBytes, byteArrayOf())
        // The decoded bytes are read as UTF-8 and interned, so repeated calls share one String
        // instance for the key; JSONObject.put replaces any value already stored under that key.
        jsonObject.put(String(keyBytes, StandardCharsets.UTF_8).intern(), jsonArray)
    }

    companion object {
        /**
         * Decodes [data] in place with [key], driven by an obfuscated state machine.
         */
        @JvmStatic
        fun decode(data: ByteArray, key: ByteArray) {
            var keyBytes: ByteArray? = null
            var index = 0
            var next = 0
            var state = -1850458006
            var dataBytes: ByteArray? = null
            while (true) {
                val high = state ushr 8
                var flag = 1
                val mixed = high - 1 - (((0x1000000 and state) * (state or 0x1000000) +
                        (0xfeffffff.toInt() and state) * (state.inv() and 0x1000000)).inv() or high)
                val selector = -1700147435 - ((mixed and 2) or (2028104049 - mixed))
                // State is reset before the switch, so a pass whose branch neither sets state nor
                // returns keeps this value.
                state = -1396193641
                when (0xaebb822b.toInt() xor (selector.inv() + (selector or 1) * 2)) {
                    -1940167324 -> {
                        val b = keyBytes!![index]
                        val negated = 0 - b.toInt()
                        keyBytes[index] = ((b.toInt() and negated.inv()).toByte() -
                                (b.toInt().inv() and negated).toByte()).toByte()
                        state = 614229416
                        continue
                    }
                    -360299937 -> {
                        // The byte read at position next becomes the new index, which moves the
                        // position that the other branches work on.
                        val d = keyBytes!![next].toDouble()
                        if ((if (d < Double.NaN) -1 else if (d == Double.NaN) 0 else 1) <= -1) {
                            flag = 0
                        }
                        if (flag == 0) {
                            state = 427928065
                        }
                        if (flag != 0) {
                            state = 614229416
                        }
                        index = next
                        continue
                    }
                    399486784 -> return
                    585276366 -> {
                        // A zero-length array clears flag, which selects a different next state
                        // than a non-empty array would.
                        if (data.size <= 0) {
                            flag = 0
                        }
                        state = if (flag != 0) 1985663266 else -1396193641
                        dataBytes = data
                        keyBytes = key
                        next = 0
                        continue
                    }
                    1733787683 -> {
                        val b = dataBytes!![index]
                        val b1 = keyBytes!![index]
                        val sum = (b1 + b).toByte()
                        val twiceAnd = (2 * (b1.toInt() and b.toInt()).toByte()).toByte()
                        // Sum minus twice the AND is the bitwise XOR of the two bytes, e.g. 0x3C
                        // and 0x0F give 75 - 2·12 = 51 = 0x33. The key must be at least as long as
                        // data, or the read at index fails.
                        dataBytes[index] = (sum - twiceAnd).toByte()
                        // The step (i xor 1) + 2·(i and 1) is i + 1 for every non-negative i, e.g.
                        // 2 gives 3 + 0 = 3 and 5 gives 4 + 2 = 6.
                        next = (index xor 1) + (index and 1) * 2
                        val current = next.toLong()
                        val size = dataBytes.size.toLong()
                        val comparison = if (current < size) -1 else if (current == size) 0 else 1
                        // Comparison is -1, with its top bit set, only while next < size. Only
                        // then does this branch set state itself; otherwise control drops to the
                        // reset after the when.
                        if (((comparison ushr 31) and 1) != 0) {
                            state = 1985663266
                            continue
                        }
                    }
                    else -> {
                    }
                }
                state = -1396193641
            }
        }
    }
}
