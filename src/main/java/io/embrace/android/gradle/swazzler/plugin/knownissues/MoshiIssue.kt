/*
 * Recognises a jar-transform failure caused by multi-release JAR handling, and replaces it with a
 * SwazzlerException that suggests upgrading AGP or downgrading the library.
 */
package io.embrace.android.gradle.swazzler.plugin.knownissues

import io.embrace.android.gradle.swazzler.SwazzlerException

internal class MoshiIssue : KnownIssuesAction.KnownIssueListener {

    override val name: String
        get() = "Moshi MultiRelease-jar Issue"

    /**
     * Matches either phrase in the root-cause message, ignoring case; a null message never
     * matches.
     */
    override fun isKnownIssue(failure: Throwable): Boolean =
        failure.message?.let {
            it.contains(other = "Unsupported class file major version", ignoreCase = true) ||
                it.contains(other = "Record requires ASM", ignoreCase = true)
        } ?: false

    override fun performAction(failure: Throwable) {
        // Always throws with the failure kept as the cause; trimMargin cuts each line up to its
        // leading pipe, so the tab indents after the pipe stay in the message.
        throw SwazzlerException(
            message =
            """
        |AGP was unable to transform all jars correctly. This can be caused by a bug in older versions of AGP where multi-release JARs are handled incorrectly.
        |Refer to https://issuetracker.google.com/issues/159151549 or https://issuetracker.google.com/issues/206655905
        |Please follow any of these suggestions:
        |	- upgrade Android Gradle Plugin to version 7.1.2 or greater. See https://developer.android.com/studio/releases/gradle-plugin#7-1-0 for release notes
        |	- find any library that usees multi-release JARs and downgrade it to an older version if possible
        |
            """.trimMargin(),
            cause = failure
        )
    }
}
