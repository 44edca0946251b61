package com.talrario.android.util

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration

/** Тип устройства по режиму UI и ширине экрана. */
object DeviceTypeDetector {
    fun detect(context: Context): DeviceType {
        val uiMode = (context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager)?.currentModeType
        val pm = context.packageManager
        return when {
            uiMode == Configuration.UI_MODE_TYPE_TELEVISION ||
                pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK) -> DeviceType.TV
            uiMode == Configuration.UI_MODE_TYPE_CAR ||
                pm.hasSystemFeature(PackageManager.FEATURE_AUTOMOTIVE) -> DeviceType.HEAD_UNIT
            context.resources.configuration.smallestScreenWidthDp >= 600 -> DeviceType.TABLET
            else -> DeviceType.PHONE
        }
    }

    fun isLandscapeDevice(type: DeviceType): Boolean = type == DeviceType.TV || type == DeviceType.HEAD_UNIT

    fun hasDpad(type: DeviceType): Boolean = type == DeviceType.TV
}
