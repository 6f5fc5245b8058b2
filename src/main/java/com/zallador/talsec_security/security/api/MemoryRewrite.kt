package com.zallador.talsec_security.security.api

import java.security.SecureRandom

/** Overwrites sensitive bytes in memory once they are no longer needed. */
object MemoryRewrite {
    private val random = SecureRandom()

    @JvmStatic
    fun rewriteWithRandomness(data: ByteArray) {
        random.nextBytes(data)
    }
}
