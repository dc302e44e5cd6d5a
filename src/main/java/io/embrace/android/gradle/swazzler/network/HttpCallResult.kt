package io.embrace.android.gradle.swazzler.network

/**
 * Normalized result type for network calls executed by [NetworkService] interface
 */
sealed class HttpCallResult {
    /**
     * Represents a successful response of the network call
     */
    data class Success(val responseBody: String?) : HttpCallResult()

    /**
     * Represents a network call that failed with an error message and a status code
     */
    data class Failure(
        val errorMessage: String?,
        val code: Int
    ) : HttpCallResult()

    /**
     * Represents an error while performing the network call
     */
    object Error : HttpCallResult()
}
