/*
 * Settings screen layouts chosen by computeSettingsLayoutMode.
 */
package com.talrario.android.ui

enum class SettingsLayoutMode {
    SINGLE_COLUMN,
    COMPACT_SCROLL,
    /**
     * Chosen whenever screen width exceeds 960 dp, in either orientation.
     */
    SIDE_PANEL,
}
