/*
 * Builds a one-time snapshot of the build environment: JVM and OS system properties, IDE and Unity
 * signals, Gradle and AGP versions, cache and parallel-execution flags, and per-variant
 * identifiers. Host values are read only through SystemWrapper, while build flags come from
 * extension properties on Project. Each collect() call assembles a new BuildStaticData.
 */
package io.embrace.android.gradle.swazzler.plugin.buildreporter

import com.android.build.gradle.AppExtension
import io.embrace.android.gradle.swazzler.Context
import io.embrace.android.gradle.swazzler.plugin.isAgpBuildCacheEnabled
import io.embrace.android.gradle.swazzler.plugin.isBuildCacheEnabled
import io.embrace.android.gradle.swazzler.plugin.isCollectEmbraceDebugInfoEnabled
import io.embrace.android.gradle.swazzler.plugin.isConfigurationCacheEnabled
import io.embrace.android.gradle.swazzler.plugin.isParallelExecutionEnabled
import io.embrace.android.gradle.swazzler.plugin.jvmArgs
import io.embrace.android.gradle.swazzler.util.AgpVersion
import io.embrace.android.gradle.swazzler.util.SystemWrapper
import java.util.UUID
import org.gradle.api.Project

/**
 * Keys passed to SystemWrapper.getProperty, whose results are copied into the matching
 * BuildStaticData fields.
 */
private const val SYS_PROP_JRE_VERSION = "java.runtime.version"
private const val SYS_PROP_JDK_VERSION = "java.version"
private const val SYS_PROP_OS_NAME = "os.name"
private const val SYS_PROP_OS_VERSION = "os.version"
private const val SYS_PROP_OS_ARCH = "os.arch"
private const val SYS_PROP_IDEA_ACTIVE = "idea.active"
private const val SYS_PROP_IDEA_PLATFORM = "idea.paths.selector"
private const val SYS_PROP_USER_DIR = "user.dir"
/**
 * Matched with endsWith against user.dir, so a working directory ending in this launcher path
 * marks the build as Unity.
 */
private const val SYS_PROP_USER_DIR_UNITY_SUFFIX = "Temp/gradleOut/launcher"
private const val ENV_VAR_LOGIN_SHELL = "LOGIN_SHELL"
/**
 * Environment variable whose value must equal ENV_VAR_BUNDLE_IDENTIFIER_VALUE exactly for the
 * build to count as started from Unity Hub.
 */
private const val ENV_VAR_BUNDLE_IDENTIFIER_KEY = "__CFBundleIdentifier"
private const val ENV_VAR_BUNDLE_IDENTIFIER_VALUE = "com.unity3d.unityhub"

/**
 * Context supplies per-variant configuration and build info, and the app extension supplies the
 * variant list.
 */
internal class BuildStaticDataCollector(
    private val project: Project,
    private val context: Context,
    private val androidExtension: AppExtension,
    private val systemWrapper: SystemWrapper
) {
    /**
     * A fresh UUID per call means two calls never share a metadataRequestId. isIdeActive is true
     * only for the exact string "true"; null or any other text gives false. jvmArgs stays null
     * unless debug-info collection is enabled. Each application variant yields one
     * VariantStaticData, and its appId or buildId is null when Context has no configuration or
     * build info for that variant.
     */
    fun collect(): BuildStaticData = BuildStaticData(
        metadataRequestId = UUID.randomUUID().toString(),
        jreVersion = systemWrapper.getProperty(SYS_PROP_JRE_VERSION),
        jdkVersion = systemWrapper.getProperty(SYS_PROP_JDK_VERSION),
        osName = systemWrapper.getProperty(SYS_PROP_OS_NAME),
        osVersion = systemWrapper.getProperty(SYS_PROP_OS_VERSION),
        osArch = systemWrapper.getProperty(SYS_PROP_OS_ARCH),
        isIdeActive = systemWrapper.getProperty(SYS_PROP_IDEA_ACTIVE) == "true",
        idePlatform = systemWrapper.getProperty(SYS_PROP_IDEA_PLATFORM),
        isUnityBuild = isUnityBuild(
            systemWrapper.getProperty(SYS_PROP_USER_DIR),
            systemWrapper.getenv(ENV_VAR_BUNDLE_IDENTIFIER_KEY)
        ),
        loginShell = systemWrapper.getenv(ENV_VAR_LOGIN_SHELL),
        gradleVersion = project.gradle.gradleVersion,
        agpVersion = AgpVersion.CURRENT.version.toString(),
        isBuildCacheEnabled = project.isBuildCacheEnabled,
        isAgpBuildCacheEnabled = project.isAgpBuildCacheEnabled,
        isConfigurationCacheEnabled = project.isConfigurationCacheEnabled,
        isParallelExecutionEnabled = project.isParallelExecutionEnabled,
        jvmArgs = if (project.isCollectEmbraceDebugInfoEnabled) project.jvmArgs else null,
        variants = androidExtension.applicationVariants.map { variant ->
            VariantStaticData(
                variantName = variant.name,
                appId = context.embraceVariantsConfig.getConfigurationByVariant(variant)?.appId,
                buildId = context.getBuildInfo(variant)?.buildId,
                appVersion = variant.versionName
            )
        }
    )
}

/**
 * True when Gradle runs inside a Unity export (its working directory) or was started from Unity Hub.
 */
internal fun isUnityBuild(userDir: String?, bundleIdentifier: String?): Boolean =
    userDir?.endsWith(SYS_PROP_USER_DIR_UNITY_SUFFIX) == true ||
        bundleIdentifier == ENV_VAR_BUNDLE_IDENTIFIER_VALUE
