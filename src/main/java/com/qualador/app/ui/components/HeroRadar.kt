/*
 * Draws an animated radar pulse: a frame-clock loop keeps writing a shared progress fraction, and
 * the Canvas reads it to redraw concentric white rings. Each ring is offset by an equal phase, so
 * the rings grow out from the center and fade as they near the edge.
 */
package com.qualador.app.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import kotlin.math.pow

@Composable
fun HeroRadar(modifier: Modifier = Modifier) {
    val progress = remember { mutableFloatStateOf(0f) }

    LaunchedEffect(Unit) {
        // The first frame's timestamp is the origin, so progress starts at 0 and wraps back to 0
        // every CYCLE_MS.
        val start = withFrameMillis { it }
        while (true) {
            withFrameMillis { now ->
                progress.floatValue = ((now - start) % CYCLE_MS).toFloat() / CYCLE_MS
            }
        }
    }

    val density = LocalDensity.current
    val strokePx = with(density) { 1.dp.toPx() }

    Canvas(modifier = modifier) {
        val center = Offset(size.width / 2f, size.height / 2f)
        val maxR = size.minDimension / 2f
        for (i in 0 until RING_COUNT) {
            // Example: with progress 0.9 and i=1, 0.9+0.143=1.043, and the modulo gives 0.043, a
            // small ring restarting near the center.
            val t = (progress.floatValue + i.toFloat() / RING_COUNT) % 1f
            val r = maxR * t
            val fade = (1f - t).pow(FADE_POWER)
            val a = fade * MAX_ALPHA
            // This skips nearly invisible rings. With FADE_POWER 1.6 and MAX_ALPHA 0.42, rings are
            // dropped once t is above about 0.85.
            if (a < 0.02f) continue
            drawCircle(
                color = Color.White.copy(alpha = a),
                radius = r,
                center = center,
                style = Stroke(width = strokePx),
            )
        }
    }
}

private const val RING_COUNT = 7
private const val CYCLE_MS = 9500L

/** >1 yavaşça söner; kenar hâlâ hafif çizgi olabilir. */
private const val FADE_POWER = 1.6f

private const val MAX_ALPHA = 0.42f
