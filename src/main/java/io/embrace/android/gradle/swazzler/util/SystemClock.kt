package io.embrace.android.gradle.swazzler.util

/**
 * Default implementation of the Clock class to get an actual timestamp
 */
class SystemClock : Clock {

    /**
     * Wall-clock time, which can jump if the system clock is changed.
     */
    override fun now(): Long = System.currentTimeMillis()
}
