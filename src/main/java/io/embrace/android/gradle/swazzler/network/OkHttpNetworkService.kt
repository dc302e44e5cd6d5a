/*
 * Sends a JSON string by a synchronous POST to the base URL plus the endpoint path, optionally
 * adding app id and token headers. Each outcome becomes an HttpCallResult: a successful status
 * gives Success with the body, any other status gives Failure, and an IOException gives Error. The
 * baseUrl extension derives the host from the config store and adds a scheme when one is missing.
 * All logging goes through log, which does nothing when muteLogs is set.
 */
package io.embrace.android.gradle.swazzler.network

import io.embrace.android.gradle.swazzler.Context
import io.embrace.android.gradle.swazzler.Logger
import java.io.IOException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

const val HEADER_APP_ID = "X-EM-AID"
const val HEADER_API_TOKEN = "X-EM-TOKEN"

/**
 * Returns the symbol store host, prefixed with https:// unless it already starts with http:// or https://
 */
val Context.baseUrl: String
    get() {
        return (configStore.get("embrace", "services", "symbol-store", "host") as String)
            .let { host ->
                when {
                    host.startsWith("http://") ||
                        host.startsWith("https://") -> host
                    else -> "https://$host"
                }
            }
    }

/**
 * Posts JSON to the backend at [baseUrl] + the endpoint's path.
 */
class OkHttpNetworkService(
    private val client: OkHttpClient,
    private val baseUrl: String,
    private val muteLogs: Boolean
) : NetworkService {

    private val logger = Logger.newLogger(OkHttpNetworkService::class.java)

    override fun postJson(endpoint: EmbraceEndpoint, appId: String?, apiToken: String?, body: String): HttpCallResult {
        val url = baseUrl.trimEnd('/') + endpoint.path
        val request = Request.Builder()
            .url(url)
            .post(body.toRequestBody(JSON))
            .apply {
                // A header is skipped only for null; an empty string is still sent.
                appId?.let { header(HEADER_APP_ID, it) }
                apiToken?.let { header(HEADER_API_TOKEN, it) }
            }
            .build()
        log { info("POST $url (${body.length} chars)") }
        return try {
            // The body is read once, before the status check, so both branches can use it; use
            // closes the response.
            client.newCall(request).execute().use { response ->
                val responseBody = response.body?.string()
                if (response.isSuccessful) {
                    log { info("POST $url succeeded with ${response.code}") }
                    HttpCallResult.Success(responseBody)
                } else {
                    // A null or blank body falls back to the HTTP status message.
                    val message = responseBody?.takeIf { it.isNotBlank() } ?: response.message
                    log { warn("POST $url failed with ${response.code}: $message") }
                    HttpCallResult.Failure(message, response.code)
                }
            }
        } catch (e: IOException) {
            log { error("POST $url failed: $e") }
            HttpCallResult.Error
        }
    }

    /**
     * Because the function is inline, a muted call never runs the block, so no message strings are
     * built.
     */
    private inline fun log(block: Logger<OkHttpNetworkService>.() -> Unit) {
        if (!muteLogs) logger.block()
    }
}

private val JSON = "application/json; charset=utf-8".toMediaType()
