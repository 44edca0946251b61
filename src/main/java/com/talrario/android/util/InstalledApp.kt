package com.talrario.android.util

data class InstalledApp(val packageName: String, val label: String)
