/*
 * Runs block on item and returns a timeout message if it runs longer than timeoutMs.
 */
package com.talrario.android.util

import kotlinx.coroutines.withTimeoutOrNull

/**
 * Block returns non-null, so null means timeout; timeoutMs 2000 gives "TIMEOUT (>2000ms)".
 */
internal suspend inline fun <T> withItemTimeout(
    timeoutMs: Long,
    crossinline block: suspend (T) -> String,
    item: T
): String = withTimeoutOrNull(timeoutMs) { runItem(block, item) } ?: "TIMEOUT (>${timeoutMs}ms)"
