package io.embrace.android.gradle.swazzler.instrumentation

import com.android.build.api.instrumentation.FramesComputationMode
import com.android.build.api.instrumentation.InstrumentationScope
import com.android.build.api.variant.ApplicationAndroidComponentsExtension
import com.android.build.api.variant.Variant
import io.embrace.android.gradle.swazzler.plugin.useAsmTransformApi
import io.embrace.android.gradle.swazzler.util.AgpVersion
import org.gradle.api.Project

/**
 * Reaches AGP's ASM instrumentation API: through `variant.instrumentation` from AGP 7.2, by
 * reflection on the variant's own methods (AGP 4.2 to 7.1) below that.
 */
object AsmCompatibilityHelper {
    fun shouldUseASM(project: Project): Boolean =
        AgpVersion.isAtLeast(AgpVersion.AGP_4_2_2) && project.useAsmTransformApi

    fun registerAsmFactory(project: Project, callback: (Variant) -> Unit) {
        val androidComponents = project.extensions.getByType(ApplicationAndroidComponentsExtension::class.java)
        androidComponents.onVariants(androidComponents.selector().all()) { callback(it) }
    }

    fun setAsmFramesComputationMode(variant: Variant, mode: FramesComputationMode) {
        if (AgpVersion.isAtLeast(AgpVersion.AGP_7_2_0)) {
            variant.instrumentation.setAsmFramesComputationMode(mode)
        } else {
            invokeOnVariant(variant, "setAsmFramesComputationMode", arrayOf(FramesComputationMode::class.java), mode)
        }
    }

    fun transformClassesWith(
        variant: Variant,
        scope: InstrumentationScope,
        project: Project,
        configure: (SwazzleParams) -> Unit,
    ) {
        project.logger.debug("Registering ${SwazzleClassVisitorFactory::class.java.simpleName} for ${variant.name}")
        if (AgpVersion.isAtLeast(AgpVersion.AGP_7_2_0)) {
            variant.instrumentation.transformClassesWith(SwazzleClassVisitorFactory::class.java, scope, configure)
        } else {
            invokeOnVariant(
                variant,
                "transformClassesWith",
                arrayOf(Class::class.java, InstrumentationScope::class.java, Function1::class.java),
                SwazzleClassVisitorFactory::class.java,
                scope,
                configure,
            )
        }
    }

    private fun invokeOnVariant(variant: Variant, method: String, types: Array<Class<*>>, vararg args: Any) {
        try {
            variant.javaClass.getMethod(method, *types).invoke(variant, *args)
        } catch (e: ReflectiveOperationException) {
            throw TransformClassesWithReflectionException("Could not call $method on variant ${variant.name}", e)
        }
    }
}
