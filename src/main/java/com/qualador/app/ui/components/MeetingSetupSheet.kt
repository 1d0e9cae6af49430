/*
 * Shows a full-screen modal bottom sheet where the user sets a timer duration, label, color and
 * alarm flag for a new meeting point, and lists already placed points so they can be removed.
 * MeetingSetupSheet keeps the form in remembered state, seeds it from an optional draft each time
 * the sheet opens, and hands a MeetingDraft to onConfirm. Removal goes through onClearOne and
 * onClearAll, and dismissal goes through onClose. Colors come from MEETING_COLORS and are checked
 * against the normalized usedColors, so a color that is already taken can't be picked or
 * confirmed. Private helpers draw the section headings, the round header buttons and the
 * step-by-one hour and minute pickers, and they wrap haptics and hex parsing so that failures fall
 * back quietly.
 */
package com.qualador.app.ui.components

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import com.qualador.app.data.model.DEFAULT_MEETING_COLOR
import com.qualador.app.data.model.MEETING_COLORS
import com.qualador.app.data.model.MeetingDraft
import com.qualador.app.data.model.MeetingPoint
import com.qualador.app.data.model.formatDurationLabel
import com.qualador.app.data.model.normalizeMeetingColor
import com.qualador.app.notifications.LobbyNotificationHelper
import com.qualador.app.ui.theme.QualadorColors
import com.qualador.app.ui.theme.QualadorType
import java.util.Locale

/**
 * The caller owns every result: confirming, clearing or closing only invokes the callbacks, and
 * the sheet stays on screen until the caller sets open to false.
 */
@Composable
fun MeetingSetupSheet(
    open: Boolean,
    meetings: List<MeetingPoint>,
    usedColors: List<String>,
    draft: MeetingDraft? = null,
    onClose: () -> Unit,
    onConfirm: (MeetingDraft) -> Unit,
    onClearAll: () -> Unit,
    onClearOne: (String) -> Unit
) {
    // Returning before any remember call drops all form state while the sheet is closed. Reopening
    // starts from the defaults below, and the LaunchedEffect then seeds them again.
    if (!open) return

    val context = LocalContext.current
    // Sets the sheet to 92% of screen height, with a floor of 320dp. An 800dp screen gives 736dp;
    // a 300dp screen gives 276dp, which is raised to 320dp.
    val h = LocalConfiguration.current.screenHeightDp.times(0.92f).dp.coerceAtLeast(320.dp)
    // Keyed on usedColors, so the set is rebuilt whenever the caller passes a new list.
    // Normalizing makes the membership checks against palette entries and colorHex compare like
    // with like.
    val used = remember(usedColors) { usedColors.map { normalizeMeetingColor(it) }.toSet() }
    // Takes the first palette entry not yet in use. When every entry is taken it falls back to
    // DEFAULT_MEETING_COLOR, which may itself be taken; in that case allTaken keeps confirm
    // disabled.
    val firstFree = MEETING_COLORS.firstOrNull { it !in used } ?: DEFAULT_MEETING_COLOR

    // These defaults show for the first frame only; the effect below overwrites them from the
    // draft, or with the same values when there is no draft.
    var label by remember { mutableStateOf("Meeting point") }
    var hours by remember { mutableIntStateOf(0) }
    var minutes by remember { mutableIntStateOf(30) }
    var alarm by remember { mutableStateOf(true) }
    // The initial value is read once per opening, so a later change to firstFree does not move the
    // selection by itself.
    var colorHex by remember { mutableStateOf(firstFree) }

    // Keyed on open, and since a closed sheet leaves composition, this runs once each time the
    // sheet appears.
    LaunchedEffect(open) {
        if (!open) return@LaunchedEffect
        // If any step throws, the fields after it keep the defaults assigned above.
        runCatching {
            label = draft?.label?.trim()?.takeIf { it.isNotBlank() } ?: "Meeting point"
            // Splits minutes into the two pickers. For example, 135 gives 2h 15m. A value of 900
            // gives 15h, which is clamped to 12h 0m, so the form then reads 720. A negative value
            // becomes 0:00.
            val dur = (draft?.durationMinutes ?: 30).coerceAtLeast(0)
            hours = (dur / 60).coerceIn(0, 12)
            minutes = (dur % 60).coerceIn(0, 59)
            alarm = draft?.alarm ?: true
            // A draft color that is already in use is replaced by the first free one, so the form
            // never opens on a taken color unless every color is taken.
            val requested = normalizeMeetingColor(draft?.color ?: firstFree)
            colorHex = if (requested !in used) requested else firstFree
        }
    }

    // Total timer length in minutes; for example, 1h 45m gives 105. Zero means no timer.
    val total = (hours * 60 + minutes).coerceAtLeast(0)
    val colorTaken = colorHex in used
    val allTaken = MEETING_COLORS.all { it in used }

    // The scrim draws above its siblings at zIndex 40, and a tap on it closes the sheet just like
    // the × button.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .zIndex(40f)
            .background(Color.Black.copy(alpha = 0.72f))
            .clickable(onClick = onClose),
        contentAlignment = Alignment.TopStart
    ) {
        // The panel is anchored to the bottom and clipped to rounded top corners. Inset padding
        // sits inside the background, so the panel color also fills behind the system bars.
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .height(h)
                .clip(RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp))
                .background(QualadorColors.Panel)
                .clickable(enabled = false) {}
                .statusBarsPadding()
                .navigationBarsPadding()
                .padding(bottom = 12.dp)
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 18.dp, vertical = 14.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                SheetIconBtn("×") {
                    haptic(context)
                    onClose()
                }
                Spacer(Modifier.width(1.dp))
                // Enabled only when the selected color is free. The click handler repeats the
                // check, so a change to usedColors between composition and tap cannot confirm a
                // taken color.
                SheetIconBtn("✓", highlighted = true, enabled = !allTaken && !colorTaken) {
                    if (allTaken || colorHex in used) return@SheetIconBtn
                    haptic(context)
                    runCatching {
                        // The label is trimmed, and a blank label becomes the default. The alarm
                        // is forced off with no timer: 0:00 with the toggle on yields alarm=false.
                        // runCatching swallows exceptions from onConfirm, leaving the sheet as it
                        // was.
                        onConfirm(
                            MeetingDraft(
                                label = label.trim().ifBlank { "Meeting point" },
                                durationMinutes = total,
                                alarm = total > 0 && alarm,
                                color = colorHex
                            )
                        )
                    }
                }
            }

            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f, fill = true)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 22.dp),
                verticalArrangement = Arrangement.spacedBy(18.dp)
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The picker ranges 0–12 and 0–59 match the clamps used when seeding from a
                    // draft, so a seeded value is always one of the items.
                    WheelColumn(
                        items = (0..12).toList(),
                        selected = hours,
                        onSelected = {
                            haptic(context)
                            hours = it
                        }
                    )
                    Text(":", color = QualadorColors.text, fontSize = 32.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 10.dp))
                    WheelColumn(
                        items = (0..59).toList(),
                        selected = minutes,
                        onSelected = {
                            haptic(context)
                            minutes = it
                        }
                    )
                }

                FieldKicker("Label")
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(52.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .border(1.dp, QualadorColors.line, RoundedCornerShape(14.dp))
                        .background(QualadorColors.Card)
                        .padding(horizontal = 16.dp),
                    contentAlignment = Alignment.CenterStart
                ) {
                    BasicTextField(
                        value = label,
                        onValueChange = { label = it.take(40) },
                        modifier = Modifier.fillMaxWidth(),
                        textStyle = QualadorType.muted.copy(color = QualadorColors.white, fontSize = 16.sp),
                        singleLine = true,
                        cursorBrush = SolidColor(QualadorColors.accent)
                    )
                }

                FieldKicker("Color")
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    // A swatch counts as taken only if it is in use and is not the current
                    // selection. This keeps the chosen color bright and selectable even when it
                    // also appears in used. Taken swatches are dimmed to 28% alpha and ignore
                    // taps.
                    MEETING_COLORS.forEach { hex ->
                        val isTaken = hex in used && hex != colorHex
                        val selected = hex == colorHex
                        Box(
                            modifier = Modifier
                                .size(28.dp)
                                .clip(CircleShape)
                                .background(parseHex(hex).copy(alpha = if (isTaken) 0.28f else 1f))
                                .border(if (selected) 2.dp else 0.dp, Color.White, CircleShape)
                                .clickable(enabled = !isTaken) {
                                    haptic(context)
                                    colorHex = hex
                                }
                        )
                    }
                }
                // This hint depends only on whether the whole palette is exhausted, not on the
                // current selection.
                Text(
                    text = if (allTaken) {
                        "All colors in use — clear one first."
                    } else {
                        "Each meeting gets a unique color."
                    },
                    color = Color(0xFF7A7A82),
                    style = QualadorType.friendSub
                )

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column {
                        FieldKicker("Alarm")
                        Text("Push when timer ends", color = Color(0xFF7A7A82), style = QualadorType.friendSub)
                    }
                    // The toggle is disabled and drawn as off whenever total is 0, but the alarm
                    // value itself is kept. Setting a duration again shows the earlier choice.
                    Box(
                        modifier = Modifier
                            .width(52.dp)
                            .height(32.dp)
                            .clip(RoundedCornerShape(999.dp))
                            .background(if (alarm && total > 0) QualadorColors.accent else Color(0xFF2A2A30))
                            .clickable(enabled = total > 0) {
                                // Flipping alarm here is possible only while a timer is set,
                                // because the clickable is disabled at total 0.
                                haptic(context)
                                alarm = !alarm
                            }
                            .padding(3.dp),
                        contentAlignment = if (alarm && total > 0) Alignment.CenterEnd else Alignment.CenterStart
                    ) {
                        Box(
                            modifier = Modifier
                                .size(26.dp)
                                .clip(CircleShape)
                                .background(Color.White)
                        )
                    }
                }

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column {
                        FieldKicker("Duration")
                        Text("From placement", color = Color(0xFF7A7A82), style = QualadorType.friendSub)
                    }
                    // The duration text is drawn in the accent color only when a timer is set.
                    Text(
                        text = formatDurationLabel(total),
                        color = if (total > 0) QualadorColors.accent else QualadorColors.text,
                        style = QualadorType.label.copy(fontSize = 15.sp)
                    )
                }

                // The placed section appears only when points exist. Each row removes its own
                // point by id, and the list itself refreshes only when the caller passes new
                // meetings.
                if (meetings.isNotEmpty()) {
                    FieldKicker("Placed (${meetings.size})")
                    meetings.forEach { mm ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 6.dp),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                                Box(
                                    modifier = Modifier
                                        .size(10.dp)
                                        .clip(CircleShape)
                                        .background(parseHex(mm.color))
                                )
                                Spacer(Modifier.width(10.dp))
                                Text(mm.label, color = QualadorColors.text, fontSize = 14.sp)
                            }
                            Text(
                                "×",
                                color = Color(0xFFFF8A8A),
                                fontSize = 22.sp,
                                modifier = Modifier.clickable {
                                    haptic(context)
                                    // A failure inside onClearOne is swallowed, and the row stays
                                    // until the caller's list changes.
                                    runCatching { onClearOne(mm.id) }
                                }
                            )
                        }
                    }
                }

                // Branch order matters: a full palette overrides the timer messages, and the alarm
                // message needs both a timer and the toggle on.
                Text(
                    text = when {
                        allTaken -> "Maximum meeting points reached."
                        total > 0 && alarm -> "Push + vibration when the timer ends."
                        total > 0 -> "Timer runs without push alarm."
                        else -> "No timer — just place the meeting point."
                    },
                    color = Color(0xFF7A7A82),
                    style = QualadorType.friendSub,
                    modifier = Modifier.padding(bottom = 8.dp)
                )
            }

            // Sits outside the scrolling column, so it stays pinned below the form.
            Text(
                text = if (meetings.isNotEmpty()) "CLEAR ALL" else "RESET",
                color = QualadorColors.muted,
                textAlign = TextAlign.Center,
                style = QualadorType.btn,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 16.dp)
                    .clickable {
                        haptic(context)
                        // With points placed it clears them all and leaves the sheet open. With
                        // none placed, "RESET" only closes, and the form defaults return on the
                        // next open because closing drops the state.
                        if (meetings.isNotEmpty()) runCatching { onClearAll() } else onClose()
                    }
            )
        }
    }
}

/**
 * Locale.ROOT keeps the uppercasing the same on every device, so locale-specific case rules never
 * change a heading.
 */
@Composable
private fun FieldKicker(text: String) {
    Text(
        text = text.uppercase(Locale.ROOT),
        color = Color(0xFF8A8A92),
        style = QualadorType.label.copy(fontSize = 11.sp, letterSpacing = 1.6.sp)
    )
}

/**
 * When disabled, the button ignores taps and greys its glyph, but it keeps its highlighted
 * background tint.
 */
@Composable
private fun SheetIconBtn(
    text: String,
    highlighted: Boolean = false,
    enabled: Boolean = true,
    onClick: () -> Unit
) {
    Box(
        modifier = Modifier
            .size(44.dp)
            .clip(CircleShape)
            .background(if (highlighted) QualadorColors.accent.copy(alpha = 0.22f) else Color(0x14FFFFFF))
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text,
            color = when {
                !enabled -> Color(0xFF55555C)
                highlighted -> QualadorColors.accent
                else -> QualadorColors.text
            },
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * A two-arrow stepper rather than a scrolling wheel. ▲ moves one item forward and ▼ one item back,
 * both clamped at the ends: 12 on the hour column stays 12, and 0 stays 0.
 */
@Composable
private fun WheelColumn(
    items: List<Int>,
    selected: Int,
    onSelected: (Int) -> Unit
) {
    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(
            "▲",
            color = Color(0xFF66666E),
            fontSize = 12.sp,
            modifier = Modifier.clickable {
                // If selected is not in items, the index is treated as 0, so ▲ then jumps to
                // items[1].
                val idx = items.indexOf(selected).takeIf { it >= 0 } ?: 0
                onSelected(items[(idx + 1).coerceAtMost(items.lastIndex)])
            }
        )
        // Shows the value padded to two digits, so 5 displays as "05".
        Text(
            text = selected.toString().padStart(2, '0'),
            color = QualadorColors.text,
            fontSize = 40.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            modifier = Modifier
                .width(72.dp)
                .background(Color(0x14FFFFFF), RoundedCornerShape(12.dp))
                .padding(vertical = 8.dp)
        )
        Text(
            "▼",
            color = Color(0xFF66666E),
            fontSize = 12.sp,
            modifier = Modifier.clickable {
                val idx = items.indexOf(selected).takeIf { it >= 0 } ?: 0
                // Stepping down from the first item keeps it selected instead of wrapping around.
                onSelected(items[(idx - 1).coerceAtLeast(0)])
            }
        )
    }
}

/**
 * Haptic feedback is best effort; any exception from the helper is swallowed so that a tap handler
 * never fails because of it.
 */
private fun haptic(context: Context) {
    runCatching { LobbyNotificationHelper.softHaptic(context) }
}

/**
 * Any string that parseColor rejects, such as a malformed or empty hex, gets a fixed fallback
 * color instead of throwing during drawing.
 */
private fun parseHex(hex: String): Color = try {
    Color(android.graphics.Color.parseColor(hex))
} catch (e: Exception) {
    Color(0xFFFFD60A)
}
