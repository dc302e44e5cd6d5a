/*
 * Reads system properties and environment variables, returning null instead of propagating
 * exceptions from System and logging them at debug level.
 */
package io.embrace.android.gradle.swazzler.util

import io.embrace.android.gradle.swazzler.Logger

class SystemWrapper {

    private val logger = Logger.newLogger(SystemWrapper::class.java)

    fun getProperty(key: String): String? {
        return try {
            System.getProperty(key)
        } catch (e: SecurityException) {
            logger.debug("SecurityException thrown while trying to get system property $key", e)
            null
        } catch (e: IllegalArgumentException) {
            logger.debug("IllegalArgumentException thrown while trying to get system property $key", e)
            null
        }
    }

    /**
     * A null result may mean the variable is unset or that reading it was denied.
     */
    fun getenv(name: String): String? {
        return try {
            System.getenv(name)
        } catch (e: SecurityException) {
            logger.debug("SecurityException thrown while trying to get system property $name", e)
            null
        }
    }
}
