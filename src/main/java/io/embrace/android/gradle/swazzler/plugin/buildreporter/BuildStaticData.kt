package io.embrace.android.gradle.swazzler.plugin.buildreporter

import com.google.gson.annotations.SerializedName

/**
 * What is known about a build once the project is configured: the machine, the tools, the build
 * flags and the variants. The metadata request id ties the dynamic data sent at the end of the
 * build to this static data.
 */
data class BuildStaticData(
    @field:SerializedName("id")
    val metadataRequestId: String,
    @field:SerializedName("jre")
    val jreVersion: String?,
    @field:SerializedName("jdk")
    val jdkVersion: String?,
    @field:SerializedName("os")
    val osName: String?,
    @field:SerializedName("osv")
    val osVersion: String?,
    @field:SerializedName("osa")
    val osArch: String?,
    @field:SerializedName("ide")
    val isIdeActive: Boolean,
    @field:SerializedName("idep")
    val idePlatform: String?,
    @field:SerializedName("unity")
    val isUnityBuild: Boolean,
    @field:SerializedName("ls")
    val loginShell: String?,
    @field:SerializedName("gv")
    val gradleVersion: String,
    @field:SerializedName("agpv")
    val agpVersion: String,
    @field:SerializedName("bc")
    val isBuildCacheEnabled: Boolean,
    @field:SerializedName("abc")
    val isAgpBuildCacheEnabled: Boolean,
    @field:SerializedName("cc")
    val isConfigurationCacheEnabled: Boolean,
    @field:SerializedName("pe")
    val isParallelExecutionEnabled: Boolean,
    // Only set when extra debug info is asked for, since JVM args can hold private values.
    @field:SerializedName("jvma")
    val jvmArgs: String?,
    @field:SerializedName("vd")
    val variants: List<VariantStaticData>
)
