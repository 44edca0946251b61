package com.talrario.android.ui.component

/**
 * Private to this file, so only code in Transition.kt can create it.
 */
private data class Transition(
    val active: Boolean,
    val sweep: Float,
    val progress: Float,
    val toGreen: Boolean
)
