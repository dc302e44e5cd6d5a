/*
 * Represents Android Gradle Plugin versions as comparable values. There are fixed release
 * constants plus CURRENT, which is parsed at runtime from the plugin's version constant. Ordering
 * delegates to Gradle's VersionNumber, and the companion helpers compare CURRENT against a given
 * constant so callers can branch on what the running plugin supports.
 */
package io.embrace.android.gradle.swazzler.util

import com.android.Version
import org.gradle.util.VersionNumber

@Suppress("ktlint:standard:class-signature")
open class AgpVersion(val version: VersionNumber) : Comparable<AgpVersion> {

    /**
     * Kotlin objects are initialized on first access, so the version string is read once, when
     * CURRENT is first used.
     */
    object CURRENT : AgpVersion(version = VersionNumber.parse(retrieveVersionString()))

    object AGP_8_0_0 : AgpVersion(version = VersionNumber.parse("8.0.0"))

    object AGP_7_2_0 : AgpVersion(version = VersionNumber.parse("7.2.0"))

    object AGP_7_1_0 : AgpVersion(version = VersionNumber.parse("7.1.0"))

    object AGP_7_0_0 : AgpVersion(version = VersionNumber.parse("7.0.0"))

    object AGP_4_2_2 : AgpVersion(version = VersionNumber.parse("4.2.2"))

    object AGP_4_2_0 : AgpVersion(version = VersionNumber.parse("4.2.0"))

    object AGP_4_1_0 : AgpVersion(version = VersionNumber.parse("4.1.0"))

    object AGP_4_0_0 : AgpVersion(version = VersionNumber.parse("4.0.0"))

    object AGP_3_6_0 : AgpVersion(version = VersionNumber.parse("3.6.0"))

    object AGP_3_5_0 : AgpVersion(version = VersionNumber.parse("3.5.0"))

    object AGP_3_4_0 : AgpVersion(version = VersionNumber.parse("3.4.0"))

    override fun compareTo(other: AgpVersion) = version.compareTo(other.version)

    companion object {
        @JvmStatic
        fun isAtLeast(version: AgpVersion): Boolean {
            // For example, with plugin 7.2.0 running, isAtLeast(AGP_7_0_0) is true and
            // isBelow(AGP_7_0_0) is false.
            return CURRENT >= version
        }

        @JvmStatic
        fun isBelow(version: AgpVersion): Boolean {
            return !isAtLeast(version)
        }

        private fun retrieveVersionString(): String {
            // runCatching catches any Throwable. If reading this constant fails, the builder-model
            // constant is tried instead, and if that also fails the result falls back to an empty
            // string.
            return runCatching {
                Version.ANDROID_GRADLE_PLUGIN_VERSION
            }
                .recoverCatching {
                    com.android.builder.model.Version.ANDROID_GRADLE_PLUGIN_VERSION
                }
                .getOrDefault("")
        }
    }
}
