@file:JvmName("LayoutConfigKt")

package com.talrario.android.ui

import android.content.res.Configuration
import android.os.Build
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.talrario.android.util.DeviceType
import com.talrario.android.util.DeviceTypeDetector

fun computeLayoutConfig(
    screenWidthDp: Int,
    screenHeightDp: Int,
    orientation: Int,
    deviceType: DeviceType,
    hasTouchscreen: Boolean = true,
): LayoutConfig {
    val isLandscape = orientation == Configuration.ORIENTATION_LANDSCAPE
    // Compact applies only in landscape: a portrait screen under 440dp tall never counts as
    // compact.
    val isCompact = isLandscape && screenHeightDp < 440
    // Medium landscape excludes compact, so the two scale branches below never overlap.
    val isMediumLandscape = isLandscape && !isCompact && screenWidthDp > 700

    val cardWidthFraction = when {
        isLandscape -> 0.82f
        screenWidthDp < 360 -> 0.95f
        // A zero fraction for wide portrait screens pairs with the 500dp cardMaxWidth set below,
        // which applies under the same condition.
        screenWidthDp > 600 -> 0f
        else -> 0.82f
    }

    val cardMaxWidth = if (!isLandscape && screenWidthDp > 600) 500.dp else null
    val cardHeightFraction = if (isLandscape) 0.73f else 0.80f

    // Exhaustive over DeviceType, so a new device type fails to compile until it gets a touch
    // target.
    val minTouchTarget = when (deviceType) {
        DeviceType.HEAD_UNIT -> 56.dp
        DeviceType.TV -> 48.dp
        DeviceType.TABLET -> 44.dp
        DeviceType.PHONE -> 44.dp
    }

    // Example: landscape 800x400dp gives 0.8 (compact); landscape 900x500dp gives 1.2.
    val fontScale = when {
        isCompact -> 0.8f
        isMediumLandscape -> 1.2f
        else -> 1.0f
    }

    val paddingScale = when {
        isCompact -> 0.8f
        isMediumLandscape -> 1.2f
        else -> 1.0f
    }

    return LayoutConfig(
        isLandscape = isLandscape,
        isCompact = isCompact,
        deviceType = deviceType,
        cardWidthFraction = cardWidthFraction,
        cardHeightFraction = cardHeightFraction,
        cardMaxWidth = cardMaxWidth,
        minTouchTarget = minTouchTarget,
        fontScale = fontScale,
        paddingScale = paddingScale,
        hasDpad = DeviceTypeDetector.hasDpad(deviceType),
        hasTouchscreen = hasTouchscreen,
    )
}

fun computeSettingsLayoutMode(
    screenWidthDp: Int,
    screenHeightDp: Int,
    orientation: Int,
): SettingsLayoutMode {
    val isLandscape = orientation == Configuration.ORIENTATION_LANDSCAPE
    val availableWidth = screenWidthDp

    // Branch order matters: width above 960dp picks SIDE_PANEL even in portrait, before the
    // orientation check.
    return when {
        availableWidth > 960 -> SettingsLayoutMode.SIDE_PANEL
        !isLandscape -> SettingsLayoutMode.SINGLE_COLUMN
        screenHeightDp < 440 -> SettingsLayoutMode.COMPACT_SCROLL
        else -> SettingsLayoutMode.SINGLE_COLUMN
    }
}

/** Зазор под камерой (3.dp), добавляемый при наличии выреза. */
val CAMERA_CLEARANCE_DP: Dp = 3.dp

/**
 * Computes the effective height (in dp) to allocate for a status-bar overlay spacer when the view
 * is drawn edge-to-edge.
 *
 * Behavior:
 *  - Takes the largest of all given top bounds and the floor.
 *  - If a cutout is present (by inset or cutout bounds), adds the clearance on top of that.
 *
 * @param safeDrawingTopDp    safe drawing top inset.
 * @param cutoutInsetTopDp    displayCutout top inset, 0 if absent.
 * @param cutoutBoundingBottomDp bottom bound of the cutout rect, 0 if absent.
 * @param legacyTopDp         legacy top bound.
 * @param floorDp             minimum offset.
 * @param clearanceDp         extra space ONLY when a cutout is present.
 */
fun computeStatusBarOverlayHeightDp(
    safeDrawingTopDp: Dp,
    cutoutInsetTopDp: Dp,
    cutoutBoundingBottomDp: Dp,
    legacyTopDp: Dp,
    floorDp: Dp = 24.dp,
    clearanceDp: Dp = CAMERA_CLEARANCE_DP,
): Dp {
    // Example: safe 24, cutout inset 32, cutout bottom 30, legacy 24 gives max 32, plus 3
    // clearance = 35dp. With no cutout and all insets 0, the floor of 24dp is returned.
    val zero = 0.dp
    // Either cutout value being positive counts as a cutout; both zero means none.
    val hasCutout = cutoutInsetTopDp > zero || cutoutBoundingBottomDp > zero
    val base = maxOf(safeDrawingTopDp, cutoutInsetTopDp, cutoutBoundingBottomDp, legacyTopDp, floorDp)
    return if (hasCutout) base + clearanceDp else base
}

/** True below API 31, where blur needs a fallback. */
fun useBlurFallback(apiLevel: Int): Boolean = apiLevel < 31

/** True below API 30, where legacy insets are used. */
fun useLegacyInsets(apiLevel: Int): Boolean = apiLevel < Build.VERSION_CODES.R
