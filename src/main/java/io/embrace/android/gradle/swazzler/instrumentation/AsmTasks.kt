/*
 * Registers an ASM bytecode transform for each variant through AsmCompatibilityHelper. For each
 * variant, the callback first sets frame computation to instrumented methods only, then fills the
 * transform parameters. Each parameter is a provider that reads the lazily built
 * SwazzlerConfiguration, so the configuration is only evaluated when Gradle resolves a parameter.
 * After the transform is registered, a build-finished action for the Moshi known issue is
 * attached. A reflection failure during registration is logged as a warning and reported to Sentry
 * instead of failing the build.
 */
@file:JvmName("AsmTasks")

package io.embrace.android.gradle.swazzler.instrumentation

import com.android.build.api.instrumentation.FramesComputationMode
import com.android.build.api.instrumentation.InstrumentationScope
import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.compile.swazzler.SwazzlerConfiguration
import io.embrace.android.gradle.swazzler.plugin.instrumentationScope
import io.embrace.android.gradle.swazzler.plugin.knownissues.KnownIssuesAction
import io.embrace.android.gradle.swazzler.plugin.knownissues.MoshiIssue
import io.embrace.android.gradle.swazzler.plugin.logLevel
import io.embrace.android.gradle.swazzler.service.sentry.SentryManager
import org.gradle.api.Project

/**
 * Registers the Embrace ASM instrumentation for every variant of the project.
 */
fun registerAsmTasks(project: Project, config: Lazy<SwazzlerConfiguration>) {
    // A null project scope setting means every scope is instrumented.
    val scope = project.instrumentationScope ?: InstrumentationScope.ALL
    project.logger.debug("ASM scope=${scope.name}")

    AsmCompatibilityHelper.registerAsmFactory(project) { variant ->
        SentryManager.getInstance().addBreadcrumb("Started registering ASM factory")
        project.logger.info("Registered ASM task for ${variant.name} with scope=${scope.name}")

        // This is set before transformClassesWith is called for the same variant.
        AsmCompatibilityHelper.setAsmFramesComputationMode(
            variant,
            FramesComputationMode.COMPUTE_FRAMES_FOR_INSTRUMENTED_METHODS,
        )
        project.logger.debug("Asm frames computation mode successfully set to=${FramesComputationMode.COMPUTE_FRAMES_FOR_INSTRUMENTED_METHODS}")

        try {
            AsmCompatibilityHelper.transformClassesWith(variant, scope, project) { params ->
                project.logger.debug("Configuring ASM instrumentation")

                // The provider defers reading the project property until Gradle resolves the
                // parameter.
                params.logLevel.set(project.provider {
                    // Falls back to the default level when the property is missing or unknown
                    Logger.EmbraceLogLevel.forName(project.logLevel)
                        ?: Logger.EmbraceLogLevel.DEFAULT.apply {
                            // This debug line only runs on the fallback path, because apply is
                            // attached to DEFAULT after the elvis.
                            project.logger.debug("ASM config logLevel: $name")
                        }
                })

                params.disabled.set(project.provider {
                    // The first provider to call config.value builds the shared Lazy
                    // configuration; later providers reuse it.
                    val swazzlingDisabled = config.value.isSwazzlingDisabledForVariant(variant.name)
                    project.logger.debug(
                        "Swazzling {} for variant={}",
                        if (swazzlingDisabled) "disabled" else "enabled",
                        variant.name,
                    )

                    swazzlingDisabled
                })

                params.swazzleFilter.set(project.provider {
                    val swazzleFilter = config.value.swazzleClassFilter
                    project.logger.debug("ASM config classSkipList: ${swazzleFilter.skipList.joinToString(",")}")

                    swazzleFilter
                })

                params.invalidate.set(
                    project.provider {
                        val invalidate = config.value.isForceIncrementalOverwrite
                        project.logger.debug("ASM config invalidate: $invalidate")

                        // When forced, a fresh timestamp gives the parameter a new value on every
                        // build, so the transform input never matches the previous run; otherwise
                        // the constant -1 keeps it stable.
                        if (invalidate) System.currentTimeMillis() else -1L
                    }
                )
            }
            project.logger.debug("Asm transformClassesWith successfully called.")

            // This inner try keeps a failure to attach the listener out of the outer catch, and
            // any Throwable here only reaches debug logs.
            try {
                project.gradle.buildFinished(KnownIssuesAction(MoshiIssue()))
            } catch (t: Throwable) {
                project.logger.debug("An exception was thrown while registering for buildFinished for known issues", t)
            }
        } catch (e: TransformClassesWithReflectionException) {
            project.logger.warn(
                "There was a reflection issue while performing ASM bytecode transformation.\n" +
                    "This shouldn't affect build output.",
                e
            )
            // The build continues after reporting.
            SentryManager.getInstance().sendException(e)
        }
    }
}
