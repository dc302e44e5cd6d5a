package io.embrace.android.gradle.swazzler

class SwazzlerException(message: String? = null, cause: Throwable? = null) : RuntimeException(message, cause)
