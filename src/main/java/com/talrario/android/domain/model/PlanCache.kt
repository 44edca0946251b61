/*
 * Reads the cached subscription plan from the private "app_settings" preferences. It prefers the
 * canonical plan-type key and falls back to the legacy plan-name key. A legacy name that parses to
 * a paid plan is written back under the plan-type key.
 */
package com.talrario.android.domain.model

import android.content.Context
import android.content.SharedPreferences

/**
 * Локальный кэш тарифа.
 */
object PlanCache {
    const val PREFS_NAME = "app_settings"
    const val KEY_PLAN_TYPE = "cached_plan_type"
    const val KEY_PLAN_NAME = "cached_plan_name"

    @JvmStatic
    fun read(context: Context): PlanType {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return read(prefs)
    }

    @JvmStatic
    fun read(prefs: SharedPreferences): PlanType {
        // A blank stored value counts as missing, so the read falls through to the legacy key.
        val fromNew = prefs.getString(KEY_PLAN_TYPE, null)?.takeIf { it.isNotBlank() }
        if (fromNew != null) return PlanType.fromStorage(fromNew)
        val name = prefs.getString(KEY_PLAN_NAME, null)
        val resolved = PlanType.fromStorage(name)
        // Мигрируем legacy-кэш по plan_name в canonical plan_type.
        if (resolved != PlanType.FREE) {
            prefs.edit().putString(KEY_PLAN_TYPE, resolved.storageKey).apply()
        }
        return resolved
    }
}
