/*
 * Registers, for each Android application variant, a Gradle task that uploads NDK symbols, but
 * only when the variant has Unity symbols or the Android extension sets a CMake or ndk-build file.
 * execute first calls ndkIsEnabled, which sorts the variant into a type and stores it in the
 * mutable ndkType field, and every later step branches on that field. It then registers the upload
 * task once per variant and makes the variant's merge-resources task depend on it. It also adds a
 * lazy configure action that orders the task after native-library tasks it looks up by name. Any
 * failure during registration is logged, sent to test checkpoints, Sentry and the build reporter,
 * and then rethrown.
 */
package io.embrace.android.gradle.swazzler.plugin.registration

import com.android.build.gradle.AppExtension
import com.android.build.gradle.api.ApplicationVariant
import io.embrace.android.gradle.swazzler.Context
import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.constant.TestCheckpoints
import io.embrace.android.gradle.swazzler.plugin.buildreporter.BuildReporter
import io.embrace.android.gradle.swazzler.plugin.task.GradleTask
import io.embrace.android.gradle.swazzler.plugin.task.NdkUploadTask
import io.embrace.android.gradle.swazzler.plugin.task.NdkUploadTask.NdkType
import io.embrace.android.gradle.swazzler.service.sentry.SentryManager
import org.apache.commons.lang3.StringUtils
import org.gradle.api.Action

/**
 * Acts as a Gradle Action over variants. androidExtension is the only source read for CMake and
 * ndk-build settings, and buildReporter is handed to the registered task and told about failures.
 */
class NdkUploadTaskRegistration<Variant : ApplicationVariant, AndroidExtension : AppExtension>(
    val context: Context,
    val androidExtension: AndroidExtension,
    val buildReporter: BuildReporter
) : Action<Variant> {
    private val logger = Logger.newLogger(NdkUploadTaskRegistration::class.java)
    /**
     * Set by ndkIsEnabled. TaskRegistrationAction makes one instance per variant, so the deferred
     * configure action below, which reads it later rather than at registration time, sees the
     * type of its own variant.
     */
    private var ndkType: NdkType = NdkType.UNDEFINED

    /**
     * Order matters here: ndkIsEnabled must run first, because it is the only place that sets
     * ndkType, and both the dependency wiring and the deferred configure action read that field.
     */
    override fun execute(variant: Variant) {
        logger.debug("Starting to execute NdkUploadTaskRegistration for variant=${variant.name}")
        if (!ndkIsEnabled(variant)) {
            logger.info("Ndk not detected.")
            return
        }

        logger.debug("Ndk has been detected.")
        val project = context.project

        // Skips registration when a task of this name already exists for the variant, so running
        // this action twice for one variant does not register a duplicate.
        if (project.isTaskRegistered("ndkUploadTask", variant)) {
            logger.debug(String.format("NDK symbols upload task found for variant %s in the task graph. Skipping task registration.", variant.name))
            return
        }

        logger.debug("NDK symbols upload task not found, will attempt to register it")
        try {
            // Registration happens before ndkType is checked, so a task is registered even when
            // the later branch logs an unknown type.
            val ndkUploadTaskProvider = GradleTask.registerTaskForVariant(
                context,
                "ndkUploadTask",
                NdkUploadTask::class.java,
                androidExtension,
                variant,
                buildReporter
            )

            // Unity and native variants get the same wiring, so the upload task runs before
            // resource merging whenever that merge task runs.
            if (ndkType === NdkType.UNITY) {
                logger.debug("ndkType=unity will try to add our task provider of task=${ndkUploadTaskProvider.name} as a dependency of mergeResourcesProvider for variant=${variant.name}")
                // get() resolves the merge-resources task right away, during this action, rather
                // than leaving it lazy.
                variant.mergeResourcesProvider.get().dependsOn(ndkUploadTaskProvider)
                logger.debug("Depends on successfully added")
            } else if (ndkType === NdkType.NATIVE) {
                logger.debug("ndkType=unity will try to add our task provider of task=${ndkUploadTaskProvider.name} as a dependency of mergeResourcesProvider for variant=${variant.name}")
                variant.mergeResourcesProvider.get().dependsOn(ndkUploadTaskProvider)
                logger.debug("Depends on successfully added")
            } else {
                logger.debug("Failed to register NDK upload task. Unknown NDK type.")
            }
            logger.debug("Will attempt to configure task=" + ndkUploadTaskProvider.name)
            // This action runs only when Gradle realizes the upload task, so the task lookups
            // below see tasks registered after this method returned.
            ndkUploadTaskProvider.configure(object : Action<NdkUploadTask> {
                override fun execute(ndkUploadTask: NdkUploadTask) {
                    logger.debug("Starting to configure NdkUploadTask")
                    if (ndkType === NdkType.UNITY) {
                        logger.debug("Configuring ndk for unity")
                        ndkUploadTask.setNdkType(NdkType.UNITY)
                        // Task names come from the capitalized variant name; capitalize only
                        // upper-cases the first character, so a variant "freeDebug" gives
                        // "mergeFreeDebugJniLibFolders",
                        // "transformNativeLibsWithMergeJniLibsForFreeDebug" and
                        // "mergeFreeDebugNativeLibs".
                        val mergeJniLibFoldersTaskName =
                            String.format("merge%sJniLibFolders", StringUtils.capitalize(variant.name))
                        // tryGetTaskProvider may return null, and the result is still passed to
                        // isTaskRegistered below, which is called on the possibly null provider.
                        val mergeJniLibrariesTask = context.project.tryGetTaskProvider(mergeJniLibFoldersTaskName)
                        if (mergeJniLibrariesTask != null) {
                            logger.debug("task=$mergeJniLibFoldersTaskName successfully found")
                        } else {
                            logger.debug("task=$mergeJniLibFoldersTaskName not found")
                        }
                        val transformNativeLibsTaskName = String.format(
                            "transformNativeLibsWithMergeJniLibsFor%s",
                            StringUtils.capitalize(variant.name)
                        )
                        val transformJniLibrariesTask = context.project.tryGetTaskProvider(transformNativeLibsTaskName)
                        if (transformJniLibrariesTask != null) {
                            logger.debug("task=$transformNativeLibsTaskName successfully found")
                        } else {
                            logger.debug("task=$transformNativeLibsTaskName not found")
                        }
                        val mergeNativeLibsTaskName =
                            String.format("merge%sNativeLibs", StringUtils.capitalize(variant.name))
                        val mergeNativeLibsTask = context.project.tryGetTaskProvider(mergeNativeLibsTaskName)
                        if (mergeNativeLibsTask != null) {
                            logger.debug("task=$mergeNativeLibsTaskName successfully found")
                        } else {
                            logger.debug("task=$mergeNativeLibsTaskName not found")
                        }

                        // Ordering is set only when the JNI-lib-folders merge task is registered.
                        // Which of the next two checks succeeds picks the task to run after: the
                        // JNI-lib-folders merge task if the transform task exists, otherwise the
                        // native-libs merge task.
                        if (mergeJniLibrariesTask.isTaskRegistered()) {
                            logger.debug("task=${mergeJniLibrariesTask?.name} is registered")
                            if (transformJniLibrariesTask.isTaskRegistered()) {
                                logger.debug("task=${transformJniLibrariesTask?.name} is registered")
                                logger.debug("NdkUploadTask must run after mergeJniLibrariesTask")
                                // mustRunAfter only orders the two tasks when both are already
                                // scheduled; it does not pull the other task into the build.
                                ndkUploadTask.mustRunAfter(mergeJniLibrariesTask)
                                logger.debug("Successfully set NdkUploadTask to run after mergeJniLibrariesTask")
                            } else if (mergeNativeLibsTask.isTaskRegistered()) {
                                logger.debug("task=${mergeNativeLibsTask?.name} is registered")
                                logger.debug("NdkUploadTask must run after mergeNativeLibsTask")
                                ndkUploadTask.mustRunAfter(mergeNativeLibsTask)
                                logger.debug("Successfully set NdkUploadTask to run after mergeNativeLibsTask")
                            } else {
                                logger.debug("Neither task=${transformJniLibrariesTask?.name} and task=${mergeNativeLibsTask?.name} are registered.")
                            }
                        } else {
                            logger.debug("task=${mergeJniLibrariesTask?.name} is not registered")
                        }
                    } else if (ndkType === NdkType.NATIVE) {
                        logger.debug("Configuring ndk for native")
                        // For a variant "release" this looks up "externalNativeBuildRelease".
                        val externalNativeBuildTaskName =
                            String.format("externalNativeBuild%s", StringUtils.capitalize(variant.name))
                        val externalNativeBuildTask = context.project.tryGetTaskProvider(externalNativeBuildTaskName)
                        if (externalNativeBuildTask != null) {
                            logger.debug("task=$externalNativeBuildTaskName successfully found")
                        } else {
                            logger.debug("task=$externalNativeBuildTaskName not found")
                        }
                        // Unlike the Unity branch, which sets the type without conditions, here
                        // the task's NDK type and ordering are set only when the external native
                        // build task is registered.
                        if (externalNativeBuildTask.isTaskRegistered()) {
                            logger.debug("Task=${externalNativeBuildTaskName} is registered")
                            ndkUploadTask.setNdkType(NdkType.NATIVE)
                            logger.debug("NdkUploadTask must run after externalNativeBuildTask")
                            ndkUploadTask.mustRunAfter(externalNativeBuildTask)
                            logger.debug("Successfully set NdkUploadTask to run after $externalNativeBuildTaskName")
                        } else {
                            logger.debug("task=$externalNativeBuildTaskName is not registered")
                        }
                    } else {
                        logger.debug("Failed to configure NDK upload task. Unknown NDK type.")
                    }
                }
            })
        } catch (e: Exception) {
            val msg = String.format("Error while registering NdkUploadTask for variant=%s.", variant.name)
            logger.error(msg, e)
            TestCheckpoints.exception(e)
            SentryManager.getInstance().sendException(e)
            buildReporter.onException(e)
            throw e
        }
    }

    /**
     * Checks run in a fixed order and the first match wins: a Unity symbols file gives UNITY, then
     * a CMake path gives NATIVE, then an ndk-build path gives NATIVE, and anything else gives
     * UNDEFINED and false.
     */
    private fun ndkIsEnabled(variant: ApplicationVariant): Boolean {
        logger.debug("About to determine if ndk is enabled")
        // The Unity check comes before any native build settings, so a variant with both Unity
        // symbols and a CMake file is treated as UNITY.
        if (NdkUploadTask.isUnitySymbolsFilePresent(context, variant)) {
            logger.info("Unity symbols detected. Register symbols upload task for Unity process started.")
            ndkType = NdkType.UNITY
            return true
        } else {
            logger.debug("Unity symbols not detected")
        }
        // A null cmake block ends the check with false before ndkBuild is ever looked at.
        if (androidExtension.externalNativeBuild.cmake == null) {
            logger.debug("Cmake is null. NDK is not implemented.")
            ndkType = NdkType.UNDEFINED
            return false
        }
        logger.debug("cmake is not null")
        val cmakePath = androidExtension.externalNativeBuild.cmake.path
        // A non-null CMake path alone is enough to report NDK as enabled; this code does not check
        // that the file exists on disk.
        if (cmakePath != null) {
            logger.info(String.format("NDK detected. Cmake file exists in path %s.", cmakePath.path))
            ndkType = NdkType.NATIVE
            return true
        }
        logger.debug("cmake.path is null. Cmake configuration doesn't exist. Searching for Native Build is started")
        // This is reached only when cmake is set but its path is null.
        if (androidExtension.externalNativeBuild.ndkBuild == null) {
            logger.debug("NdkBuild is null. NDK is not implemented.")
            ndkType = NdkType.UNDEFINED
            return false
        }
        logger.debug("ndkBuild is not null")
        val ndkBuildPath = androidExtension.externalNativeBuild.ndkBuild.path
        // An ndkBuild block with no path counts as no NDK, the same as a missing block.
        if (ndkBuildPath == null) {
            logger.debug("NdkBuild configuration exists but the file is null. NDK is not implemented.")
            ndkType = NdkType.UNDEFINED
            return false
        }
        logger.info(String.format("NDK detected. NdkBuild file exists in path %s.", ndkBuildPath.path))
        ndkType = NdkType.NATIVE
        return true
    }
}
