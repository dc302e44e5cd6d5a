/*
 * One task's name, variant, start and end times, and outcome.
 */
package io.embrace.android.gradle.swazzler.plugin.buildreporter

data class TaskMetadata(
    val taskName: String,
    val variant: String,
    val startTime: Long,
    val endTime: Long,
    val metadataResult: TaskMetadataResult
)
