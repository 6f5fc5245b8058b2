/*
 * Runs three probes and reports whether any of them fired: one matches the app's files directory
 * path against a shared marker list, one scans the lines of a single file for those markers, and
 * one verifies a native answer about the package name. scan chains the probes with ||, so a later
 * probe runs only while the earlier ones find nothing. Each probe records its own details through
 * putDetail before returning. String constants, the marker list among them, come from decrypt,
 * which decodes a byte array in place with a key and interns the result.
 */
package com.zallador.talsec.security

import android.content.Context
import com.zallador.talsec_security.security.api.Natives
import java.io.BufferedReader
import java.io.FileReader
import java.util.Locale
import kotlin.random.Random

class FileSystemChecker(
    dispatcher: ReportDispatcher,
    environment: SecurityCallback,
) : ReportOnlyCheck(dispatcher, environment) {

    fun scan(context: Context) {
        // The first CheckResult field turns false as soon as any probe detects something, so a hit
        // in the path means the file is never opened.
        dispatch(evaluate {
            val detected = checkFilesDir(context)
                    || scanFileForMarkers()
                    || checkPackage(context.packageName)

            CheckResult(!detected, true, true)
        })
    }

    fun checkFilesDir(context: Context): Boolean {
        val path = context.filesDir.absolutePath
        // Lowercasing with Locale.ROOT keeps matching independent of the device locale, so only
        // markers that decode to lowercase can ever match here.
        val lowercasePath = path.lowercase(Locale.ROOT)

        val isDetected = suspiciousMarkers.any { lowercasePath.contains(it) }
        if (isDetected) putDetail(decrypt(byteArrayOf(), byteArrayOf()), lowercasePath)
        return isDetected
    }

    fun checkPackage(opcode2: String): Boolean {
        var result: Boolean? = null
        // Both bytes are fresh for each call: for an answer to pass the checks below, it has to be
        // masked with encryptionMethode and checksummed starting from key.
        val key = Random.nextBytes(1).first()
        val encryptionMethode = Random.nextBytes(1).first()

        val selector = Natives.p(opcode2, key, encryptionMethode)
        val selectorOpcode = decrypt(byteArrayOf(), byteArrayOf())
        // A null answer is recorded as a detail and counts as no verdict.
        val selectorEncoded: ByteArray? = if (selector == null) {
            putDetail(selectorOpcode, decrypt(byteArrayOf(), byteArrayOf()))
            null
        } else {
            // Example: returned bytes [0x03, 0x06] with encryptionMethode 0x02 decode to [0x01,
            // 0x04], giving payload [0x01] and checksum 0x04; with key 0x05, 0x05 xor 0x01 is
            // 0x04, so the answer passes.
            val decoded = selector.map { (it.toInt() xor encryptionMethode.toInt()).toByte() }
            val payload = decoded.dropLast(1).toByteArray()
            val checksum = decoded.last()

            // The last byte is the XOR of the key byte and the payload.
            var checksumNew = key
            // For a one-byte answer the payload is empty and the expected checksum stays equal to
            // key.
            if (selector.size != 1) {
                for (i in 0 until payload.size) {
                    checksumNew = (checksumNew.toInt() xor payload[i].toInt()).toByte()
                }
            }

            // A checksum mismatch and the two header answers each record a detail and yield null,
            // the trailer answer yields null without a detail, and any other payload goes on as a
            // verdict.
            val selectorEncodedNullable: ByteArray? = if (checksum != checksumNew) {
                putDetail(selectorOpcode, decrypt(byteArrayOf(), byteArrayOf()))
                null
            } else if (payload.contentEquals(expectedHeader)) {
                putDetail(selectorOpcode, decrypt(byteArrayOf(), byteArrayOf()))
                null
            } else if (payload.contentEquals(alternateHeader)) {
                putDetail(selectorOpcode, decrypt(byteArrayOf(), byteArrayOf()))
                null
            } else if (payload.contentEquals(expectedTrailer)) {
                null
            } else {
                payload
            }

            selectorEncodedNullable
        }

        if (selectorEncoded != null) {
            // Only a single byte 0 or 1 is a well-formed verdict; anything else is recorded, yet
            // result still comes from the first byte, so [1, 7] counts as detected.
            if (!(selectorEncoded.size == 1 && (selectorEncoded[0] == 0.toByte() || selectorEncoded[0] == 1.toByte()))) {
                putDetail(selectorOpcode, decrypt(byteArrayOf(), byteArrayOf()))
            }
            result = selectorEncoded[0].toInt() == 1
        }

        // result stays null unless a verdict was read, so every null path above returns false.
        return if (result == true) {
            val resultOpcode = decrypt(byteArrayOf(), byteArrayOf())
            val resultValue = decrypt(byteArrayOf(), byteArrayOf())
            putDetail(resultOpcode, resultValue)
            true
        } else {
            false
        }
    }

    fun scanFileForMarkers(): Boolean {
        return try {
            val path = decrypt(byteArrayOf(), byteArrayOf())
            // use closes the reader even when reading throws.
            BufferedReader(FileReader(path)).use { reader ->
                val markerFound = reader
                    .lineSequence()
                    .mapNotNull { line -> suspiciousMarkers.firstOrNull { line.contains(it) } }
                    .firstOrNull()
                if (markerFound != null) {
                    // The detail holds the marker's list position as text, for example "2" for the
                    // third marker, not the marker itself.
                    val normalizedMarker = suspiciousMarkers.indexOf(markerFound).toString()
                    val key = decrypt(byteArrayOf(), byteArrayOf())
                    putDetail(key, normalizedMarker)
                }
                markerFound != null
            }
        } catch (exception: Exception) {
            val exceptionKey = decrypt(byteArrayOf(), byteArrayOf())
            exception.toString()
            false
        }
    }

    override fun initialize(context: Context) {
        scan(context)
    }

    companion object {
        @JvmField
        val suspiciousMarkers: List<String> = listOf(
            decrypt(byteArrayOf(), byteArrayOf()),
            decrypt(byteArrayOf(), byteArrayOf()),
            decrypt(byteArrayOf(), byteArrayOf()),
            decrypt(byteArrayOf(), byteArrayOf()),
            decrypt(byteArrayOf(), byteArrayOf()),
            decrypt(byteArrayOf(), byteArrayOf()),
            decrypt(byteArrayOf(), byteArrayOf())
        )

        // Answers of the native check that mean it could not judge the package.
        private val expectedHeader = byteArrayOf().also { decode(it, byteArrayOf()) }
        private val alternateHeader = byteArrayOf().also { decode(it, byteArrayOf()) }
        private val expectedTrailer = byteArrayOf().also { decode(it, byteArrayOf()) }

        private fun decrypt(data: ByteArray, key: ByteArray): String {
            decode(data, key)
            return String(data, Charsets.UTF_8).intern()
        }

        // Decodes data in place: whole little-endian 4-byte words first, then the trailing bytes one by one.
        // The key array is modified as well.
        private fun decode(data: ByteArray, key: ByteArray) {
            // Example: 10 bytes give blockEnd 8, so two words are decoded, followed by trailing
            // bytes 8 and 9.
            val blockEnd = data.size - data.size % 4
            var offset = 0
            while (offset < blockEnd) {
                // The top key byte needs no 0xff mask, because shl 24 pushes its sign-extended
                // bits out of the Int.
                val keyWord = (key[offset + 3].toInt() shl 24) or
                        ((key[offset + 2].toInt() and 0xff) shl 16) or
                        ((key[offset + 1].toInt() and 0xff) shl 8) or
                        (key[offset].toInt() and 0xff)
                // Int arithmetic wraps on overflow, so the constant additions and subtractions act
                // modulo 2^32.
                val dataWord = -659933419 - (1983400305 - (data[offset + 3].toInt() shl 24)) +
                        ((data[offset + 2].toInt() and 0xff) shl 16) +
                        (data[offset].toInt() and 0xff) +
                        ((data[offset + 1].toInt() and 0xff) shl 8)
                val value = keyWord xor dataWord
                // Bytes are written back low byte first, matching the little-endian read.
                data[offset] = value.toByte()
                data[offset + 1] = (value ushr 8).toByte()
                data[offset + 2] = (value ushr 16).toByte()
                data[offset + 3] = (value ushr 24).toByte()
                offset += 4
            }

            var remaining = data.size % 4
            while (remaining >= 1) {
                val index = data.size - remaining
                // Doubling keeps only the low 8 bits, so a key byte of 0x81 becomes 0x02 before
                // the XOR.
                key[index] = (key[index] * 2).toByte()
                data[index] = (data[index].toInt() xor key[index].toInt()).toByte()
                remaining--
            }
        }
    }
}
