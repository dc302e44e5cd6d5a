/*
 * Implements BuildReporter with every method empty, so reporting can be switched off without
 * callers checking; static data, warnings and exceptions are all discarded.
 */
package io.embrace.android.gradle.swazzler.plugin.buildreporter

import org.gradle.api.Task

class NoopBuildReporter : BuildReporter {

    override fun setBuildStaticData(staticData: BuildStaticData) {
        // no-op
    }

    override fun onWarning(warning: String) {
        // no-op
    }

    override fun onException(exception: Exception) {
        // no-op
    }

    override fun configureTask(task: Task) {
        // no-op
    }

    override fun reportStaticData() {
        // no-op
    }

    override fun reportDynamicData(metadataRequestId: String) {
        // no-op
    }
}
