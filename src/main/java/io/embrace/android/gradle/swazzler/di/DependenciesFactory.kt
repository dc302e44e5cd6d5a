/*
 * Lazily builds process-wide singletons: a short-timeout OkHttp client backs two network services
 * that differ only in log muting, and the muted one plus a shared Gson feed the build data sender.
 * Each lazy value is built on first read through its internal initialize function. context must be
 * assigned before either network service or the sender is first read, because they read it while
 * initializing.
 */
package io.embrace.android.gradle.swazzler.di

import com.google.gson.Gson
import io.embrace.android.gradle.swazzler.Context
import io.embrace.android.gradle.swazzler.network.NetworkService
import io.embrace.android.gradle.swazzler.network.OkHttpNetworkService
import io.embrace.android.gradle.swazzler.network.baseUrl
import io.embrace.android.gradle.swazzler.plugin.buildreporter.BuildDataSender
import io.embrace.android.gradle.swazzler.util.SystemWrapper
import java.time.Duration
import okhttp3.OkHttpClient

object DependenciesFactory {

    val networkService: NetworkService by lazy {
        initializeNetworkService(context)
    }

    val networkServiceLogMuted: NetworkService by lazy {
        initializeNetworkService(context, true)
    }

    internal fun initializeNetworkService(context: Context, muteLogs: Boolean = false) = OkHttpNetworkService(
        okHttpClientQuickResponsive,
        context.baseUrl,
        muteLogs
    )

    private val okHttpDefaultClient: OkHttpClient by lazy {
        initializeOkHttpClient()
    }

    internal fun initializeOkHttpClient() = OkHttpClient()

    private val okHttpClientQuickResponsive: OkHttpClient by lazy {
        initializeOkHttpClientQuickResponsive()
    }

    /**
     * newBuilder keeps the default client's connection pool and dispatcher, so both clients share
     * them; only a whole-call timeout is added.
     */
    internal fun initializeOkHttpClientQuickResponsive() = okHttpDefaultClient.newBuilder().callTimeout(
        Duration.ofMillis(SHORT_NETWORK_CALL_TIMEOUT)
    ).build()

    private val gson: Gson by lazy {
        initializeGson()
    }

    internal fun initializeGson() = Gson()

    val buildDataSender: BuildDataSender by lazy {
        initializeBuildDataSender()
    }

    internal fun initializeBuildDataSender() = BuildDataSender(
        networkServiceLogMuted,
        gson
    )

    // The rule with the rest of members here is that no other dependencies are accessed on initialization
    // Other dependencies must be used only inside of the property initializer
    lateinit var context: Context

    /**
     * Built as soon as the object loads, unlike the lazy members, and exposed to Java as a plain
     * static field.
     */
    @JvmField val systemWrapper = SystemWrapper()
}

/**
 * Milliseconds, used as the whole-call timeout of the quick-responsive client.
 */
private const val SHORT_NETWORK_CALL_TIMEOUT = 3000L
