package io.embrace.android.gradle.swazzler.instrumentation

import com.android.build.api.instrumentation.InstrumentationParameters
import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.compile.swazzler.SwazzleClassFilter
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input

interface SwazzleParams : InstrumentationParameters {
    @get:Input
    val logLevel: Property<Logger.EmbraceLogLevel>

    @get:Input
    val disabled: Property<Boolean>

    @get:Input
    val swazzleFilter: Property<SwazzleClassFilter>

    @get:Input
    val invalidate: Property<Long>
}
