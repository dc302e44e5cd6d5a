package io.embrace.android.gradle.swazzler.instrumentation

import com.android.build.api.instrumentation.AsmClassVisitorFactory
import com.android.build.api.instrumentation.ClassContext
import com.android.build.api.instrumentation.ClassData
import org.objectweb.asm.ClassVisitor

/**
 * The factory AGP instantiates for the ASM instrumentation; AGP fills in its parameters.
 */
abstract class SwazzleClassVisitorFactory : AsmClassVisitorFactory<SwazzleParams> {
    override fun createClassVisitor(classContext: ClassContext, nextClassVisitor: ClassVisitor): ClassVisitor =
        SwazzleClassVisitor(instrumentationContext.apiVersion.get(), nextClassVisitor)

    override fun isInstrumentable(classData: ClassData): Boolean {
        val params = parameters.get()
        return !params.disabled.get() && !params.swazzleFilter.get().isSkipped(classData.className)
    }
}
