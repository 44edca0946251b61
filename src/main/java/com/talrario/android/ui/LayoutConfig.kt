/*
 * Holds the layout values that computeLayoutConfig derives from screen size, orientation and
 * device type.
 */
package com.talrario.android.ui

import androidx.compose.ui.unit.Dp

import com.talrario.android.util.DeviceType

/**
 * cardMaxWidth is 500 dp, with cardWidthFraction 0, only for portrait widths over 600 dp;
 * otherwise it is null.
 */
data class LayoutConfig(
    val isLandscape: Boolean,
    val isCompact: Boolean,
    val deviceType: DeviceType,
    val cardWidthFraction: Float,
    val cardHeightFraction: Float,
    val cardMaxWidth: Dp?,
    val minTouchTarget: Dp,
    val fontScale: Float,
    val paddingScale: Float,
    val hasDpad: Boolean,
    val hasTouchscreen: Boolean,
)
