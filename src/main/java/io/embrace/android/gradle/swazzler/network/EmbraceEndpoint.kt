package io.embrace.android.gradle.swazzler.network

enum class EmbraceEndpoint(val path: String) {
    STATIC_BUILD_DATA("TODO"),
    DYNAMIC_BUILD_DATA("TODO"),
}
