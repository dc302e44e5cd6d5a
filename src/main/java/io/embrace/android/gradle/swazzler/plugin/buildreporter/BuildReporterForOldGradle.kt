/*
 * Fallback BuildReporter for Gradle without build service support: it keeps only the most recent
 * static data and sends it on request, while the task, exception, warning and dynamic-data hooks
 * are empty.
 */
package io.embrace.android.gradle.swazzler.plugin.buildreporter

import io.embrace.android.gradle.swazzler.Context
import org.gradle.api.Project
import org.gradle.api.Task

internal class BuildReporterForOldGradle(
    private val project: Project,
    private val context: Context,
    private val buildDataSender: BuildDataSender
) : BuildReporter {

    private var buildStaticData: BuildStaticData? = null

    override fun configureTask(task: Task) {
    }

    override fun onException(exception: Exception) {
    }

    override fun onWarning(warning: String) {
    }

    override fun setBuildStaticData(staticData: BuildStaticData) {
        buildStaticData = staticData
    }

    override fun reportStaticData() {
        // If setBuildStaticData was never called, nothing is sent.
        buildStaticData?.let { buildDataSender.sendStaticData(it) }
    }

    override fun reportDynamicData(metadataRequestId: String) {
    }
}
