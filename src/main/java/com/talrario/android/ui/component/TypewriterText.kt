package com.talrario.android.ui.component

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import kotlinx.coroutines.delay
import kotlin.ranges.coerceIn

/**
 * Terminal-style typing animation.
 *
 * Reveals the text character by character, with a block cursor [█]
 * that blinks while typing. When [text] changes, the old text is erased
 * back to the common prefix (at [eraseSpeedMs]) and the new text is typed.
 *
 * Use [startDelayMs] to delay the start of the animation.
 */
@Composable
fun TypewriterText(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    style: TextStyle = TextStyle.Default,
    typeSpeedMs: Long = 18L,
    eraseSpeedMs: Long = 8L,
    startDelayMs: Long = 0L,
    showCursor: Boolean = true,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip,
    textAlign: androidx.compose.ui.text.style.TextAlign? = null,
) {
    var shown by remember { mutableStateOf("") }
    var animating by remember { mutableStateOf(false) }

    // A new text cancels the running effect, leaving shown at whatever prefix or partial text it
    // had reached. The next run starts from there rather than from empty.
    LaunchedEffect(text) {
        // Returning early also clears animating, since a cancelled run never reached its own
        // reset.
        if (text == shown) {
            animating = false
            return@LaunchedEffect
        }
        animating = true
        // The delay runs before the prefix is computed, and it applies to every text change, not
        // only the first.
        if (startDelayMs > 0) delay(startDelayMs)
        // Find common prefix — keep what's already typed where it matches.
        var commonPrefix = 0
        // Compares the currently shown text, which may be partly typed if a previous change was
        // cancelled mid-animation, so erasing resumes from what is actually on screen.
        while (commonPrefix < shown.length &&
            commonPrefix < text.length &&
            shown[commonPrefix] == text[commonPrefix]
        ) commonPrefix++
        // Erase back to common prefix.
        while (shown.length > commonPrefix) {
            // Each step removes one UTF-16 char, so a surrogate pair is split for one frame. A
            // 10-char erase at 8 ms takes about 80 ms.
            shown = shown.substring(0, shown.length - 1)
            delay(eraseSpeedMs)
        }
        // Type forward.
        while (shown.length < text.length) {
            shown = text.substring(0, shown.length + 1)
            delay(typeSpeedMs)
        }
        animating = false
    }

    // Blinking block cursor — alpha fades over 500ms, cursor shown while above 0.5.
    val transition = rememberInfiniteTransition(label = "typewriter-cursor")
    val cursorAlpha by transition.animateFloat(
        initialValue = 1f,
        targetValue = 0f,
        animationSpec = infiniteRepeatable(
            animation = tween(500, easing = androidx.compose.animation.core.LinearEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "typewriter-cursor-alpha",
    )

    // With a 500 ms linear tween reversed, alpha stays above 0.5 for about 500 ms of each 1000 ms
    // cycle, so the cursor blinks once per second.
    val display = if (showCursor && animating && cursorAlpha > 0.5f) {
        "$shown█"
    } else {
        shown
    }

    Text(
        text = AnnotatedString(display),
        modifier = modifier,
        color = color,
        style = style,
        maxLines = maxLines,
        overflow = overflow,
        textAlign = textAlign,
    )
}

/**
 * Typewriter for styled AnnotatedString content. Same reveal as
 * [TypewriterText] but takes a [AnnotatedString] instead of a plain [String],
 * so span styling (color, weight, etc.) survives the reveal.
 *
 * Never erases — a change of text restarts the reveal from the beginning.
 */
@Composable
fun TypewriterAnnotatedText(
    text: AnnotatedString,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    style: TextStyle = TextStyle.Default,
    typeSpeedMs: Long = 18L,
    startDelayMs: Long = 0L,
    showCursor: Boolean = true,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip,
    textAlign: androidx.compose.ui.text.style.TextAlign? = null,
) {
    val raw = text.text
    var charWidth by remember { mutableStateOf(0) }
    var animating by remember { mutableStateOf(false) }

    // Keyed on the plain characters only, so a change of span styles with identical characters
    // does not restart the reveal; the new styles appear at once.
    LaunchedEffect(raw) {
        // The reset to 0 makes every change replay from the start, even when the new text extends
        // the old one.
        charWidth = 0
        animating = true
        if (startDelayMs > 0) delay(startDelayMs)
        while (charWidth < raw.length) {
            charWidth += 1
            delay(typeSpeedMs)
        }
        animating = false
    }

    val transition = rememberInfiniteTransition(label = "typewriter-annotated-cursor")
    val cursorAlpha by transition.animateFloat(
        initialValue = 1f,
        targetValue = 0f,
        animationSpec = infiniteRepeatable(
            animation = tween(500, easing = androidx.compose.animation.core.LinearEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "typewriter-annotated-cursor-alpha",
    )

    // charWidth can exceed the new length for one frame after raw shrinks, before the effect
    // resets it to 0; coerceIn keeps subSequence in range.
    val visible = text.subSequence(0, charWidth.coerceIn(0, raw.length))
    val display = if (showCursor && animating && cursorAlpha > 0.5f) {
        buildAnnotatedString {
            append(visible)
            append('█')
        }
    } else visible

    Text(
        text = display,
        modifier = modifier,
        color = color,
        style = style,
        maxLines = maxLines,
        overflow = overflow,
        textAlign = textAlign,
    )
}
