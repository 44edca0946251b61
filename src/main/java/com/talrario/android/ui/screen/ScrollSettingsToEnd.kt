package com.talrario.android.ui.screen

import androidx.compose.foundation.ScrollState
import kotlinx.coroutines.delay

/** Scrolls the settings list to the bottom after a short delay. */
suspend fun ScrollSettingsToEnd(scrollState: ScrollState) {
    // Waits 100 ms, presumably so the content is laid out first and maxValue covers it.
    delay(100)
    scrollState.animateScrollTo(scrollState.maxValue)
}
