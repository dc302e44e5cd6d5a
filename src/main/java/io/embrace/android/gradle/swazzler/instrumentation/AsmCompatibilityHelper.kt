package io.embrace.android.gradle.swazzler.instrumentation

import com.android.build.api.instrumentation.FramesComputationMode
import com.android.build.api.instrumentation.InstrumentationScope
import com.android.build.api.variant.Variant
import org.gradle.api.Project

object AsmCompatibilityHelper {
    fun shouldUseASM(project: Project): Boolean = TODO()

    fun registerAsmFactory(project: Project, callback: (Variant) -> Unit): Unit = TODO()

    fun setAsmFramesComputationMode(variant: Variant, mode: FramesComputationMode): Unit = TODO()

    fun transformClassesWith(variant: Variant, scope: InstrumentationScope, project: Project, configure: (SwazzleParams) -> Unit): Unit = TODO()
}
