/*
 * Runs when a Gradle build finishes, finds the root cause of a failed build, and passes it to each
 * registered listener that recognises it. Listeners come from the constructor or from
 * addKnownIssueListener.
 */
package io.embrace.android.gradle.swazzler.plugin.knownissues

import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.util.findRootCause
import org.gradle.BuildResult
import org.gradle.api.Action

class KnownIssuesAction(
    vararg issuesListeners: KnownIssueListener
) : Action<BuildResult> {

    private val logger: Logger<Any> = Logger.newLogger(forClass = KnownIssuesAction::class.java)

    /**
     * A set, so adding the same listener twice registers it once; mutableSetOf keeps insertion
     * order for iteration.
     */
    private val knownIssuesListeners: MutableSet<KnownIssueListener> = mutableSetOf(*issuesListeners)

    override fun execute(buildResult: BuildResult) {
        // A successful build has no failure, so nothing runs; a listener that throws in
        // performAction stops the rest.
        buildResult.failure?.findRootCause()?.let { rootCause ->
            knownIssuesListeners.forEach { listener ->
                if (listener.isKnownIssue(failure = rootCause)) {
                    logger.warn("Known issue=${listener.name} has been detected")
                    listener.performAction(failure = rootCause)
                }
            }
        }
    }

    fun addKnownIssueListener(knownIssueListener: KnownIssueListener) {
        knownIssuesListeners.add(knownIssueListener)
    }

    interface KnownIssueListener {
        val name: String

        fun isKnownIssue(failure: Throwable): Boolean

        fun performAction(failure: Throwable)
    }
}
