package io.embrace.android.gradle.swazzler.instrumentation

/**
 * A method of an Android interface whose implementations call the static [hookMethod] of
 * [hookOwner] first, with the implementing object and the method's arguments. Names are internal
 * JVM names (slashes).
 */
data class SwazzleHook(
    val targetInterface: String,
    val targetMethod: String,
    val targetDescriptor: String,
    val hookOwner: String,
    val hookMethod: String,
) {
    val hookDescriptor: String
        get() = "(L$targetInterface;" + targetDescriptor.substring(1, targetDescriptor.indexOf(')')) + ")V"
}

/**
 * The hook table shared by the ASM instrumentation, the Transform API path and the swazzling rules.
 */
object SwazzleHooks {
    const val ON_CLICK_HOOK_OWNER = "io/embrace/android/embracesdk/ViewSwazzledHooks\$OnClickListener"
    const val ON_CLICK_HOOK_METHOD = "_preOnClick"
    const val ON_LONG_CLICK_HOOK_OWNER = "io/embrace/android/embracesdk/ViewSwazzledHooks\$OnLongClickListener"
    const val ON_LONG_CLICK_HOOK_METHOD = "_preOnLongClick"

    @JvmField
    val ALL = listOf(
        SwazzleHook(
            "android/view/View\$OnClickListener", "onClick", "(Landroid/view/View;)V",
            ON_CLICK_HOOK_OWNER, ON_CLICK_HOOK_METHOD,
        ),
        SwazzleHook(
            "android/view/View\$OnLongClickListener", "onLongClick", "(Landroid/view/View;)Z",
            ON_LONG_CLICK_HOOK_OWNER, ON_LONG_CLICK_HOOK_METHOD,
        ),
    )

    /**
     * The hooks whose interface is among the given ones, i.e. those a class declaring these
     * interfaces itself gets.
     */
    fun forInterfaces(interfaces: Array<out String>?): List<SwazzleHook> =
        ALL.filter { interfaces?.contains(it.targetInterface) == true }
}
