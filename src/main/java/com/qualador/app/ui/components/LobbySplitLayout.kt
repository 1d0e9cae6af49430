/*
 * Splits the available height into a map area on top, a fixed-height drag handle, and a panel that
 * takes whatever height is left. Dragging the handle changes a remembered map-height ratio, and
 * releasing it snaps that ratio to the closest of four preset points. The ratio is then turned
 * into a pixel height that is clamped so the handle and a minimum panel height always fit.
 */
package com.qualador.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import kotlin.math.abs

/**
 * Lobby content area: **map** (top) and **vertical drag** on a pill, then the **panel** fills the rest.
 * Snap positions: mostly panel, balanced, mostly map, or near-full-height map.
 */
private val SNAP_POINTS = floatArrayOf(0.34f, 0.50f, 0.70f, 0.86f)

// Closest snap point; falls back to the balanced split when no distance compares smaller.
private fun nearestSnap(ratio: Float): Float {
    // Ties keep the earlier point because the comparison is strict. If the ratio is NaN, no
    // distance compares smaller, so 0.50 is returned. For example, 0.62 has distances 0.28, 0.12,
    // 0.08 and 0.24, so it snaps to 0.70.
    var best = SNAP_POINTS[1]
    var bestDistance = Float.MAX_VALUE
    for (point in SNAP_POINTS) {
        val distance = abs(ratio - point)
        if (distance < bestDistance) {
            best = point
            bestDistance = distance
        }
    }
    return best
}

@Composable
fun LobbySplitLayout(
    mapContent: @Composable () -> Unit,
    panelContent: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    /** When true, divider stays fixed. */
    disabled: Boolean = false,
) {
    // The ratio is a fraction of the total height, and it survives recomposition. It starts at the
    // balanced 0.50 split.
    var mapRatio by remember { mutableFloatStateOf(SNAP_POINTS[1]) }
    var dragging by remember { mutableStateOf(false) }
    val density = LocalDensity.current
    val handleH = 56.dp

    BoxWithConstraints(modifier.fillMaxSize()) {
        // The height is kept at least 1 so that the division of a drag delta by h inside the drag
        // callback never divides by zero.
        val h = constraints.maxHeight.toFloat().coerceAtLeast(1f)
        val handlePx = with(density) { handleH.toPx() }
        val minPanelPx = h * 0.12f
        val minMap = SNAP_POINTS.first() * h
        // Raising the upper bound to at least minMap keeps the coerceIn range valid on very short
        // screens.
        val maxMap = (h - handlePx - minPanelPx).coerceAtLeast(minMap)
        // With h = 1000px and a 140px handle, maxMap is 1000 − 140 − 120 = 740. A stored 0.86
        // therefore draws 740px, while the ratio itself stays 0.86.
        val topMapPx = (mapRatio.coerceIn(SNAP_POINTS.first(), SNAP_POINTS.last()) * h).coerceIn(minMap, maxMap)
        val mapHeightDp = with(density) { topMapPx.toDp() }
        // Pixel deltas are scaled by h into ratio units, so dragging down (a positive delta) grows
        // the map. The ratio is limited to the snap range, not to maxMap.
        val dragState = rememberDraggableState { delta ->
            mapRatio = (mapRatio + delta / h).coerceIn(SNAP_POINTS.first(), SNAP_POINTS.last())
        }

        Column(Modifier.fillMaxSize()) {
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(mapHeightDp),
            ) {
                mapContent()
            }
            // When the layout is disabled, the handle gets no drag modifier at all, so the divider
            // cannot move.
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(handleH)
                    .then(
                        if (disabled) Modifier
                        else Modifier.draggable(
                            state = dragState,
                            orientation = Orientation.Vertical,
                            enabled = !disabled,
                            onDragStarted = { dragging = true },
                            onDragStopped = {
                                dragging = false
                                mapRatio = nearestSnap(mapRatio)
                            },
                        ),
                    ),
                contentAlignment = Alignment.Center,
            ) {
                // The pill turns blue while a drag is in progress, giving visual feedback.
                Box(
                    Modifier
                        .height(5.dp)
                        .fillMaxWidth(0.22f)
                        .clip(RoundedCornerShape(999.dp))
                        .background(
                            if (dragging) Color(0xFF7CBCFF).copy(alpha = 0.85f)
                            else Color.White.copy(alpha = 0.42f),
                        ),
                )
            }
            // The panel's weight gives it exactly the height left after the map and the handle.
            Box(
                Modifier
                    .fillMaxWidth()
                    .weight(1f, fill = true),
            ) {
                panelContent()
            }
        }
    }
}
