package com.talrario.android.ui.component

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import com.talrario.android.R

/**
 * The app logo. It always renders the disconnected silhouette, and a
 * green silhouette is blended on top by an animated wipe that reveals it from
 * left to right ([isGreen] = true) or hides it again right to left (false).
 *
 * [rotation] is the Y-axis rotation in degrees.
 */
@Composable
fun MatryoshkaLogo(
    isGreen: Boolean,
    modifier: Modifier = Modifier,
    rotation: () -> Float = { 0f },
    alpha: Float = 1f,
) {
    val redPainter = painterResource(R.drawable.logo_disconnected)
    val greenPainter = painterResource(R.drawable.logo_connected)
    val density = LocalDensity.current.density

    // Wipe position across the image's width: 0 = fully green, 1 = empty.
    // Ignition is slower than extinction.
    val maskPos = remember { Animatable(if (isGreen) 0f else 1f) }
    // Keyed on isGreen, so a new value cancels the running wipe before starting the next one.
    LaunchedEffect(isGreen) {
        // The wipe animates from wherever the mask currently is, so the new
        // flip just takes over from there.
        maskPos.animateTo(if (isGreen) 0f else 1f, tween(if (isGreen) IGNITE_MS else EXTINCT_MS, easing = FastOutSlowInEasing))
    }

    Box(
        modifier = modifier.graphicsLayer {
            // Reading rotation inside the layer block means its changes only redraw the layer,
            // without recomposing.
            rotationY = rotation()
            this.alpha = alpha
            // cameraDistance is in pixels, so it is scaled by density to keep the same perspective
            // on every screen.
            cameraDistance = 12 * density
        },
        contentAlignment = Alignment.TopStart,
    ) {
        Image(
            painter = redPainter,
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Fit,
        )
        Image(
            painter = greenPainter,
            contentDescription = null,
            modifier = Modifier
                .fillMaxSize()
                // Render the green image offscreen so DstIn erases only this
                // layer, not the red beneath it.
                .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
                .drawWithContent {
                    // The content must be drawn first so DstIn has a destination to mask.
                    drawContent()
                    val vectorW: Float = greenPainter.intrinsicSize.width
                    val vectorH: Float = greenPainter.intrinsicSize.height
                    // With a zero-sized or unspecified intrinsic size (NaN fails the > 0 test),
                    // the scale falls back to 1 instead of dividing by zero.
                    val scale = if (vectorW > 0 && vectorH > 0)
                        minOf(size.width / vectorW, size.height / vectorH) else 1f
                    // These lines mirror ContentScale.Fit, which scales uniformly and centres the
                    // image, so the mask covers exactly the drawn picture and not the letterbox.
                    // For example, a 200×100 box with a 50×50 vector gives scale 2, a 100×100
                    // drawn area and left = 50.
                    val drawnW = vectorW * scale
                    val drawnH = vectorH * scale
                    val left = (size.width - drawnW) / 2f
                    val top = (size.height - drawnH) / 2f
                    // The white-to-transparent ramp is 0.6 of the drawn width
                    // wide. Phase 0 puts it past the right edge (fully green
                    // shown), phase 2 past the left edge (fully erased).
                    val phase = maskPos.value * 2f
                    // Worked example: at maskPos 0.5 the phase is 1, so the ramp runs from 0.2 to
                    // 0.8 of the drawn width. The green stays fully kept left of 0.2, fades out
                    // across the ramp, and is erased right of 0.8.
                    drawRect(
                        brush = Brush.horizontalGradient(
                            colors = listOf(Color.White, Color.Transparent),
                            startX = left + (1.2f - phase) * drawnW,
                            endX = left + (1.8f - phase) * drawnW,
                        ),
                        topLeft = Offset(left, top),
                        size = Size(drawnW, drawnH),
                        blendMode = BlendMode.DstIn,
                    )
                },
            contentScale = ContentScale.Fit,
        )
    }
}

private const val EXTINCT_MS = 1_200
private const val IGNITE_MS = 1_400
