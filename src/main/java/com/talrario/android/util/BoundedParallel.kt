/*
 * Runs block on all items concurrently and returns results in input order.
 */
package com.talrario.android.util

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

internal suspend fun <T> boundedParallel(
    items: List<T>,
    timeoutMs: Long,
    block: suspend (T) -> String
): List<String> = coroutineScope {
    // Each item gets its own timeout; an exception from any block cancels the others.
    val deferred = items.map { async { withItemTimeout(timeoutMs, block, it) } }
    deferred.awaitAll()
}
