/*
 * Records build progress as a tree of variants and their tasks, plus exception and warning lists
 * and build-wide fields, and serializes it to compact JSON with Gson. Callers feed events through
 * the on* methods; task events, exceptions and warnings are dropped when checkpoints are disabled,
 * while the failure flag, start and end times and request id are stored regardless. In testing
 * mode each accepted event also writes the JSON to the supplied writer, and the VisibleForTesting
 * getters read single task fields back.
 */
package io.embrace.android.gradle.swazzler.plugin.buildreporter

import com.google.common.annotations.VisibleForTesting
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import java.io.FileWriter
import java.io.IOException
import java.io.Serializable
import java.util.Collections

internal const val FILE_NAME = "checkpoints.txt"

class BuildCheckpoints(
    private val checkpointsDisabled: Boolean = false,
    private val isTestingEnabled: Boolean = false,
    private val writer: FileWriter? = null
) {
    /**
     * Single mutable record that every on* method updates and toJson serializes whole.
     */
    private var checkpoints: Checkpoints = Checkpoints()

    private val gson: Gson by lazy {
        Gson()
    }

    /**
     * Returns false and records nothing when disabled; otherwise merges the event into the variant
     * and task tree and returns true.
     */
    fun onTaskEvent(taskMetadata: TaskMetadata): Boolean {
        if (checkpointsDisabled) {
            return false
        }
        checkpoints.addTaskEvent(taskMetadata)
        safelyWriteToDisk()
        return true
    }

    fun onException(exception: Exception): Boolean {
        if (checkpointsDisabled) {
            return false
        }
        checkpoints.addException(exception)
        safelyWriteToDisk()
        return true
    }

    /**
     * Unlike the event methods, this and the three setters below ignore checkpointsDisabled, so
     * these fields are set even when checkpoints are off.
     */
    fun onTaskFailed() {
        checkpoints.buildFailed = true
    }

    fun onFirstTaskStartedExecution(timestamp: Long) {
        checkpoints.buildStartedTime = timestamp
    }

    fun onMetadataRequestId(id: String) {
        checkpoints.metadataRequestId = id
    }

    fun onBuildFinished(timestamp: Long) {
        checkpoints.buildEndTime = timestamp
    }

    fun onWarning(warning: String): Boolean {
        if (checkpointsDisabled) {
            return false
        }
        checkpoints.addWarning(warning)
        safelyWriteToDisk()
        return true
    }

    /**
     * Keys come from the SerializedName annotations, e.g. an empty record gives
     * {"v":[],"e":[],"w":[],"bf":false}; with Gson's defaults null fields such as bst are left
     * out.
     */
    fun toJson(): String = gson.toJson(checkpoints)

    /**
     * Returns null when the variant is unknown; for a known variant, getTaskCheckpoint creates an
     * empty entry for an unknown task, so the getters below then report defaults such as
     * registered false rather than null, and that entry shows up in later JSON.
     */
    private fun findTaskCheckpoint(variantName: String, taskName: String): TaskCheckpoint? {
        return checkpoints.getVariantCheckpoint(variantName)?.getTaskCheckpoint(taskName)
    }

    @VisibleForTesting
    fun isTaskRegistered(variantName: String, taskName: String) = findTaskCheckpoint(variantName, taskName)?.registered

    @VisibleForTesting
    fun isTaskConfigured(variantName: String, taskName: String) = findTaskCheckpoint(variantName, taskName)?.configured

    @VisibleForTesting
    fun isTaskExecuted(variantName: String, taskName: String) = findTaskCheckpoint(variantName, taskName)?.executed

    @VisibleForTesting
    fun getTaskStartTime(variantName: String, taskName: String) = findTaskCheckpoint(variantName, taskName)?.startTime

    @VisibleForTesting
    fun getTaskEndTime(variantName: String, taskName: String) = findTaskCheckpoint(variantName, taskName)?.endTime

    @VisibleForTesting
    fun didTaskFinishedSuccessfully(variantName: String, taskName: String) =
        findTaskCheckpoint(variantName, taskName)?.finishedSuccessfully

    @VisibleForTesting
    fun getSkippedMessage(variantName: String, taskName: String) =
        findTaskCheckpoint(variantName, taskName)?.skippedMessage

    @VisibleForTesting
    fun getExecutionReasons(variantName: String, taskName: String) =
        findTaskCheckpoint(variantName, taskName)?.executionReasons

    @VisibleForTesting
    fun isTaskFromCache(variantName: String, taskName: String) =
        findTaskCheckpoint(variantName, taskName)?.isFromCache

    @VisibleForTesting
    fun didBuildFinishedSuccessfully() = !checkpoints.buildFailed

    @VisibleForTesting
    fun getFirstTaskStartedExecutionTime() = checkpoints.buildStartedTime

    @VisibleForTesting
    fun getMetadataRequestId() = checkpoints.metadataRequestId

    /**
     * Read-only view over the live list, so exceptions added later appear in it too.
     */
    fun getExceptions(): List<String> = Collections.unmodifiableList(checkpoints.exceptions)

    fun getWarnings(): List<String> = Collections.unmodifiableList(checkpoints.warnings)

    /**
     * Writes only in testing mode and only if a writer was given; an IOException is reported on
     * stderr instead of failing the build.
     */
    private fun safelyWriteToDisk() {
        if (!isTestingEnabled) {
            return
        }
        @Suppress("TooGenericExceptionCaught", "PrintStackTrace")
        try {
            writer?.use { it.write(this.toJson()) }
        } catch (e: IOException) {
            System.err.println("Exception for file: checkpoints.txt")
            e.printStackTrace()
        }
    }

    /**
     * Root object of the JSON; each field is written under its short SerializedName key.
     */
    private data class Checkpoints(
        @SerializedName("v") val variantsCheckpoints: MutableList<VariantCheckpoint> = mutableListOf(),
        @SerializedName("e") val exceptions: MutableList<String> = mutableListOf(),
        @SerializedName("w") val warnings: MutableList<String> = mutableListOf(),
        @SerializedName("bf") var buildFailed: Boolean = false,
        @SerializedName("bst") var buildStartedTime: Long? = null,
        @SerializedName("bet") var buildEndTime: Long? = null,
        @SerializedName("id") var metadataRequestId: String? = null,
    ) : Serializable {

        fun addTaskEvent(taskMetadata: TaskMetadata) {
            // Overwrites every field of the task entry, so a repeated event for the same variant
            // and task replaces the earlier timing and result; any event also marks the task
            // registered and configured.
            getVariantCheckpointOrCreate(taskMetadata.variant).getTaskCheckpoint(taskMetadata.taskName).apply {
                startTime = taskMetadata.startTime
                endTime = taskMetadata.endTime
                executed = taskMetadata.metadataResult.didExecute
                finishedSuccessfully = taskMetadata.metadataResult.finishedSuccessfully
                isFromCache = taskMetadata.metadataResult.isFromCache
                executionReasons = taskMetadata.metadataResult.executionReasons
                skippedMessage = taskMetadata.metadataResult.skippedMessage
                registered = true
                configured = true
            }
        }

        fun addException(exception: Exception) {
            // Stores the exception's toString, i.e. class name and message, e.g.
            // "java.lang.IllegalStateException: boom".
            exceptions.add(exception.toString())
        }

        fun addWarning(warningMessage: String) {
            warnings.add(warningMessage)
        }

        /**
         * Linear lookup by name that appends a new empty variant when absent, so each variant name
         * appears once in the list.
         */
        fun getVariantCheckpointOrCreate(variantName: String): VariantCheckpoint =
            getVariantCheckpoint(variantName).let {
                if (it != null) {
                    return@let it
                } else {
                    val newVariant = VariantCheckpoint(variantName)
                    variantsCheckpoints.add(newVariant)
                    return@let newVariant
                }
            }

        @VisibleForTesting
        fun getVariantCheckpoint(variantName: String): VariantCheckpoint? =
            variantsCheckpoints.firstOrNull { it.variantName == variantName }
    }

    private data class VariantCheckpoint(
        @SerializedName("vn") val variantName: String,
        @SerializedName("t") val embraceTasks: MutableSet<TaskCheckpoint> = mutableSetOf()
    ) : Serializable {
        /**
         * Same find-or-create pattern keyed by task name; a new TaskCheckpoint starts with zero
         * times and all flags false.
         */
        fun getTaskCheckpoint(taskName: String): TaskCheckpoint =
            embraceTasks.firstOrNull { it.taskName == taskName }.let {
                if (it != null) {
                    return@let it
                } else {
                    val newTaskCheckpoint = TaskCheckpoint(taskName)
                    embraceTasks.add(newTaskCheckpoint)
                    return@let newTaskCheckpoint
                }
            }
    }

    /**
     * Per-task state; the nullable fields default to null, which Gson leaves out of the JSON.
     */
    private data class TaskCheckpoint(
        @SerializedName("tn") val taskName: String,
        @SerializedName("st") var startTime: Long = 0L,
        @SerializedName("et") var endTime: Long = 0L,
        @SerializedName("re") var registered: Boolean = false,
        @SerializedName("co") var configured: Boolean = false,
        @SerializedName("ex") var executed: Boolean = false,
        @SerializedName("fs") var finishedSuccessfully: Boolean = false,
        @SerializedName("sm") var skippedMessage: String? = null,
        @SerializedName("er") var executionReasons: List<String>? = null,
        @SerializedName("fc") var isFromCache: Boolean? = null,
    ) : Serializable
}
