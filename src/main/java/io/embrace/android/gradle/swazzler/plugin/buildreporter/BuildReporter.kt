package io.embrace.android.gradle.swazzler.plugin.buildreporter

import org.gradle.api.Task

/**
 * Receives what the plugin reports about a build: its tasks, exceptions, warnings and data.
 */
interface BuildReporter {
    fun configureTask(task: Task)

    fun onException(exception: Exception)

    fun onWarning(warning: String)

    fun setBuildStaticData(staticData: BuildStaticData)

    fun reportStaticData()

    fun reportDynamicData(metadataRequestId: String)
}
