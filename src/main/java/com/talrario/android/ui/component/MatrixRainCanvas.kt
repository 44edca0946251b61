/*
 * Draws a falling-character rain effect into an offscreen bitmap and copies it onto a Compose
 * canvas each frame. While the lifecycle is active, a coroutine bumps a tick counter every
 * FPS_DELAY milliseconds, and the draw block reads that tick so it redraws. Each frame first fades
 * the bitmap with a translucent full-size rectangle, then draws one random character per column
 * and moves that column down a row. The bitmap, its canvas, the column offsets and the last size
 * stay in remembered state across recompositions, and the current bitmap is handed to the optional
 * holder.
 */
package com.talrario.android.ui.component

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Typeface
import android.os.Build
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.talrario.android.ui.theme.AppTheme
import kotlinx.coroutines.delay
import kotlin.random.Random

private const val CHARS = "01АБВГДЕЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯ"
private const val FONT_SIZE = 14f

/**
 * Computed once from the running API level, for example 50 ms on API 27.
 */
val FPS_DELAY: Long = computeFpsDelay(Build.VERSION.SDK_INT)

@Composable
fun MatrixRainCanvas(
    modifier: Modifier = Modifier,
    holder: MatrixBitmapHolder? = null,
) {
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val active = remember { mutableStateOf(true) }
    val tick = remember { mutableIntStateOf(0) }
    val bitmapRef = remember { mutableStateOf<Bitmap?>(null) }
    val canvasRef = remember { mutableStateOf<Canvas?>(null) }
    val offsetsRef = remember { mutableStateOf(FloatArray(0)) }
    val widthRef = remember { mutableIntStateOf(0) }
    val heightRef = remember { mutableIntStateOf(0) }

    val palette = AppTheme.palette
    val isDark = palette.isDark
    val symbolPaint = remember(isDark) {
        Paint().apply {
            color = palette.matrixSymbol.toArgb()
            // Text size is 21 px, and it sets both the column width and the row height used below.
            textSize = FONT_SIZE * 1.5f
            typeface = Typeface.MONOSPACE
            isAntiAlias = false
        }
    }
    val trailPaint = remember(isDark) {
        Paint().apply {
            style = Paint.Style.FILL
            if (isDark) {
                color = palette.matrixTrail.toArgb()
            } else {
                // In light mode the trail erases existing pixels instead of painting over them
                color = android.graphics.Color.BLACK
                // With DST_OUT, each pass removes this fraction of the existing alpha, so old
                // symbols fade toward transparency instead of toward a color.
                alpha = (palette.matrixTrail.alpha * 255f).toInt()
                xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OUT)
            }
        }
    }
    // In light mode the bitmap starts fully transparent, because 0 is a transparent ARGB value.
    val clearColor = if (isDark) palette.backgroundAlt.toArgb() else 0
    // Records which theme the bitmap was built for, so a theme switch forces a rebuild.
    val darkRef = remember { mutableStateOf(isDark) }

    val density = androidx.compose.ui.platform.LocalDensity.current.density
    val reduceDetected = shouldReduceColumns(density)

    DisposableEffect(lifecycle) {
        // Pause or stop deactivates the effect, and any other event, such as resume, reactivates
        // it.
        val obs = LifecycleEventObserver { _, event ->
            active.value = event != Lifecycle.Event.ON_STOP && event != Lifecycle.Event.ON_PAUSE
        }
        lifecycle.addObserver(obs)
        onDispose { lifecycle.removeObserver(obs) }
    }
    // Keyed on active, so the loop is cancelled when active turns false and starts again on
    // reactivation.
    LaunchedEffect(active.value) {
        if (!active.value) return@LaunchedEffect
        while (active.value) {
            delay(FPS_DELAY)
            tick.intValue = (tick.intValue + 1)
        }
    }

    androidx.compose.foundation.Canvas(modifier = modifier.fillMaxSize()) {
        // Reading the tick makes the canvas redraw on every frame
        tick.intValue
        val w = size.width.toInt()
        val h = size.height.toInt()
        if (w <= 0 || h <= 0 || !active.value) return@Canvas

        val fs = symbolPaint.textSize

        // Recreate the offscreen bitmap when the size or theme changes
        if (w != widthRef.intValue || h != heightRef.intValue || bitmapRef.value == null || darkRef.value != isDark) {
            // Frees the old pixels before the replacement is allocated.
            bitmapRef.value?.recycle()
            val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            val c = Canvas(bmp)
            c.drawColor(clearColor)
            bitmapRef.value = bmp
            canvasRef.value = c
            darkRef.value = isDark
            // For example, w=1080 and fs=21 give 51+1=52 columns, and the extra one covers the
            // partial column at the right edge.
            val cols = (w / fs).toInt() + 1
            // Offsets are counted in rows and start between -100 and 0, so columns enter at
            // staggered times.
            offsetsRef.value = FloatArray(cols) { Random.nextFloat() * -100f }
            widthRef.intValue = w
            heightRef.intValue = h
        }

        val bmp = bitmapRef.value ?: return@Canvas
        val c = canvasRef.value ?: return@Canvas
        val offsets = offsetsRef.value
        val hf = h.toFloat()

        c.drawRect(0f, 0f, w.toFloat(), hf, trailPaint)

        val step = if (reduceDetected) 2 else 1
        for (i in offsets.indices) {
            // At densities below 1, odd columns are skipped, and their offsets never advance.
            if (step > 1 && i % step != 0) continue
            val ch = CHARS[Random.nextInt(CHARS.length)]
            val x = i * fs
            val y = offsets[i] * fs
            // Draws only when the baseline lies between the top and one row past the bottom.
            if (y in 0f..(hf + fs)) {
                c.drawText(ch.toString(), x, y, symbolPaint)
            }
            offsets[i]++
            if (offsets[i] * fs > hf && Random.nextFloat() > 0.975f) {
                offsets[i] = 0f
            }
        }

        drawIntoCanvas { canvas ->
            canvas.nativeCanvas.drawBitmap(bmp, 0f, 0f, null)
        }
        // The holder receives the same bitmap object that later frames keep drawing into.
        holder?.bitmap = bmp
    }
}

fun shouldReduceColumns(density: Float): Boolean =
    density < 1f

/**
 * Lower API levels get longer delays, from 66 ms (about 15 fps) up to 40 ms (25 fps).
 */
fun computeFpsDelay(apiLevel: Int): Long = when {
    apiLevel < 26 -> 66L
    apiLevel < 28 -> 50L
    else -> 40L
}
