/*
 * Stateless helpers for package inspection: whether a PackageInfo declares a permission, whether
 * the running process holds one, whether an ApplicationInfo is an unchanged system app, and an
 * in-place XOR of a byte array with a key. Each function works only on its arguments, so they can
 * be called in any order.
 */
package com.zallador.talsec.security

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat

/**
 * Package-related utility checks.
 */
object PackageChecks {
    /**
     * Only the manifest-declared list is read, so a permission that was requested but denied still
     * counts. The array is null when the PackageInfo was fetched without
     * PackageManager.GET_PERMISSIONS, and the == true comparison turns that null into false.
     */
    @JvmStatic
    fun hasRequestedPermission(info: PackageInfo, permission: String): Boolean {
        val permissions = info.requestedPermissions
        return permissions?.contains(permission) == true
    }

    @JvmStatic
    fun hasPermission(context: Context, permission: String): Boolean {
        val result = ActivityCompat.checkSelfPermission(context, permission)
        return result == PackageManager.PERMISSION_GRANTED
    }

    /** True for a system app that has not been updated. */
    @JvmStatic
    fun isUnupdatedSystemApp(info: ApplicationInfo): Boolean {
        // Both bit tests must hold. A preinstalled app that was later updated carries both flags
        // and yields false, as does any app without FLAG_SYSTEM.
        return (info.flags and ApplicationInfo.FLAG_SYSTEM) != 0 &&
                (info.flags and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0
    }

    /**
     * Decodes [data] in place with [key]: whole four-byte words and the trailing bytes
     * are XORed with the key bytes at the same positions.
     */
    @JvmStatic
    fun decode(data: ByteArray, key: ByteArray) {
        // key must be at least data.size long, or indexing throws. For a 7-byte array wordBytes is
        // 4: the loop handles bytes 0..3 as one word and the tail loop handles 4, 5 and 6. XOR
        // works bit by bit, so the word packing gives the same bytes as XORing each position, and
        // a second call restores the input.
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
            val result = keyWord xor dataWord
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
