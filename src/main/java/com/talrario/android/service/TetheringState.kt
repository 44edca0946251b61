/*
 * Lifecycle values SystemTetheringController publishes through stateFlow and getTetheringState.
 */
package com.talrario.android.service

enum class TetheringState { IDLE, STARTING, ACTIVE, STOPPING, FAILED }
