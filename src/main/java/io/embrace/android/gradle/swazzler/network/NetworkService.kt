package io.embrace.android.gradle.swazzler.network

/**
 * Defines methods available to perform call to Embrace endpoints
 */
interface NetworkService {
    /**
     * Posts json [body] to the [endpoint] with provided [appId] and [apiToken]
     *
     * @param endpoint the selected Embrace endpoint to perform the request on
     * @param appId optional app id
     * @param apiToken optional api token
     * @param body data represented as json string to send as body in POST request
     *
     * @return HttpCallResult to be used to find outcome of the call
     */
    fun postJson(
        endpoint: EmbraceEndpoint,
        appId: String? = null,
        apiToken: String? = null,
        body: String
    ): HttpCallResult
}
