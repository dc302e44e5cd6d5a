package io.embrace.android.gradle.swazzler.plugin.buildreporter

import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.plugin.task.GradleTask
import io.embrace.android.gradle.swazzler.util.Clock
import io.embrace.android.gradle.swazzler.util.SystemClock
import java.io.FileWriter
import java.util.concurrent.ConcurrentHashMap
import org.gradle.api.Task
import org.gradle.api.provider.Provider
import org.gradle.api.services.BuildService
import org.gradle.tooling.events.FinishEvent
import org.gradle.tooling.events.OperationCompletionListener
import org.gradle.tooling.events.task.TaskFailureResult
import org.gradle.tooling.events.task.TaskFinishEvent

/**
 * The build's single reporter when build data is collected: it follows the plugin's tasks through
 * task-completion events and sends the static data at configuration and the dynamic data when the
 * build ends, which is when Gradle closes the service.
 */
abstract class BuildInfoReporterService :
    BuildService<BuildInfoReporterServiceParams>,
    BuildReporter,
    OperationCompletionListener,
    AutoCloseable {

    private val logger = Logger.newLogger(BuildInfoReporterService::class.java)

    lateinit var buildDataSender: BuildDataSender
    lateinit var buildServiceProvider: Provider<BuildInfoReporterService>

    private val clock: Clock = SystemClock()

    /**
     * Variant name of each configured plugin task, by task path.
     */
    private val taskVariants = ConcurrentHashMap<String, String>()

    private var buildStaticData: BuildStaticData? = null
    private var firstTaskStart: Long? = null

    private val checkpoints: BuildCheckpoints by lazy {
        val testing = parameters.isTesting.get()
        BuildCheckpoints(
            checkpointsDisabled = parameters.isCollectBuildDataDisabled.get(),
            isTestingEnabled = testing,
            writer = if (testing) FileWriter(parameters.rootDir.file(FILE_NAME).get().asFile) else null
        )
    }

    override fun configureTask(task: Task) {
        task.usesService(buildServiceProvider)
        taskVariants[task.path] = (task as GradleTask).variantName
    }

    @Synchronized
    override fun onFinish(event: FinishEvent) {
        if (event !is TaskFinishEvent) {
            return
        }
        val result = event.result
        // Every task of the build counts for its start and failure, not only the plugin's.
        if (firstTaskStart.let { it == null || result.startTime < it }) {
            firstTaskStart = result.startTime
            checkpoints.onFirstTaskStartedExecution(result.startTime)
        }
        if (result is TaskFailureResult) {
            checkpoints.onTaskFailed()
        }
        val taskPath = event.descriptor.taskPath
        val variant = taskVariants[taskPath] ?: return
        val taskName = taskPath.substringAfterLast(':')
        checkpoints.onTaskEvent(TaskMetadata(taskName, variant, result.startTime, result.endTime, TaskMetadataResult.build(event)))
    }

    @Synchronized
    override fun onException(exception: Exception) {
        checkpoints.onException(exception)
    }

    @Synchronized
    override fun onWarning(warning: String) {
        checkpoints.onWarning(warning)
    }

    override fun setBuildStaticData(staticData: BuildStaticData) {
        buildStaticData = staticData
    }

    override fun reportStaticData() {
        buildStaticData?.let {
            logger.debug("Sending build static data.")
            buildDataSender.sendStaticData(it)
        }
    }

    @Synchronized
    override fun reportDynamicData(metadataRequestId: String) {
        checkpoints.onMetadataRequestId(metadataRequestId)
        logger.debug("Sending build dynamic data.")
        buildDataSender.sendDynamicData(checkpoints)
    }

    /**
     * Called by Gradle when the build ends.
     */
    override fun close() {
        checkpoints.onBuildFinished(clock.now())
        buildStaticData?.let { reportDynamicData(it.metadataRequestId) }
    }
}
