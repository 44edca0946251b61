package com.talrario.android.ui.component

/**
 * Private to this file, so only code in Tongue.kt can create it.
 */
private data class Tongue(
    val offsetX: Float,
    val phase: Float,
    val width: Float
)
