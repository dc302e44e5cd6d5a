/*
 * Uploads build data as JSON through NetworkService: static data is serialized with the injected
 * Gson, while dynamic data reuses BuildCheckpoints.toJson, and each goes to its own endpoint. Both
 * methods return true only for a Success result; Failure and Error both give false, with no retry.
 */
package io.embrace.android.gradle.swazzler.plugin.buildreporter

import com.google.gson.Gson
import io.embrace.android.gradle.swazzler.network.EmbraceEndpoint
import io.embrace.android.gradle.swazzler.network.HttpCallResult
import io.embrace.android.gradle.swazzler.network.NetworkService

class BuildDataSender(private val networkService: NetworkService, private val gson: Gson) {

    fun sendStaticData(staticData: BuildStaticData): Boolean {
        val staticDataJson = gson.toJson(staticData)

        return when (networkService.postJson(EmbraceEndpoint.STATIC_BUILD_DATA, body = staticDataJson)) {
            is HttpCallResult.Success -> true
            is HttpCallResult.Failure, HttpCallResult.Error -> false
        }
    }

    fun sendDynamicData(buildCheckpoints: BuildCheckpoints): Boolean {
        val dynamicData = buildCheckpoints.toJson()

        return when (networkService.postJson(EmbraceEndpoint.DYNAMIC_BUILD_DATA, body = dynamicData)) {
            is HttpCallResult.Success -> true
            is HttpCallResult.Failure, HttpCallResult.Error -> false
        }
    }
}
