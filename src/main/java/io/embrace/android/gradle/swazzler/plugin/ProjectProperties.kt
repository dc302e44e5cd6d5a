/*
 * Exposes extension properties on a Gradle Project that read plugin settings, mostly from project
 * properties such as gradle.properties entries or -P flags, and two from Gradle's start parameter.
 * Every getter reads its value again on each access and casts it to String, so nothing is cached
 * between calls. Boolean flags differ in their default: some are on unless the text is exactly
 * "false", others off unless it is exactly "true".
 */
package io.embrace.android.gradle.swazzler.plugin

import com.android.build.api.instrumentation.InstrumentationScope
import org.gradle.api.Project

internal const val EMBRACE_LOG_LEVEL = "embrace.logLevel"
internal const val EMBRACE_USE_ASM_TRANSFORM_API = "embrace.useAsmTransformApi"
internal const val EMBRACE_INSTRUMENTATION_SCOPE = "embrace.instrumentationScope"
internal const val EMBRACE_DISABLE_COLLECT_BUILD_DATA = "embrace.disableCollectBuildData"
internal const val ANDROID_BUILD_CACHE = "android.enableBuildCache"
internal const val GRADLE_CONFIGURATION_CACHE = "org.gradle.unsafe.configuration-cache"
internal const val GRADLE_JVM_ARGS = "org.gradle.jvmargs"

// intended for use in tests only
internal const val EMBRACE_TEST_CHECKPOINTS = "embrace.testingCheckpoints"
internal const val EMBRACE_BASE_URL = "embrace.baseUrl"
internal const val EMBRACE_COLLECT_EXTRA_DEBUG_INFO = "embrace.collectExtraDebugInfo"

internal val Project.logLevel
    get() = properties[EMBRACE_LOG_LEVEL] as String?

internal val Project.useAsmTransformApi: Boolean
    get() {
        // Absent or blank means true; otherwise only a case-insensitive "false" turns it off, so
        // "FALSE" gives false while "no" still gives true.
        val useFlag = properties[EMBRACE_USE_ASM_TRANSFORM_API] as String?
        return if (useFlag.isNullOrBlank()) true else !useFlag.equals("false", ignoreCase = true)
    }

/**
 * Fetches the instrumentation scope which is specified by 'embrace.instrumentationScope' property in gradle.properties
 *
 * If the property is not specified, null is returned
 * If the property is specified and is one of @see [InstrumentationScope] values, the value is returned
 * If the property is specified, but not one of @see [InstrumentationScope] an exception is thrown
 */
internal val Project.instrumentationScope: InstrumentationScope?
    get() {
        val scopeName = properties[EMBRACE_INSTRUMENTATION_SCOPE] as String?

        return if (scopeName.isNullOrBlank()) {
            null
        } else {
            try {
                // Uppercasing lets lowercase entries match the enum constants, e.g. "project"
                // resolves to PROJECT; an unknown name makes valueOf throw
                // IllegalArgumentException, which is rethrown with the allowed constants listed
                // and the original as cause.
                InstrumentationScope.valueOf(scopeName.toUpperCase())
            } catch (e: IllegalArgumentException) {
                throw RuntimeException(
                    "Please check that $EMBRACE_INSTRUMENTATION_SCOPE property " +
                        "in gradle.properties file is one of the allowed values from ${InstrumentationScope.values().contentToString()}", e
                )
            }
        }
    }

/**
 * Only the exact lowercase text "true" enables this; "True" or a missing property leaves it off.
 */
internal val Project.isTestCheckpointsEnabled: Boolean
    get() = properties[EMBRACE_TEST_CHECKPOINTS] as String? == "true"

/**
 * Opposite default from the checkpoint flag: a missing property or any text other than exactly
 * "false" yields true, so collection counts as disabled unless the property says "false".
 */
internal val Project.isCollectBuildDataDisabled: Boolean
    get() = properties[EMBRACE_DISABLE_COLLECT_BUILD_DATA] as String? != "false"

internal val Project.isBuildCacheEnabled: Boolean
    get() = gradle.startParameter.isBuildCacheEnabled

/**
 * Treated as enabled unless the property is exactly "false".
 */
internal val Project.isAgpBuildCacheEnabled: Boolean
    get() = properties[ANDROID_BUILD_CACHE] as String? != "false"

internal val Project.isConfigurationCacheEnabled: Boolean
    get() = properties[GRADLE_CONFIGURATION_CACHE] as String? == "true"

internal val Project.isParallelExecutionEnabled: Boolean
    get() = gradle.startParameter.isParallelProjectExecutionEnabled

/**
 * Falls back to an empty string when no JVM arguments property is set, so callers never get null.
 */
internal val Project.jvmArgs: String
    get() = properties[GRADLE_JVM_ARGS] as String? ?: ""

internal val Project.baseUrl: String?
    get() {
        return properties[EMBRACE_BASE_URL] as String?
    }

internal val Project.isCollectEmbraceDebugInfoEnabled: Boolean
    get() = properties[EMBRACE_COLLECT_EXTRA_DEBUG_INFO] as String? == "true"
