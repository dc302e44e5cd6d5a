package io.embrace.android.gradle.swazzler.plugin.registration

import com.android.build.gradle.api.ApplicationVariant
import org.apache.commons.lang3.StringUtils
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.UnknownTaskException
import org.gradle.api.tasks.TaskProvider

/**
 * Whether the task named prefix + capitalised variant name, as GradleTask names it, is registered.
 */
fun Project.isTaskRegistered(taskName: String, variant: ApplicationVariant): Boolean =
    tryGetTaskProvider(taskName + StringUtils.capitalize(variant.name)).isTaskRegistered()

/**
 * True when the lookup found a task; tryGetTaskProvider gives null for a missing one.
 */
fun TaskProvider<*>?.isTaskRegistered(): Boolean = this != null

/**
 * The provider of the named task, or null when no such task is registered.
 */
fun Project.tryGetTaskProvider(taskName: String): TaskProvider<Task>? = try {
    // named does not create the task. Its UnknownTaskException for a missing name becomes null, so
    // callers test presence without catching.
    tasks.named(taskName)
} catch (e: UnknownTaskException) {
    null
}
