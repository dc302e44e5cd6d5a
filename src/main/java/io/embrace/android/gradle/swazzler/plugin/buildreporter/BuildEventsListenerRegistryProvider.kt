/*
 * Lets Gradle inject its BuildEventsListenerRegistry into a managed object through the annotated
 * getter.
 */
package io.embrace.android.gradle.swazzler.plugin.buildreporter

import org.gradle.build.event.BuildEventsListenerRegistry
import javax.inject.Inject

internal interface BuildEventsListenerRegistryProvider {
    @get:Inject
    val buildEventsListenerRegistry: BuildEventsListenerRegistry
}
