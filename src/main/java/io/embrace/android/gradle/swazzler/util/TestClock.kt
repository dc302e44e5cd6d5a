/*
 * Implements Clock with manually controlled time so tests get repeatable timestamps. The time
 * starts at zero.
 */
package io.embrace.android.gradle.swazzler.util

/**
 * Clock whose time is set and advanced manually
 */
class TestClock : Clock {

    private var currentTime: Long = 0

    fun setCurrentTime(currentTime: Long) {
        this.currentTime = currentTime
    }

    fun tickSecond() {
        tick(1000L)
    }

    @JvmOverloads
    fun tick(millis: Long = 1) {
        currentTime += millis
    }

    override fun now(): Long {
        return currentTime
    }
}
