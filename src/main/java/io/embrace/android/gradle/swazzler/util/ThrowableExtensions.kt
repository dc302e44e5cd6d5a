package io.embrace.android.gradle.swazzler.util

/**
 * The innermost cause of this throwable, or the throwable itself when it has none; a cause chain
 * that loops ends at the last throwable before the loop.
 */
fun Throwable.findRootCause(): Throwable {
    val seen = mutableSetOf<Throwable>(this)
    var current = this
    while (true) {
        val cause = current.cause ?: return current
        if (!seen.add(cause)) {
            return current
        }
        current = cause
    }
}
