/*
 * Holds three device identifiers, read once when FACTORY.create runs. The Android id comes from
 * secure settings, and the fingerprint and bootloader come from Build. The getters return them
 * unchanged, and any of them may be null.
 */
package com.zallador.talsec.security

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.provider.Settings

/**
 * The identifiers of this device: its Android id (which device binding watches), build fingerprint
 * and bootloader.
 */
class DeviceInfoFactory(
    private val primary: String?,
    private val secondary: String?,
    private val tertiary: String?
) : PayloadSource {
    override fun getPrimary(): String? = primary

    override fun getSecondary(): String? = secondary

    override fun getTertiary(): String? = tertiary

    object FACTORY {
        /**
         * Lint flags reading the Android id as a hardware identifier, and this annotation silences
         * that warning here.
         */
        @SuppressLint("HardwareIds")
        @JvmStatic
        fun create(context: Context): DeviceInfoFactory = DeviceInfoFactory(
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID),
            Build.FINGERPRINT,
            Build.BOOTLOADER
        )
    }
}
