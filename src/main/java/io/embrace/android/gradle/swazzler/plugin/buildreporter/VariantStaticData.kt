/*
 * Holds identifiers for one build variant in a Serializable data class whose fields Gson writes
 * under short keys; every field defaults to null.
 */
package io.embrace.android.gradle.swazzler.plugin.buildreporter

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class VariantStaticData(
    @field:SerializedName("vn")
    val variantName: String? = null,
    @field:SerializedName("aid")
    val appId: String? = null,
    @field:SerializedName("bid")
    val buildId: String? = null,
    @field:SerializedName("av")
    val appVersion: String? = null
) : Serializable
