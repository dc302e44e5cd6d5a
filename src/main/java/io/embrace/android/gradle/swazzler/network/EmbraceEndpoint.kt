package io.embrace.android.gradle.swazzler.network

/**
 * The backend's endpoints, each with its path on the symbol-store host.
 */
enum class EmbraceEndpoint(val path: String) {
    STATIC_BUILD_DATA("/v2/build/static"),
    DYNAMIC_BUILD_DATA("/v2/build/dynamic"),
    MAPPING_FILE("/v2/upload/mapping"),
    NDK_SYMBOLS("/v2/upload/ndk"),
    RN_SOURCE_MAP("/v2/upload/rn-sourcemap"),
}
