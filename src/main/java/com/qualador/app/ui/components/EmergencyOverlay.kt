/*
 * Draws two stateless emergency screens: a full-screen red panel that names the person and offers
 * call, find and end actions, and a confirmation card with cancel and activate buttons. Neither
 * keeps any state of its own. Every action goes out through the caller's lambdas, and the caller's
 * flags decide what shows: the panel's end button and whether the dialog appears at all. The
 * dialog stacks a dark fill and three red radial glows, sized from its layout constraints, beneath
 * its text and two pill buttons.
 */
package com.qualador.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.qualador.app.ui.theme.QualadorColors
import com.qualador.app.ui.theme.QualadorType

/** Accent red used by the emergency UI. */
private val EmergencyRed = Color(0xFFFF3B30)

/**
 * Full-screen emergency panel: a red backdrop with a help message and actions
 * to call 112, find the person and, while active, end the emergency.
 */
@Composable
fun EmergencyOverlay(
    name: String?,
    active: Boolean,
    onDeactivate: () -> Unit,
    onCall112: () -> Unit,
    onFindPerson: () -> Unit,
) {
    // The blank check runs before trimming, so null, empty or whitespace-only names fall back to
    // the generic label; otherwise surrounding spaces are trimmed before uppercasing, so the
    // button text has no stray spaces.
    val findPersonLabel = name?.takeIf { it.isNotBlank() }?.let { "FIND ${it.trim().uppercase()}" } ?: "FIND PERSON"
    // The background is applied before safeDrawingPadding, so the red fills behind system bars
    // while the content stays inside the safe insets, with 24dp more padding on top of that.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFFB00800))
            .safeDrawingPadding()
            .padding(24.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The 92% width is taken from the space left after the insets and padding, not from the
        // full screen.
        Column(
            modifier = Modifier.fillMaxWidth(0.92f),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = "EMERGENCY",
                color = Color.White.copy(alpha = 0.75f),
                style = QualadorType.label.copy(letterSpacing = 2.sp),
            )
            // This uses the same blank-then-trim rule as findPersonLabel, computed inline for the
            // headline.
            Text(
                text = name?.takeIf { it.isNotBlank() }?.let { "${it.trim().uppercase()} NEEDS HELP" } ?: "HELP NEEDED",
                color = Color.White,
                style = QualadorType.lobbyCode.copy(fontSize = 22.sp),
                textAlign = TextAlign.Center,
            )
            Column(
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                QualadorSmallButton("CALL 112", onCall112, modifier = Modifier.fillMaxWidth())
                QualadorSmallButton(findPersonLabel, onFindPerson, modifier = Modifier.fillMaxWidth())
                // With active false the panel shows only the call and find buttons, so there is no
                // way to end the emergency from here.
                if (active) {
                    QualadorSmallButton("END EMERGENCY", onDeactivate, modifier = Modifier.fillMaxWidth())
                }
            }
        }
    }
}

/**
 * Two-button confirmation (cancel · activate) over a dimmed backdrop.
 * Tapping the backdrop cancels.
 */
@Composable
fun EmergencyConfirmDialog(
    active: Boolean,
    onConfirm: () -> Unit,
    onCancel: () -> Unit,
) {
    // Returns before composing anything, so when inactive no backdrop exists to intercept taps on
    // the screen below.
    if (!active) return
    val shape = RoundedCornerShape(22.dp)
    // The backdrop fills the whole screen, and any tap that reaches it calls onCancel, which is
    // how tapping outside the card dismisses.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.78f))
            .clickable(onClick = onCancel),
        contentAlignment = Alignment.Center,
    ) {
        // BoxWithConstraints exposes the card's pixel constraints, which the glow centres and
        // radii below are computed from.
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxWidth(0.88f)
                .clip(shape)
                .border(1.dp, EmergencyRed.copy(alpha = 0.24f), shape)
                // swallow taps
                .clickable(enabled = false) {},
        ) {
            // The width is floored at 1 px so the gradient centres never collapse to a zero width.
            val w = constraints.maxWidth.toFloat().coerceAtLeast(1f)
            // Constraints give the largest allowed height, not the card's final height. For
            // example, a bounded maxHeight of 1800 gives h = 1800, a first glow centred at y =
            // -216 and a radius of 1710. Bounds below 220 are raised to 220, and an unbounded
            // height uses 320.
            val h = if (constraints.hasBoundedHeight) constraints.maxHeight.toFloat().coerceAtLeast(220f) else 320f
            // The near-opaque dark base is drawn first so the translucent glows after it blend
            // over it rather than over the backdrop.
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .background(Color(0xF508080C)),
            )
            // The main glow sits horizontally centred, 12% of h above the top edge, fading from
            // 34% through 10% alpha to transparent.
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .background(
                        Brush.radialGradient(
                            colors = listOf(
                                EmergencyRed.copy(alpha = 0.34f),
                                EmergencyRed.copy(alpha = 0.10f),
                                Color.Transparent,
                            ),
                            center = Offset(w * 0.5f, -h * 0.12f),
                            radius = h * 0.95f,
                        ),
                    ),
            )
            // The side glow is centred just past the right edge, at 105% of w and 35% of h.
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .background(
                        Brush.radialGradient(
                            colors = listOf(
                                EmergencyRed.copy(alpha = 0.16f),
                                Color.Transparent,
                            ),
                            center = Offset(w * 1.05f, h * 0.35f),
                            radius = h * 0.70f,
                        ),
                    ),
            )
            // The bottom glow is centred just left of the left edge, at 90% of h.
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .background(
                        Brush.radialGradient(
                            colors = listOf(
                                EmergencyRed.copy(alpha = 0.12f),
                                Color.Transparent,
                            ),
                            center = Offset(w * -0.05f, h * 0.90f),
                            radius = h * 0.65f,
                        ),
                    ),
            )
            // The matchParentSize layers take their size from the card without adding to it, so
            // this column alone sets the card's height.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 22.dp, vertical = 28.dp),
                verticalArrangement = Arrangement.spacedBy(22.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = "ACTIVATE EMERGENCY MODE?",
                    modifier = Modifier.fillMaxWidth(),
                    color = QualadorColors.text,
                    style = QualadorType.label.copy(fontSize = 13.sp, letterSpacing = 1.6.sp),
                    textAlign = TextAlign.Center,
                )
                // Both buttons have weight 1f, so they split the width left after the 10dp gap
                // equally.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // A 999dp corner radius is more than half the 48dp height, so the ends are
                    // drawn fully round. The cancel pill calls the same onCancel as the backdrop.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .height(48.dp)
                            .clip(RoundedCornerShape(999.dp))
                            .border(1.dp, EmergencyRed.copy(alpha = 0.20f), RoundedCornerShape(999.dp))
                            .background(Color.White.copy(alpha = 0.06f))
                            .clickable(onClick = onCancel),
                        contentAlignment = Alignment.Center,
                    ) { Text("CANCEL", color = QualadorColors.text, style = QualadorType.label) }

                    // Confirm only calls onConfirm. Hiding the dialog depends on the caller
                    // changing the active flag.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .height(48.dp)
                            .clip(RoundedCornerShape(999.dp))
                            .background(
                                Brush.verticalGradient(
                                    colors = listOf(Color(0xFFFF4D42), EmergencyRed),
                                ),
                            )
                            .clickable(onClick = onConfirm),
                        contentAlignment = Alignment.Center,
                    ) { Text("ACTIVATE", color = Color.White, style = QualadorType.label) }
                }
            }
        }
    }
}
