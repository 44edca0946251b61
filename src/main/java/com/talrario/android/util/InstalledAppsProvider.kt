package com.talrario.android.util

import android.content.Context
import android.content.Intent

/** Приложения с иконкой в лаунчере (кандидаты для раздельного туннелирования). */
object InstalledAppsProvider {
    fun getInstalledApps(context: Context): List<InstalledApp> {
        val pm = context.packageManager
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        return pm.queryIntentActivities(launcher, 0)
            .map { InstalledApp(it.activityInfo.packageName, it.loadLabel(pm).toString()) }
            .filter { it.packageName != context.packageName }
            .distinctBy { it.packageName }
            .sortedBy { it.label.lowercase() }
    }
}
