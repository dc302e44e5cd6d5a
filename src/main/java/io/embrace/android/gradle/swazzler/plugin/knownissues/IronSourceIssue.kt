/*
 * Recognises a build failure from classes whose names differ only in case, and turns it into a
 * SwazzlerException that lists ways to fix it. KnownIssuesAction first calls isKnownIssue on the
 * root cause, then calls performAction only when that returned true.
 */
package io.embrace.android.gradle.swazzler.plugin.knownissues

import io.embrace.android.gradle.swazzler.SwazzlerException

internal class IronSourceIssue : KnownIssuesAction.KnownIssueListener {

    override val name: String
        get() = "IronSource Mediation SDK Issue"

    /**
     * Matches when the message contains either of two phrases, ignoring case; a null message gives
     * false rather than a match.
     */
    override fun isKnownIssue(failure: Throwable): Boolean =
        failure.message?.let {
            it.contains(other = "com.ironsource.mediationsdk", ignoreCase = true) ||
                it.contains(other = "actually defines class", ignoreCase = true)
        } ?: false

    override fun performAction(failure: Throwable) {
        // Always throws, keeping the original failure as the cause, so the build ends with this
        // text; trimIndent strips the common leading indentation.
        throw SwazzlerException(
            message =
            """
        Unable to transform all jars correctly. This can be caused by a library defining classes with names that only differ in case (e.g. m.class and M.class). Because of this, the build fails because of duplicated classes.
        Please follow any of these suggestions:
        	- set ASM as your default transform api by upgrading embrace plugin to version 5.3.0 or greater (Recommended)
        		If you already match this requirement and the issue still persists, then check if the following property exists in your gradle.properties file. If so, then remove it:
        			embrace.useAsmTransformApi=false
        	- or add the following configuration to your build.gradle file: (https://docs.sdk-vendor.example/android/features/build-options/#encodeextractedfilenames-bool)
        		swazzler {
        			encodeExtractedFileNames = true
        		}
            """.trimIndent(),
            cause = failure
        )
    }
}
