package io.embrace.android.gradle.swazzler.util

/**
 * Wrapper so we can eliminate timing from CI tests
 */
interface Clock {

    /**
     * Returns milliseconds, as the system and test implementations both do.
     */
    fun now(): Long
}
