package com.zallador.talsec.security

import android.content.Context

/**
 * One security check: the engine runs it with [initialize]. Each checker also answers two flags of its
 * own; the checkers declare them under many names, so each name stands here with its default.
 */
interface Checker {
    fun initialize(context: Context)

    fun isCompromised(): Boolean = false
    fun isDebuggable(): Boolean = false
    fun isEnabled(): Boolean = false
    fun isSupported(): Boolean = false
    fun isSecure(): Boolean = false
    fun isTampered(): Boolean = false
    fun isHooked(): Boolean = false
    fun isAvailable(): Boolean = false
    fun isTriggered(): Boolean = false
    fun isDisabled(): Boolean = false
    fun isOptional(): Boolean = false
    fun isReady(): Boolean = false
    fun isBlocked(): Boolean = false
    fun shouldRetry(): Boolean = false
    fun isDebugBuild(): Boolean = false
    fun shouldLogStart(): Boolean = false
    fun shouldLogEnd(): Boolean = false
    fun requiresConfiguration(): Boolean = false
    val isPrimary: Boolean get() = false
    val isSecondary: Boolean get() = false
}
