package com.talrario.android.ui.eula

import android.content.Context

/**
 * Whether the user has accepted the terms; kept in app_settings so it survives restarts.
 */
object EulaPrefs {
    private const val KEY = "eula_accepted"

    fun isAccepted(context: Context): Boolean =
        context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).getBoolean(KEY, false)

    fun accept(context: Context) {
        // commit() so a restart right after accepting already starts at main.
        context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit().putBoolean(KEY, true).commit()
    }
}
