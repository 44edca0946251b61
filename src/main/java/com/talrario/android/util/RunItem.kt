/*
 * Calls block on item and returns its result unchanged.
 */
package com.talrario.android.util

internal suspend inline fun <T, R> runItem(
    block: suspend (T) -> R,
    item: T
): R = block(item)
