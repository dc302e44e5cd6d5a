package io.embrace.android.gradle.swazzler.plugin.buildreporter

/**
 * Name of the file that holds build checkpoints.
 */
internal const val FILE_NAME = "checkpoints.txt"
