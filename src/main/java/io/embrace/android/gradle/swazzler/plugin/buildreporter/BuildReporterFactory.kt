/*
 * Picks the one BuildReporter shared by all variants. When build data collection is disabled it
 * returns NoopBuildReporter. When Gradle supports build services it registers a
 * BuildInfoReporterService under its class name, fills the parameters from project settings,
 * subscribes it to task-completion events and returns the instance with the sender attached.
 * Otherwise it builds a BuildReporterForOldGradle.
 */
package io.embrace.android.gradle.swazzler.plugin.buildreporter

import io.embrace.android.gradle.swazzler.Context
import io.embrace.android.gradle.swazzler.plugin.instrumentationScope
import io.embrace.android.gradle.swazzler.plugin.useAsmTransformApi
import io.embrace.android.gradle.swazzler.plugin.isCollectBuildDataDisabled
import io.embrace.android.gradle.swazzler.plugin.isTestCheckpointsEnabled
import io.embrace.android.gradle.swazzler.util.GradleCompatibilityHelper
import org.gradle.api.Project

/**
 * Allows the plugin to configure a single BuildReporter for all variants.
 */
@Suppress("UnstableApiUsage")
internal class BuildReporterFactory(
    val context: Context,
    private val buildDataSender: BuildDataSender,
) {

    /**
     * Get the single BuildReporter for the entire build.
     */
    fun buildReporter(project: Project): BuildReporter {
        // Branch order matters: the disabled check comes first, so a disabled build never
        // registers the service or the task-completion listener.
        return when {
            project.isCollectBuildDataDisabled -> NoopBuildReporter()
            with(GradleCompatibilityHelper) { project.isBuildServiceSupported() } -> {
                val serviceProvider = project.gradle.sharedServices.registerIfAbsent(
                    BuildInfoReporterService::class.java.name,
                    BuildInfoReporterService::class.java
                ) { buildServiceSpec ->
                    buildServiceSpec.parameters { params ->
                        params.useAsmTransformApi.set(project.useAsmTransformApi)
                        // The scope is optional; when the project has none, this parameter is left
                        // unset.
                        project.instrumentationScope?.let { params.instrumentationScope.set(it.name) }
                        params.swazzlerConfiguration.set(context.swazzlerConfiguration)
                        params.isCollectBuildDataDisabled.set(project.isCollectBuildDataDisabled)
                        params.isTesting.set(project.isTestCheckpointsEnabled)
                        params.rootDir.set(project.rootDir)
                    }
                }

                val configurationTimeProvider = with(GradleCompatibilityHelper) { serviceProvider.forUseAtConfigurationTime(project) }

                // Registering the provider as a task-completion listener lets the build service
                // receive the event for each finished task.
                @Suppress("UnstableApiUsage")
                project.objects.newInstance(BuildEventsListenerRegistryProvider::class.java)
                    .buildEventsListenerRegistry
                    .onTaskCompletion(serviceProvider)
                // get() yields the registered service instance; the sender and provider are set on
                // it afterwards rather than through the parameters, so a second call overwrites
                // them on the same service.
                return configurationTimeProvider.get().apply {
                    this.buildDataSender = this@BuildReporterFactory.buildDataSender
                    this.buildServiceProvider = serviceProvider
                }
            }
            else -> BuildReporterForOldGradle(project, context, buildDataSender)
        }
    }
}
