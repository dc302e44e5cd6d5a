package io.embrace.android.gradle.swazzler.util

import io.embrace.android.gradle.swazzler.Logger
import org.gradle.api.Project
import org.gradle.api.provider.Provider

/**
 * Helper which contains helper functions for determining what features of Gradle
 * are able to be used with the currently-running version
 */
object GradleCompatibilityHelper {

    private val logger = Logger.newLogger(GradleCompatibilityHelper::class.java)

    /**
     * Calls forUseAtConfigurationTime only on Gradle versions where it exists and is not deprecated,
     * and returns the provider it gave, or this provider where it was not called.
     */
    fun <T> Provider<T>.forUseAtConfigurationTime(project: Project): Provider<T> {
        // Each branch runs only when every earlier check has failed, so the bounds are half-open:
        // 6.1 <= v < 6.5, then 6.5 <= v < 7.0. Reordering the checks would change which range a
        // version falls into.
        if (GradleVersion.isBelow(GradleVersion.GRADLE_6_1, project)) {
            //Configuration cache and BuildService not supported, noop
            logger.debug("Gradle version is below 6.1, BuildService is not supported so will not call forUseAtConfigurationTime.")
        } else if (GradleVersion.isBelow(GradleVersion.GRADLE_6_5, project)) {
            //Configuration cache is supported but forUseAtConfigurationTime extension is not, BuildService is ok
            logger.debug("Gradle version is between 6.1 and 6.5, BuildService is supported but forUseAtConfigurationTime does not exist on gradle's api.")
        } else if (GradleVersion.isBelow(GradleVersion.GRADLE_7_0, project)) {
            //We need forUseAtConfigurationTime until 7.0 when it became deprecated
            logger.debug("Gradle version is between 6.5 and 7.0, we are forced to use provider.forUseAtConfigurationTime.")
            // Resolves to the Gradle member function, not to this extension, because members win
            // over extensions with the same name.
            return forUseAtConfigurationTime()
        } else {
            logger.debug("Gradle version is at least 7.0, even though provider.forUseAtConfigurationTime exists, it is deprecated and there is no need to call it.")
        }
        return this
    }

    /**
     * Uses the same 6.1 threshold as the first branch above, so a build service is never reported
     * as supported below it.
     */
    fun Project.isBuildServiceSupported(): Boolean {
        return GradleVersion.isAtLeast(GradleVersion.GRADLE_6_1, project)
    }
}
