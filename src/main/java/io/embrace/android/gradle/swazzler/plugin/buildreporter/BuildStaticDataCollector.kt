package io.embrace.android.gradle.swazzler.plugin.buildreporter

/**
 * JVM and OS system property keys read to describe the build machine.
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
 * A working directory ending with this path marks a Gradle build launched from a Unity export.
 */
private const val SYS_PROP_USER_DIR_UNITY_SUFFIX = "Temp/gradleOut/launcher"
private const val ENV_VAR_LOGIN_SHELL = "LOGIN_SHELL"
/**
 * This key paired with the value below identifies a process started from Unity Hub.
 */
private const val ENV_VAR_BUNDLE_IDENTIFIER_KEY = "__CFBundleIdentifier"
private const val ENV_VAR_BUNDLE_IDENTIFIER_VALUE = "com.unity3d.unityhub"

internal class BuildStaticDataCollector(
    private val project: org.gradle.api.Project,
    private val context: io.embrace.android.gradle.swazzler.Context,
    private val androidExtension: com.android.build.gradle.AppExtension,
    private val systemWrapper: io.embrace.android.gradle.swazzler.util.SystemWrapper
) {
    fun collect(): BuildStaticData = TODO()
}
