/*
 * Shows the people in a session as a scrolling list: a header with the head count, then either a
 * waiting message or one row per participant. FriendList works out each row's texts, highlight and
 * SOS state from the participant and from the ids and flags it is given. FriendRow only draws what
 * it receives and wires the optional tap, double-tap and SOS callbacks. Nothing is kept between
 * compositions; every value comes from the parameters on each recomposition.
 */
package com.qualador.app.ui.components

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.qualador.app.data.model.Participant
import com.qualador.app.ui.theme.QualadorColors
import com.qualador.app.ui.theme.QualadorType

@Composable
fun FriendList(
    participants: List<Participant>,
    selectedId: String? = null,
    alertUserId: String? = null,
    onParticipantClick: ((Participant) -> Unit)? = null,
    onParticipantControl: (() -> Unit)? = null,
    onControlTap: (() -> Unit)? = null,
    sosActive: Boolean = false,
    modifier: Modifier = Modifier,
) {
    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .navigationBarsPadding(),
    ) {
        // The header is its own keyed item, so it stays first and still shows 0 when the list is
        // empty.
        item(key = "people-header") {
            PeopleHeader(participants)
        }
        // An empty list renders only the header and the waiting message; no rows and no dividers
        // are built.
        if (participants.isEmpty()) {
            item(key = "waiting") { WaitingForFriendsState() }
        } else {
            // Rows are keyed by participant id, so row state follows the participant when the list
            // reorders. Ids must be unique, because LazyColumn rejects duplicate keys.
            itemsIndexed(participants, key = { _, participant -> participant.id }) { index, participant ->
                // The alert holder gets the SOS look; the selected participant is highlighted.
                val isSos = participant.id == alertUserId
                // A null selectedId or alertUserId matches no row. If both name the same
                // participant, the SOS styling wins in FriendRow.
                val isHighlighted = participant.id == selectedId
                // For the alert holder, "Needs help" replaces the last-seen text.
                val rowSubtitle = when {
                    isSos -> "Needs help"
                    else -> participant.lastSeenLabel
                }
                // For example, distanceMeters = 120 gives "120 m". A null distance gives an empty
                // label, which FriendRow then leaves out.
                val rowLabel = when {
                    isSos -> "SOS"
                    participant.distanceMeters != null -> "${participant.distanceMeters} m"
                    else -> ""
                }

                // The white dot marks an online participant. showDivider skips index 0, so no line
                // sits above the first row. Your own row carries the SOS button while no emergency runs;
                // the others show their distance.
                FriendRow(
                    title = participant.name,
                    subtitle = rowSubtitle,
                    label = rowLabel,
                    isOnline = participant.status == "online",
                    isHighlighted = isHighlighted,
                    isSos = isSos,
                    showSos = !sosActive && participant.isYou,
                    showDivider = index != 0,
                    onClick = onParticipantClick?.let { { it(participant) } },
                    onDoubleClick = onParticipantControl,
                    onSosClick = onControlTap,
                )
            }
        }
    }
}

@Composable
private fun PeopleHeader(participants: List<Participant>) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 28.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The count is the full size of the list, the current user included if present.
        Text(text = "PEOPLE", color = Color(0xFF9E9EA6), style = QualadorType.label)
        Text(text = "${participants.size}", color = QualadorColors.homeSub, style = QualadorType.label)
    }
}

@Composable
private fun WaitingForFriendsState() {
    Text(
        text = "WAITING FOR FRIENDS TO JOIN…",
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 28.dp, vertical = 24.dp),
        color = QualadorColors.muted,
        style = QualadorType.friendSub,
    )
}

/**
 * The opt-in is needed for combinedClickable, which is marked experimental in the foundation
 * library.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun FriendRow(
    title: String,
    subtitle: String,
    label: String,
    isOnline: Boolean,
    isHighlighted: Boolean,
    isSos: Boolean,
    showSos: Boolean,
    showDivider: Boolean = true,
    onClick: (() -> Unit)?,
    onDoubleClick: (() -> Unit)?,
    onSosClick: (() -> Unit)?,
) {
    // Precedence is SOS first, then highlighted, then transparent, so a selected SOS row still
    // gets the SOS tint.
    val background = when {
        isSos -> Color(0xFFFF3B30).copy(alpha = 0.08f)
        isHighlighted -> Color.White.copy(alpha = 0.06f)
        else -> Color.Transparent
    }
    Column(modifier = Modifier.fillMaxWidth()) {
        // The divider is drawn at the top of the row's own column, so it separates each row from
        // the one above it.
        if (showDivider) {
            HorizontalDivider(
                thickness = 1.dp,
                color = Color.White.copy(alpha = 0.09f),
            )
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(72.dp)
                .background(background)
                .then(
                    if (onClick != null || onDoubleClick != null) {
                        // The click handling is attached only when at least one handler exists;
                        // otherwise the row does not react to taps. Each wrapper is remembered per
                        // handler and calls it null-safely, so either handler may be missing.
                        // Because a double-click lambda is always passed, a single tap is reported
                        // only after the double-tap window has passed.
                        Modifier.combinedClickable(
                            onDoubleClick = remember(onDoubleClick) { { onDoubleClick?.invoke() } },
                            onClick = remember(onClick) { { onClick?.invoke() } },
                        )
                    } else {
                        // Padding comes after background and click handling, so the tint and the
                        // tap area both cover the padded edges.
                        Modifier
                    },
                )
                .padding(horizontal = 28.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // The dot colour follows the same order as the row: SOS first, then online, then
            // offline.
            Box(
                modifier = Modifier
                    .size(12.dp)
                    .clip(CircleShape)
                    .background(
                        if (isSos) {
                            Color(0xFFFF3B30)
                        } else if (isOnline) {
                            QualadorColors.white
                        } else {
                            Color(0xFF777777)
                        },
                    ),
            )
            // The text column takes all the width that is left, which pushes the SOS button or the
            // label to the right edge.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = title,
                    color = QualadorColors.text,
                    style = QualadorType.friendName,
                )
                // A blank subtitle is left out, so the name then stands alone in the row.
                if (subtitle.isNotBlank()) {
                    Text(
                        text = subtitle,
                        color = QualadorColors.friendSub,
                        style = QualadorType.friendSub,
                    )
                }
            }
            // The SOS button appears only when the caller both allows it and provides a handler.
            // It takes the place of the label, and taps on it go to onSosClick through its own
            // clickable.
            if (showSos && onSosClick != null) {
                Text(
                    text = "SOS",
                    modifier = Modifier
                        .border(1.dp, Color(0xA6FF3B30), RoundedCornerShape(10.dp))
                        .background(Color(0xFFFF3B30), RoundedCornerShape(10.dp))
                        .clickable(onClick = onSosClick)
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    color = Color.White,
                    style = QualadorType.label.copy(fontSize = 11.sp, letterSpacing = 1.sp),
                )
            } else if (label.isNotBlank()) {
                // The label is shown only when there is no SOS button and the text is not blank.
                Text(
                    text = label,
                    color = QualadorColors.homeSub,
                    style = QualadorType.friendSub.copy(fontSize = 13.sp),
                )
            }
        }
    }
}
