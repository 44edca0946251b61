package com.talrario.android.service

import kotlinx.coroutines.flow.StateFlow

interface TetheringController {
    /**
     * Returns true when a start was attempted or the hotspot is already active; watch stateFlow
     * for the result.
     */
    fun enableTethering(config: HotspotConfig): Boolean
    fun disableTethering(): Boolean
    fun getTetheringState(): TetheringState
    val stateFlow: StateFlow<TetheringState>
    /** StateFlow of the ACTUAL SSID/password set by the system (may differ from requested config) */
    val actualConfig: StateFlow<HotspotConfig?>
    /** Re-reads the current actual system hotspot config */
    fun refreshConfig() {}
}
