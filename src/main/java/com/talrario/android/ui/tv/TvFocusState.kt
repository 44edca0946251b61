package com.talrario.android.ui.tv

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Rect

/**
 * Per-screen registry текущего D-pad focus для Android TV.
 *
 * Registry хранит только ОДНО focused значение: id элемента и его границы.
 */
class TvFocusState {
    private var idCounter: Long = 0L
    var current: Pair<Long, Rect>? by mutableStateOf(null)
        private set

    internal fun nextId(): Long { idCounter += 1; return idCounter }

    fun publish(id: Long, bounds: Rect) {
        current = id to bounds
    }

    fun clear(id: Long) {
        // Only the current holder may clear focus, so a late clear from an element that already
        // lost focus keeps the newer one.
        if (current?.first == id) current = null
    }
}
