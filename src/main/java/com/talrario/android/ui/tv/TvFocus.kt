package com.talrario.android.ui.tv

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.VectorConverter
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.FocusInteraction
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.dp
import com.talrario.android.ui.theme.AppTheme
import kotlinx.coroutines.delay

private const val MIN_VISIBLE_FRACTION = 0.6f

val LocalTvFocusState = staticCompositionLocalOf<TvFocusState?> { null }

/**
 * Bounds in root coordinates, or null if the element is empty or less than
 * [MIN_VISIBLE_FRACTION] of it is visible in either direction.
 */
private fun LayoutCoordinates.publishableBounds(): Rect? {
    val b = boundsInRoot()
    if (b.width <= 0.5f || b.height <= 0.5f) return null
    val sw = size.width.toFloat()
    val sh = size.height.toFloat()
    // Zero-sized layouts skip the ratio check to avoid dividing by zero.
    if (sw > 0.5f && sh > 0.5f) {
        // Partly scrolled-off elements are rejected, so the frame does not cling to a sliver at
        // the edge; with a 100 px tall item, under 60 px visible returns null.
        if (b.width / sw < MIN_VISIBLE_FRACTION) return null
        if (b.height / sh < MIN_VISIBLE_FRACTION) return null
    }
    return b
}

/**
 * TV-aware focusable modifier. When LocalTvFocusState is available (provided by
 * [TvFocusRoot]), publishes focus rect for the overlay to draw. Otherwise
 * delegates to plain focusable.
 */
fun Modifier.tvFocusable(enabled: Boolean = true): Modifier = composed {
    val state = LocalTvFocusState.current
    if (state == null) {
        focusable(enabled)
    } else {
        // The id is remembered so it stays stable across recompositions; publish and clear match
        // on it, so a new id per recomposition would leave the overlay unable to tell this element
        // still owns focus.
        val id = remember { state.nextId() }
        val boundsHolder = remember { mutableStateOf<androidx.compose.ui.geometry.Rect?>(null) }
        val focusedHolder = remember { mutableStateOf(false) }
        this
            .onGloballyPositioned { coords ->
                val bounds = coords.publishableBounds() ?: return@onGloballyPositioned
                boundsHolder.value = bounds
                // Re-publish rect while this element is the current focus owner.
                val currentId = state.current?.first
                // Only the current owner or the focused element re-publishes, so scrolling or relayout
                // moves the frame with the focused element while unfocused elements only cache their bounds.
                if (currentId == id || focusedHolder.value) state.publish(id, bounds)
            }
            .onFocusChanged { focusState ->
                focusedHolder.value = focusState.isFocused
                if (focusState.isFocused) {
                    // Uses bounds cached by the last layout pass; if focus arrives before any
                    // usable layout, nothing is published until the next positioning callback.
                    val bounds = boundsHolder.value
                    if (bounds != null && bounds.width > 0.5f && bounds.height > 0.5f) {
                        state.publish(id, bounds)
                    }
                } else {
                    // Clearing by id means a late unfocus from one element does not wipe a rect
                    // already published by the newly focused one, assuming clear checks the id.
                    state.clear(id)
                }
            }
            .focusable(enabled)
    }
}

/**
 * Report focus to [TvFocusOverlay] without making the element itself focusable.
 * Use with [androidx.compose.foundation.interaction.MutableInteractionSource] for
 * clickable rows/cards that need precise bounds.
 */
fun Modifier.tvFocusReporter(interactionSource: MutableInteractionSource): Modifier = composed {
    val state = LocalTvFocusState.current ?: return@composed this
    val id = remember { state.nextId() }
    val boundsHolder = remember { mutableStateOf<androidx.compose.ui.geometry.Rect?>(null) }
    val focusedHolder = remember { mutableStateOf(false) }
    // Keyed on the interaction source, so passing a different source restarts collection and drops
    // the old one.
    LaunchedEffect(interactionSource) {
        interactionSource.interactions.collect { interaction ->
            when (interaction) {
                is FocusInteraction.Focus -> {
                    focusedHolder.value = true
                    // A focus event before the first layout is ignored; the positioning callback
                    // below publishes once bounds exist while this element is focused.
                    val bounds = boundsHolder.value ?: return@collect
                    if (bounds.width > 0.5f && bounds.height > 0.5f) {
                        state.publish(id, bounds)
                    }
                }
                is FocusInteraction.Unfocus -> {
                    focusedHolder.value = false
                    state.clear(id)
                }
            }
        }
    }
    this.onGloballyPositioned { coords ->
        val bounds = coords.publishableBounds() ?: return@onGloballyPositioned
        boundsHolder.value = bounds
        if (state.current?.first == id || focusedHolder.value) state.publish(id, bounds)
    }
}

val TvFocusGreen: Color
    @Composable get() = AppTheme.palette.accent

@Composable
fun TvFocusOverlay(visible: Boolean = true) {
    val state = LocalTvFocusState.current ?: return
    if (!visible) return
    val target = state.current?.second
    val animated = remember { Animatable(Rect.Zero, Rect.VectorConverter) }
    val hasAnimated = remember { mutableStateOf(false) }

    // Snap to the first target, then glide to each new one instead of jumping.
    LaunchedEffect(target) {
        // Resetting the flag makes the next valid target snap instead of gliding in from the stale
        // rect or from Rect.Zero.
        if (target == null || target.width <= 0.5f || target.height <= 0.5f) {
            hasAnimated.value = false
            return@LaunchedEffect
        }
        if (!hasAnimated.value) {
            animated.snapTo(target)
            hasAnimated.value = true
        } else {
            animated.animateTo(target, tween(160, easing = FastOutSlowInEasing))
        }
    }

    // Also hides the frame during the frame between a new target appearing and the snap running,
    // so a Rect.Zero box never flashes at the top left.
    if (target == null || !hasAnimated.value) return

    val bounds = animated.value
    val focusColor = TvFocusGreen
    Canvas(Modifier.fillMaxSize()) {
        val gap = 5.dp.toPx()
        // Expand outward so the box surrounds the focused element.
        var l = bounds.left - gap
        var t = bounds.top - gap
        var r = bounds.right + gap
        var b = bounds.bottom + gap

        // Skip when the frame lies entirely outside the canvas.
        if (r <= 0f || b <= 0f || l >= size.width || t >= size.height) return@Canvas

        val corner = 12.dp.toPx()
        // Soft colored halo behind the crisp frame.
        drawRoundRect(
            color = focusColor.copy(alpha = 0.25f),
            topLeft = Offset(l - 3.dp.toPx(), t - 3.dp.toPx()),
            size = Size(r - l + 6.dp.toPx(), b - t + 6.dp.toPx()),
            cornerRadius = CornerRadius(corner + 3.dp.toPx()),
            style = Stroke(6.dp.toPx()),
        )
        drawRoundRect(
            color = focusColor,
            topLeft = Offset(l, t),
            size = Size(r - l, b - t),
            cornerRadius = CornerRadius(corner),
            style = Stroke(3.dp.toPx()),
        )
        // Chevron left of the frame, pointing right at the focused element;
        // skipped when there is no room for it on screen.
        val cy = (t + b) / 2f
        val tip = l - 8.dp.toPx()
        val base = tip - 14.dp.toPx()
        val half = 9.dp.toPx()
        // The chevron's left edge must be on screen; for a frame whose left edge is 20 dp from the
        // canvas edge, base is -2 dp and the chevron is dropped.
        if (base > 0f) {
            val path = Path().apply {
                moveTo(base, cy - half)
                lineTo(tip, cy)
                lineTo(base, cy + half)
                close()
            }
            drawPath(path, focusColor)
        }
    }
}

/** Wrap app content so a single overlay draws over TV focus rects. */
@Composable
fun TvFocusRoot(
    modifier: Modifier = Modifier,
    contentAlignment: Alignment = Alignment.Center,
    content: @Composable () -> Unit,
) {
    val state = remember { TvFocusState() }
    CompositionLocalProvider(LocalTvFocusState provides state) {
        Box(modifier, contentAlignment = contentAlignment) {
            content()
            // Placed after content so it draws on top of everything in the Box.
            TvFocusOverlay()
        }
    }
}

/** Request focus on first launch for D-pad / remote. */
@Composable
fun rememberAutoFocusRequester(delayMs: Long = 250L): FocusRequester {
    val fr = remember { FocusRequester() }
    LaunchedEffect(fr) {
        // The first attempt waits so the target node is attached; a request that throws is retried
        // once after another 350 ms, and a second failure is swallowed so focus simply stays
        // unassigned.
        val requestFocusWithRetry: suspend () -> Unit = {
            delay(delayMs)
            try {
                fr.requestFocus()
            } catch (_: Exception) {
                delay(350L)
                try {
                    fr.requestFocus()
                } catch (_: Exception) {
                }
            }
        }
        requestFocusWithRetry()
    }
    return fr
}
