package io.embrace.android.gradle.swazzler.plugin.buildreporter

import org.gradle.api.Task
import org.gradle.api.provider.Provider
import org.gradle.api.services.BuildService
import org.gradle.tooling.events.FinishEvent
import org.gradle.tooling.events.OperationCompletionListener

abstract class BuildInfoReporterService : BuildService<BuildInfoReporterServiceParams>, BuildReporter, OperationCompletionListener {
    lateinit var buildDataSender: BuildDataSender
    lateinit var buildServiceProvider: Provider<BuildInfoReporterService>

    override fun onFinish(event: FinishEvent) = TODO()
    override fun configureTask(task: Task) = TODO()
    override fun onException(exception: Exception) = TODO()
    override fun onWarning(warning: String) = TODO()
    override fun setBuildStaticData(staticData: BuildStaticData) = TODO()
    override fun reportStaticData() = TODO()
    override fun reportDynamicData(metadataRequestId: String) = TODO()
}
