package io.embrace.android.gradle.swazzler.instrumentation

class TransformClassesWithReflectionException(message: String, cause: Throwable? = null) : RuntimeException(message, cause)
