package com.talrario.android.ui.component

import androidx.compose.ui.graphics.Color

/** Мутабельные per-frame поля огня. Обычные поля, не Compose snapshot state. */
private class FlameState(initialConnected: Boolean) {
    /**
     * Plain fields, so writes here never trigger recomposition; the next redraw must be requested
     * separately.
     */
    var isConnected  : Boolean  = initialConnected
    var intensity    : Float    = 1f
    var surge        : Float    = 0f
    var flameTime    : Float    = 0f
    var lastDrawNanos: Long     = 0L
    var lowPerf      : Boolean  = false
    var connecting   : Boolean  = false
    var protocolColor: Color    = Color(0xFF00FF88)
    var steps        : Int      = 14
    /**
     * Starts equal to initialConnected, so the first frame sees no status change and starts no
     * transition.
     */
    var prevConn     : Boolean  = initialConnected
    var lastTs       : Float    = 0f
    // Состояние анимации перехода при смене статуса
    var transitionSweep    : Float     = 0f
    var transitionActive   : Boolean   = false
    var transitionStartTs  : Long      = 0L
    var transitionProgress : Float     = 0f
    var transitionToGreen  : Boolean   = false   // true — переход к зелёному, false — к красному
}
