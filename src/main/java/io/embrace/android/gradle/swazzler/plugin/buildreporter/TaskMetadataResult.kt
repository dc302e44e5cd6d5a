package io.embrace.android.gradle.swazzler.plugin.buildreporter

import org.gradle.tooling.events.FinishEvent
import org.gradle.tooling.events.task.TaskExecutionResult
import org.gradle.tooling.events.task.TaskSkippedResult
import org.gradle.tooling.events.task.TaskSuccessResult

/**
 * Information about the result of a task execution.
 */
data class TaskMetadataResult(
    // true if task was skipped or finished successfully - doesn't imply whether a task executed or not
    val didExecute: Boolean,

    // true if task executed - doesn't imply whether task reached successful finish state
    val finishedSuccessfully: Boolean,

    // a non-null message indicates the task was skipped
    val skippedMessage: String? = null,

    // reasons why the task ran
    val executionReasons: List<String> = listOf(),

    // true if the task was found in the cache
    val isFromCache: Boolean?
) {
    companion object {
        fun build(event: FinishEvent): TaskMetadataResult {
            // Null for results that are not execution results, such as skipped tasks.
            val taskResult: TaskExecutionResult? = event.result as? TaskExecutionResult
            // A skipped task counts as finished successfully here, as do success results.
            val finishedSuccessfully = when (event.result) {
                is TaskSkippedResult -> true
                else -> taskResult != null && event.result is TaskSuccessResult
            }
            val didExecute = taskResult != null
            // Set only for skipped results.
            val skippedMessage = (event.result as? TaskSkippedResult)?.skipMessage
            // Empty when no execution result is present.
            val executionReasons = taskResult?.executionReasons ?: listOf()
            // Null unless the task succeeded, so null means the cache state is unknown.
            val isFromCache = (event.result as? TaskSuccessResult)?.isFromCache
            // The arguments are positional, so their order must match the constructor's parameter
            // order.
            return TaskMetadataResult(finishedSuccessfully, didExecute, skippedMessage, executionReasons, isFromCache)
        }
    }
}
