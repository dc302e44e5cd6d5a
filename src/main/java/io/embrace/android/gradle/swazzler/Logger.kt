package io.embrace.android.gradle.swazzler

import org.gradle.api.logging.Logging

/**
 * Plugin logger: a message is printed through Gradle's logging when its level is at or above the
 * level set with embrace.logLevel.
 */
class Logger<T> private constructor(forClass: Class<out T>) {

    private val logger = Logging.getLogger(forClass)
    private val tag = "[Embrace] ${forClass.simpleName}: "

    @JvmOverloads
    fun debug(message: String, throwable: Throwable? = null) = log(EmbraceLogLevel.DEBUG, message, throwable)

    @JvmOverloads
    fun info(message: String, throwable: Throwable? = null) = log(EmbraceLogLevel.INFO, message, throwable)

    @JvmOverloads
    fun warn(message: String, throwable: Throwable? = null) = log(EmbraceLogLevel.WARN, message, throwable)

    @JvmOverloads
    fun error(message: String, throwable: Throwable? = null) = log(EmbraceLogLevel.ERROR, message, throwable)

    private fun log(level: EmbraceLogLevel, message: String, throwable: Throwable?) {
        if (level < embraceLogLevel) {
            return
        }
        when (level) {
            EmbraceLogLevel.ERROR -> logger.error(tag + message, throwable)
            EmbraceLogLevel.WARN -> logger.warn(tag + message, throwable)
            else -> logger.lifecycle(tag + message, throwable)
        }
    }

    enum class EmbraceLogLevel {
        DEBUG, INFO, WARN, ERROR;

        companion object {
            val DEFAULT = WARN

            fun forName(name: String?): EmbraceLogLevel? = values().firstOrNull { it.name.equals(name, ignoreCase = true) }
        }
    }

    companion object {
        private var embraceLogLevel = EmbraceLogLevel.DEFAULT

        @JvmStatic
        fun <T> newLogger(forClass: Class<out T>): Logger<T> = Logger(forClass)

        /**
         * A missing or unknown level name gives the default level.
         */
        @JvmStatic
        fun setEmbraceLogLevel(level: String?) {
            embraceLogLevel = EmbraceLogLevel.forName(level) ?: EmbraceLogLevel.DEFAULT
        }
    }
}
