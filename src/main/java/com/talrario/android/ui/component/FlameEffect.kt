package com.talrario.android.ui.component

import android.app.ActivityManager
import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import com.talrario.android.R
import com.talrario.android.ui.theme.AppTheme
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

// ============================================================================
//  Анимация пламени на Compose-Canvas: 3 языка пламени у основания,
//  плавное перетекание красный→цвет протокола при подключении,
//  искры и угольки при гашении.
// ============================================================================

// ── Геометрия пламени поверх логотипа ───────────────────────────────────
const val FLAME_ASPECT_COMPENSATION = 1.403f
const val FLAME_SCALE_X = 3.1830564f
const val FLAME_SCALE_X_LANDSCAPE = 2.1220376f
const val FLAME_SCALE_Y = 1.875f
const val FLAME_TY_FACTOR = -0.0894f

private data class Tongue(val offsetX: Float, val phase: Float, val width: Float)
private val TONGUES = listOf(
    Tongue(offsetX = -0.09f, phase = 0.00f, width = 0.38f), // левый
    Tongue(offsetX = 0.00f, phase = 0.33f, width = 0.52f), // центр
    Tongue(offsetX = 0.09f, phase = 0.66f, width = 0.38f), // правый
)

private const val STEPS = 20
private const val FRONT_WIDTH = 0.55f
private const val TRANSITION_DURATION = 1.4f // сек, вход в «подключено»
private const val EXTINCTION_DURATION = 1.2f // сек, гашение при сбросе
private const val RED_SPEED = 0.2f
private const val GREEN_SPEED = 1.0f

// ── Цвета красного пламени ──────────────────────────────────────────────
private val RED_CORE = Color(0xFFFFEEAA)
private val RED_MID = Color(0xFFFF6B35)
private val RED_TIP = Color(0xFFCC1100)
private val EMBER_COLOR = Color(0xFFFFAA44)

// ── Иррациональные множители для несоизмеримых частот шума ─────────────
private val SQRT2 = sqrt(2f)
private val SQRT3 = sqrt(3f)
private val SQRT5 = sqrt(5f)
private val NO_TRANSITION = Transition(active = false, sweep = 1f, progress = 1f, toGreen = false)

// ── Компактное состояние кадра — мутируется per-frame, не реаллоцируется ─

/** Мутабельные per-frame поля огня. Обычные поля, не Compose snapshot state. */
/**
 * Plain fields, so writes here never trigger recomposition; the next redraw must be requested
 * separately.
 */
private class FlameState(public var isConnected: Boolean) {
    public var connecting: Boolean = false
    public var intensity: Float = 1f
    public var lowPerf: Boolean = false // Android: гейт тяжёлых эффектов
    public var steps: Int = STEPS
    public var flameTime: Float = 0f
    public var surge: Float = 0f // порыв во время подключения
    public var lastFrameNanos: Long = 0L
    public var lastDrawNanos: Long = 0L
    /**
     * Starts equal to isConnected, so the first frame sees no status change and starts no
     * transition.
     */
    public var prevConn: Boolean = isConnected
    public var transitionActive: Boolean = false
    public var transitionStartTs: Long = 0L
    public var transitionToGreen: Boolean = isConnected
    public var transitionSweep: Float = 0f
    public var transitionProgress: Float = 0f // сырая 0..1, для «искр» гашения
    public var protocolColor: Color = Color.Unspecified
}

private data class Transition(
    public val active: Boolean,
    public var sweep: Float = 0f,
    public var progress: Float = 0f, // сырая 0..1
    public var toGreen: Boolean = true,
)

/**
 * Прозрачная Canvas-рисовалка анимированного пламени.
 */
@Composable
public fun FlameEffect(
    connected: Boolean,
    protocolColor: Color = Color(0xFF00FF88),
    modifier: Modifier = Modifier,
    intensity: Float = 1f,
    connecting: Boolean = false,
) {
    val ctx = LocalContext.current
    val lowPerf = remember { detectLowPerf(ctx) }
    /**
     * steps is 10 or 14, and along is divided by steps, so slices span the whole tongue height,
     * tip included.
     */
    val state = remember { FlameState(connected).apply { this.lowPerf = lowPerf; steps = if (lowPerf) 10 else 14 } }
    val frameCounter = remember { mutableIntStateOf(0) }
    /**
     * The fields are written straight into the remembered state on every recomposition. The frame
     * loop reads them on the next vsync, and the change check compares against prevConn.
     */
    state.isConnected = connected
    state.intensity = intensity
    state.connecting = connecting
    state.protocolColor = protocolColor

    // Цикл кадров: состояние обновляется каждый кадр, перерисовка прореживается.
    LaunchedEffect(Unit) {
        while (true) {
            withFrameNanos { nowNanos ->
                // Смена состояния подключения запускает переход цвета
                if (state.prevConn != state.isConnected) {
                    state.transitionStartTs = nowNanos
                    state.transitionActive = true
                    // The target is toGreen only on a false→true edge; any other change counts as
                    // extinction. The start is taken from the current frame, so a new change
                    // restarts the transition from zero.
                    state.transitionToGreen = !state.prevConn && state.isConnected
                    state.prevConn = state.isConnected
                }

                val t = nowNanos / 1_000_000_000f
                // The first frame has lastFrameNanos == 0, so dt is 0 and flameTime does not jump
                // by the whole uptime. The difference is taken in Long nanoseconds, so it keeps
                // full precision at any uptime.
                val dt = if (state.lastFrameNanos == 0L) 0f else (nowNanos - state.lastFrameNanos) / 1_000_000_000f
                state.lastFrameNanos = nowNanos

                val flameRate = if (state.isConnected) {
                    GREEN_SPEED
                } else if (state.connecting) {
                    // Идёт попытка подключения: периодические затухающие порывы.
                    val attack = if (t % 1.3f < 0.12f && state.surge < 0.5f) 1f else 0f
                    if (attack > 0f) state.surge = 1f
                    state.surge = max(0f, state.surge - 1.8f * dt)
                    ((0.45f + 0.25f * sin(t * 1.6f)) + state.surge * 1.3f) * 0.20f
                } else {
                    RED_SPEED
                }
                state.flameTime += dt * flameRate

                if (state.transitionActive) {
                    val dur = if (state.transitionToGreen) TRANSITION_DURATION else EXTINCTION_DURATION
                    val raw = (nowNanos - state.transitionStartTs).toFloat() / 1_000_000_000f
                    // When the transition ends, sweep and progress are reset to 0. After that the
                    // colour is taken only from targetIsGreen.
                    if (raw >= dur) {
                        state.transitionActive = false
                        state.transitionProgress = 0f
                        state.transitionSweep = 0f
                    } else {
                        val tt = raw / dur
                        // Smoothstep 3t²−2t³: at tt = 0.5 the sweep is 0.5, at tt = 0.25 it is
                        // about 0.156. Progress stays linear because the embers are timed by it.
                        state.transitionSweep = tt * tt * (3f - 2f * tt)
                        state.transitionProgress = tt
                    }
                }

                // Адаптивный FPS: в покое ~20 FPS, при активности ~40 FPS,
                // на слабых устройствах ~30 FPS.
                val active = state.isConnected || state.connecting || state.transitionActive
                val minIntervalNanos: Long = if (!active) {
                    50_000_000L
                } else if (state.lowPerf) {
                    33_000_000L
                } else {
                    25_000_000L
                }
                // Redraw is throttled separately from the state update: flameTime and transition
                // timing advance on every vsync, but frameCounter only bumps once the interval has
                // passed, so the flame drifts the same way at any draw rate. The interval is 50 ms
                // idle (about 20 FPS), 33 ms on weak devices and 25 ms otherwise while active.
                if (state.lastDrawNanos == 0L || (nowNanos - state.lastDrawNanos) >= minIntervalNanos) {
                    state.lastDrawNanos = nowNanos
                    frameCounter.intValue += 1
                }
            }
        }
    }

    val flameAdditive = AppTheme.palette.flameAdditive
    Canvas(modifier = modifier) {
        // Чтение счётчика кадров перерисовывает Canvas, пока само
        // состояние мутируется без рекомпозиции.
        @Suppress("UNUSED_VARIABLE")
        val frame = frameCounter.intValue
        // Reading frame subscribes the Canvas to the counter. Without this read the draw would not
        // repeat, because FlameState is not observable state.
        drawFlame(state, flameAdditive)
    }
}

private fun DrawScope.drawFlame(s: FlameState, additive: Boolean = true) {
    val width = size.width
    val height = size.height
    if (width <= 0f || height <= 0f) return

    val tr = if (s.transitionActive) {
        Transition(active = true, sweep = s.transitionSweep, progress = s.transitionProgress, toGreen = s.transitionToGreen)
    } else {
        NO_TRANSITION
    }

    val cx = width / 2f
    // Основание пламени и его полная высота в долях высоты холста.
    val baseY = height * 0.635f
    val tongueHeight = height * 0.44f

    // Три оттенка цвета протокола: ядро, середина, вершина.
    val (pCore, pMid, pTip) = protocolColorVariants(s.protocolColor)
    for (tongue in TONGUES) {
        drawTongue(
            cx = cx + tongue.offsetX * width,
            baseY = baseY,
            maxHeight = (tongue.width / 0.45f * 0.8f + 0.2f) * tongueHeight,
            tongueWidth = tongue.width * width,
            time = s.flameTime,
            phase = tongue.phase,
            intensity = s.intensity,
            targetIsGreen = s.isConnected,
            tr = tr,
            steps = s.steps,
            lowPerf = s.lowPerf,
            protocolCore = pCore,
            protocolMid = pMid,
            protocolTip = pTip,
            additive = additive,
        )
    }
}

// ── Один язык пламени ──────────────────────────────────────────────────

private fun DrawScope.drawTongue(
    cx: Float,
    baseY: Float,
    maxHeight: Float,
    tongueWidth: Float,
    time: Float,
    phase: Float,
    intensity: Float,
    targetIsGreen: Boolean,
    tr: Transition,
    steps: Int,
    lowPerf: Boolean,
    protocolCore: Color,
    protocolMid: Color,
    protocolTip: Color,
    additive: Boolean,
) {
    // Направление перехода: к цвету протокола (подключение) или к красному (гашение).
    val forwardBlend = tr.active && tr.toGreen
    val reverseBlend = tr.active && !tr.toGreen

    // Additive blending (Plus) is used only on strong devices and when the palette allows it;
    // otherwise it is ordinary SrcOver.
    val blendMode = if (lowPerf || !additive) BlendMode.SrcOver else BlendMode.Plus
    for (i in 0 until steps) {
        val step = i.toFloat()
        // Divided by the steps count.
        val along = step / steps // 0 у основания, 1 у вершины
        // Многомасштабный шум с несоизмеримыми частотами — без заметных повторов.
        val oTime = time * 5.6f + 6.2831855f * phase
        val oMul = sin(oTime - step * 0.45f) * 0.18f + sin(oTime * SQRT3 - step * 0.9f) * 0.11f + sin(oTime * SQRT5 - step * 0.25f) * 0.07f + sin(oTime * Math.PI.toFloat() - step * 0.6f) * 0.045f

        // Лёгкий изгиб посередине: язык не прямой столб
        val sway = cos(oTime * SQRT2 - step * 0.35f) * 0.08f + cos(oTime * 0.6f - step * 0.5f) * 0.05f
        val yPos = baseY - along * maxHeight + sway * maxHeight * 0.08f
        // Ломоть сужается к вершине, колебание растёт к вершине
        val xHalf = (0.3f - along * 0.2f) * tongueWidth
        val xPos = cx + oMul * tongueWidth * 0.3f * (0.7f * along + 0.3f)

        // Тон вдоль высоты: красный канон и соответствующий оттенок протокола.
        val shade = when {
            along < 0.20f -> {
                val u2 = along / 0.20f
                if (u2 < 0.5f) RED_CORE else RED_MID
            }
            along < 0.65f -> RED_MID
            else -> RED_TIP
        }
        val shadeKey = when {
            along < 0.20f -> {
                val u2 = along / 0.20f
                if (u2 < 0.5f) protocolCore else protocolMid
            }
            along < 0.65f -> protocolMid
            else -> protocolTip
        }
        val paletteT = if (forwardBlend) {
            val l = along - tr.sweep
            when {
                // Forward front: below sweep the slice is fully protocol colour, above
                // sweep+FRONT_WIDTH it is fully red, and in between it is a smoothstep. Example:
                // sweep 0.3, along 0.5 → l = 0.2, r ≈ 0.636, t ≈ 0.70.
                l <= 0f -> 1f; l >= FRONT_WIDTH -> 0f; else -> run { val r = 1f - l / FRONT_WIDTH; r * r * (3f - 2f * r) }
            }
        } else if (reverseBlend) {
            val l = tr.sweep - along
            when {
                // Reverse front: the red comes back from the bottom up. Above sweep the colour is
                // still the protocol colour (1), and FRONT_WIDTH below sweep it is already red
                // (0). The t here is the protocol share, as shadeKey is the second colour.
                l <= 0f -> 1f; l >= FRONT_WIDTH -> 0f; else -> run { val r = 1f - l / FRONT_WIDTH; r * r * (3f - 2f * r) }
            }
        } else if (targetIsGreen) {
            1f
        } else {
            0f
        }
        val layerBase = lerpColor(shade, shadeKey, paletteT)

        // Плавное проявление у основания
        val fadeIn = if (along >= 0.35f) {
            1f
        } else {
            val r = along / 0.35f
            r * r * (3f - 2f * r) * 0.85f + 0.15f
        }
        // Яркость по ярусам: ядро, тело с медленным колебанием, затухающая вершина
        var alpha = if (along < 0.20f) {
            ((1f - along) * 0.15f + 0.85f) * intensity
        } else if (along < 0.65f) {
            val slow = 0.38f * time
            (sin(slow + 3f * phase) * 0.05f + 0.72f + sin(slow * SQRT2 + 5f * phase) * 0.035f) *
                (1f - (along - 0.20f) / 0.45f * 0.45f) * intensity
        } else {
            (1f - (along - 0.65f) / 0.35f) * 0.5f * intensity
        }
        alpha = min(alpha * fadeIn, 1f)

        val sliceW = xHalf
        val sliceX = xPos - sliceW / 2f
        val sliceY = yPos - 0.85f * sliceW
        val sliceH = sliceW * 1.7f

        fillEllipse(sliceX, sliceY, sliceW, sliceH, layerBase, alpha, blendMode = blendMode)

        if (!lowPerf && along < 0.5f) {
            // Широкий полупрозрачный ореол вокруг нижней половины языка
            val over = sliceW * 0.35f
            fillEllipse(sliceX - over, sliceY - over, sliceW + over * 2f, sliceH + over * 2f, layerBase, alpha * 0.18f, blendMode = blendMode)
        }
    }
    // --- Мелкие искры, вылетающие из ядра ---
    val sparkCoreColor = if (targetIsGreen) protocolCore else RED_CORE
    run {
        val sparks = if (lowPerf) 2 else 3
        for (i in 0 until sparks) {
            val ttC = time * 1.25f + 2f * phase + i * 1.1f
            val phC = (ttC % 1.5f) / 1.5f
            // phC < 1 always holds for non-negative time.
            if (phC < 1f) {
                val xspark = cx + sin(ttC * 3.7f) * tongueWidth * 0.25f
                val k = (1f - cos(phC * Math.PI.toFloat())) / 2f
                val a = k * 0.6f * intensity
                val sz = sin(ttC * 5f) + 1.5f
                fillEllipse(xspark - sz / 2f, baseY - maxHeight * phC * 1.15f - sz / 2f, sz, sz, sparkCoreColor, a, blendMode = blendMode)
            }
        }
    }

    // --- Искры: светящиеся волокна, всплывают по телу ---
    val sparksCount = if (targetIsGreen) {
        if (!lowPerf) 5 else 3
    } else {
        if (!lowPerf) 3 else 2
    }
    for (i in 0 until sparksCount) {
        val fi = i.toFloat()
        val tt = time / (0.27f * fi + 1.6f) + 1.7f * phase + 0.37f * fi
        val ph = tt % 1f
        val rise = sin(2.1f * fi + phase * 3f) * 0.1f + 0.68f + ph * 0.5f
        // Rise is capped at 1.22: above that the spark is not drawn. Its range is about
        // 0.58..1.28, so the top of the cycle is cut off.
        if (rise > 1.22f) continue
        val sx = cx + sin(fi * 1.3f + tt * 3f) * tongueWidth * 0.18f * ph
        val sy = baseY - maxHeight * rise
        val glow = sin(ph * Math.PI.toFloat())
        val big = (0.15f - ph * 0.09f) * tongueWidth * (glow * 0.35f + 0.65f)
        if (glow <= 0f || big <= 0f) continue
        val a = glow * 0.5f * intensity
        // Цвет искры берётся по тому же тону вдоль высоты, что и основное тело.
        val shade = if (rise < 0.2f) {
            val h = rise / 0.2f
            if (h < 0.5f) RED_CORE else RED_MID
        } else if (rise < 0.65f) {
            RED_MID
        } else {
            RED_TIP
        }
        val keyTip = if (rise < 0.2f) {
            val h = rise / 0.2f
            if (h < 0.5f) protocolCore else protocolMid
        } else if (rise < 0.65f) {
            protocolMid
        } else {
            protocolTip
        }
        // The same front as for the body, but by spark height rise, which can exceed 1.
        val sparkT = sweepBlend(rise, targetIsGreen, tr)
        fillEllipse(sx - big / 2f, sy - big * 0.85f, big, big * 1.6f, lerpColor(shade, keyTip, sparkT), a, blendMode = blendMode)
    }

    // --- Угольки гашения при отключении ---
    if (reverseBlend && tr.progress < 0.85f) {
        // tailFade goes linearly from 1 to 0 at progress 0.85, the same point where the embers
        // stop being drawn.
        val tailFade = 1f - tr.progress / 0.85f
        val count = if (lowPerf) 3 else 5
        for (i in 0 until count) {
            val fi = i.toFloat()
            // ph is in [0,1) because of % 1, so the ph >= 1 check never fires. Embers fly up from
            // 0.6·maxHeight below... at ph=0, yy = baseY − 0.6·maxHeight; at ph=1, yy = baseY +
            // 0.2·maxHeight, so they fall downward.
            val ph = (tr.progress * 1.6f + 0.19f * fi) % 1f
            if (ph >= 1f) continue
            val sx = cx + sin(2.3f * fi + 4f * phase) * tongueWidth * 0.22f + sin(fi * 1.7f + tr.progress * 3f) * tongueWidth * 0.08f * ph
            val a = (1f - cos(ph * Math.PI.toFloat())) / 2f * tailFade
            val sz = 1.8f * tailFade + 1.2f
            val yy = baseY - (0.6f - 0.8f * ph) * maxHeight
            fillEllipse(sx - sz / 2f, yy - sz / 2f, sz, sz, EMBER_COLOR, a * 0.85f * intensity, blendMode = blendMode)
        }
    }
}

// ── Преобразования цвета HSV ────────────────────────────────────────────

private fun colorToHsv(c: Color): FloatArray {
    val r = c.red; val g = c.green; val b = c.blue
    val max = max(r, max(g, b)); val d = max - min(r, min(g, b))
    var h = when {
        d == 0f -> 0f
        // The % 6 on a negative hue gives a negative result; it is brought into range below with
        // +360.
        max == r -> ((g - b) / d % 6f) * 60f
        max == g -> ((b - r) / d + 2f) * 60f
        else -> ((r - g) / d + 4f) * 60f
    }
    if (h < 0f) h += 360f
    val s = if (max == 0f) 0f else d / max
    return floatArrayOf(h, s, max)
}

private fun colorFromHsv(h: Float, s: Float, v: Float): Color {
    val c = v * s
    // The double modulo folds any h, including negative values, into [0,360).
    val hh = ((h % 360f) + 360f) % 360f
    val x = c * (1f - abs((hh / 60f) % 2f - 1f))
    val m = v - c
    val (r0, g0, b0) = when ((hh / 60f).toInt()) {
        0 -> Triple(c, x, 0f); 1 -> Triple(x, c, 0f); 2 -> Triple(0f, c, x)
        3 -> Triple(0f, x, c); 4 -> Triple(x, 0f, c); else -> Triple(c, 0f, x)
    }
    return Color(r0 + m, g0 + m, b0 + m)
}

/** Три варианта цвета протокола: светлее, исходный и темнее. */
private fun protocolColorVariants(base: Color): Triple<Color, Color, Color> {
    val hsv = colorToHsv(base)
    // The light variant has saturation ×1.1 and value ×1.15, clamped to 1. The dark one has
    // saturation ×0.85 and value ×0.8.
    val v = colorFromHsv(hsv[0], min(hsv[1] * 1.1f, 1f), min(hsv[2] * 1.15f, 1f))
    val f = colorFromHsv(hsv[0], max(hsv[1] * 0.85f, 0f), min(hsv[2] * 0.8f, 1f))
    return Triple(v, base, f)
}

/**
 * Any exception in the check counts as a strong device.
 */
private fun detectLowPerf(ctx: Context): Boolean = try {
    val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
    when {
        am == null -> false
        am.isLowRamDevice -> true
        Runtime.getRuntime().availableProcessors() < 4 -> true
        else -> {
            val mi = ActivityManager.MemoryInfo()
            am.getMemoryInfo(mi)
            // A weak device is below 2 GiB = 2·1024³ bytes of total RAM. This is checked only when
            // there are at least 4 cores and the device is not low-RAM.
            mi.totalMem < 2L * 1024L * 1024L * 1024L // total RAM < 2 ГБ — слабое устройство
        }
    }
} catch (_: Exception) { false }

/**
 * Линейная интерполяция цвета в пространстве RGB, результат непрозрачный.
 */
private fun lerpColor(a: Color, b: Color, t: Float): Color {
    // t is clamped to [0,1], and the result's alpha is the default (opaque); the source colours'
    // alpha is dropped.
    val tt = t.coerceIn(0f, 1f)
    return Color(
        red = a.red + (b.red - a.red) * tt,
        green = a.green + (b.green - a.green) * tt,
        blue = a.blue + (b.blue - a.blue) * tt,
    )
}

/** Доля цвета протокола на высоте [y] с учётом фронта перехода. */
private fun sweepBlend(y: Float, targetIsGreen: Boolean, tr: Transition): Float {
    if (tr.active && tr.toGreen) {
        val l = y - tr.sweep
        return when { l <= 0f -> 1f; l >= FRONT_WIDTH -> 0f; else -> run { val tt = l / FRONT_WIDTH; val r = 1f - tt; r * r * (3f - 2f * r) } }
    }
    if (tr.active && !tr.toGreen) {
        val l = tr.sweep - y
        return when { l <= 0f -> 1f; l >= FRONT_WIDTH -> 0f; else -> run { val tt = l / FRONT_WIDTH; val r = 1f - tt; r * r * (3f - 2f * r) } }
    }
    return if (targetIsGreen) 1f else 0f
}

/** Закрашивает овал с левым верхним углом (x,y) и размером w×h, вытянутый по высоте вокруг центра. */
private fun DrawScope.fillEllipse(x: Float, y: Float, w: Float, h: Float, color: Color, alpha: Float, blendMode: BlendMode = BlendMode.Plus) {
    // Zero and negative alpha are skipped without a draw call.
    if (alpha <= 0f) return
    val al = alpha.coerceIn(0f, 1f)
    // The height is stretched by FLAME_ASPECT_COMPENSATION around the same centre: for h = 10 the
    // oval is 14.03 high and shifts up by 2.015.
    val ellipseH = FLAME_ASPECT_COMPENSATION * h
    drawOval(color = color, topLeft = Offset(x, y - (ellipseH - h) / 2f), size = Size(w, ellipseH), alpha = al, blendMode = blendMode)
}

/**
 * Пламя поверх логотипа: обрезается по форме логотипа (DST_IN) и
 * рисуется полупрозрачным.
 */
@Composable
public fun FlameOverlay(
    connected: Boolean,
    protocolColor: Color = Color(0xFF00FF88),
    intensity: Float,
    connecting: Boolean,
    size: Dp,
    modifier: Modifier = Modifier,
) {
    val ctx = LocalContext.current
    val logo = remember { BitmapFactory.decodeResource(ctx.resources, R.drawable.logo_disconnected) }
    val mask = remember {
        Paint().apply {
            isAntiAlias = true
            xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
        }
    }
    // Внутренний квадрат пламени по центру области логотипа
    val sz = size * 0.8611111f
    val pad = (size - sz) / 2f
    Box(
        modifier = modifier
            .drawWithContent {
                // saveLayer is needed so that DST_IN trims only the flame in this layer by the
                // logo's alpha, not the whole screen underneath.
                val save = drawContext.canvas.nativeCanvas.saveLayer(0f, 0f, this.size.width, this.size.height, null)
                drawContent()
                val iw = logo.width.toFloat(); val ih = logo.height.toFloat()
                // The logo is fitted by the smaller ratio (fit inside) and centred; with an empty
                // bitmap the scale is 1.
                val s = if (iw > 0 && ih > 0) minOf(this.size.width / iw, this.size.height / ih) else 1f
                val w = iw * s; val h = ih * s
                val ox = (this.size.width - w) / 2f; val oy = (this.size.height - h) / 2f
                drawContext.canvas.nativeCanvas.drawBitmap(
                    logo, null, RectF(ox, oy, ox + w, oy + h), mask
                )
                drawContext.canvas.nativeCanvas.restoreToCount(save)
            }
            .alpha(0.32f)
    ) {
        FlameEffect(
            connected = connected,
            protocolColor = protocolColor,
            modifier = Modifier
                .align(Alignment.TopStart)
                .size(size)
                .offset(x = pad, y = pad)
                .graphicsLayer {
                    // The scale is around the layer's centre, so the flame grows sideways and
                    // vertically past the pad square and is trimmed by the logo mask.
                    scaleX = FLAME_SCALE_X
                    scaleY = FLAME_SCALE_Y
                    translationX = 0f
                    // A negative factor lifts the flame: for size = 72 dp it is about −6.4 dp.
                    translationY = (size * FLAME_TY_FACTOR).toPx()
                },
            intensity = intensity / 2f,
            connecting = connecting,
        )
    }
}
