package io.embrace.android.gradle.swazzler.network

import io.embrace.android.gradle.swazzler.Context

const val HEADER_APP_ID = "X-EM-AID"

/**
 * Returns the symbol store host, prefixed with https:// unless it already starts with http:// or https://
 */
val Context.baseUrl: String
    get() {
        // The cast assumes the configured host is a String; a missing or non-string value throws
        // here.
        return (configStore.get("embrace", "services", "symbol-store", "host") as String)
            .let { host ->
                when {
                    host.startsWith("http://") ||
                        host.startsWith("https://") -> host
                    else -> "https://$host"
                }
            }
    }

class OkHttpNetworkService(
    private val client: okhttp3.OkHttpClient,
    private val baseUrl: String,
    private val muteLogs: Boolean
) : NetworkService {
    override fun postJson(endpoint: EmbraceEndpoint, appId: String?, apiToken: String?, body: String): HttpCallResult = TODO()
}
