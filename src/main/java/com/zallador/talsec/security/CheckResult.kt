package com.zallador.talsec.security

/**
 * The outcome of one check in three parts; each is true when that part found nothing.
 * A failed first part is the finding that sets the flag and reaches the host; a failure in any
 * part is recorded with an incident report.
 */
data class CheckResult(val passed: Boolean, val decisive: Boolean, val detected: Boolean) {
    fun isPassed(): Boolean = passed

    /** The check found a threat. */
    fun isDetected(): Boolean = !passed

    /** Some part of the check found something worth recording. */
    fun shouldRecord(): Boolean = !(passed && decisive && detected)
}
