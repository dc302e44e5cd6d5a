/*
 * Represents Gradle versions as comparable values ordered by Gradle's own GradleVersion class,
 * with fixed thresholds and a CURRENT value taken from the project's running Gradle.
 * GradleCompatibilityHelper uses these checks to choose which provider APIs to call.
 */
package io.embrace.android.gradle.swazzler.util

import org.gradle.api.Project

@Suppress("ktlint:standard:class-signature")
open class GradleVersion(internal val version: org.gradle.util.GradleVersion) : Comparable<GradleVersion> {

    /**
     * CURRENT is a class rather than an object, so every check builds a fresh instance from the
     * given project's Gradle version.
     */
    class CURRENT(project: Project) : GradleVersion(version = org.gradle.util.GradleVersion.version(retrieveCurrentVersion(project)))

    object GRADLE_6_1 : GradleVersion(version = org.gradle.util.GradleVersion.version("6.1"))

    object GRADLE_6_5 : GradleVersion(version = org.gradle.util.GradleVersion.version("6.5"))

    object GRADLE_7_0 : GradleVersion(version = org.gradle.util.GradleVersion.version("7.0"))

    override fun compareTo(other: GradleVersion) = version.compareTo(other.version)

    companion object {
        @JvmStatic
        fun isAtLeast(version: GradleVersion, project: Project): Boolean {
            return CURRENT(project) >= version
        }

        @JvmStatic
        fun isBelow(version: GradleVersion, project: Project): Boolean {
            return !isAtLeast(version, project)
        }

        private fun retrieveCurrentVersion(project: Project) = project.gradle.gradleVersion
    }
}
