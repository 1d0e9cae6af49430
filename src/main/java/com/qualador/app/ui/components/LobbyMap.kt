/*
 * LobbyMap shows an osmdroid MapView inside Compose, with the user's own position, other
 * participants and meeting points drawn by a ParticipantOverlay, and floating controls on top.
 * Three LaunchedEffects move the camera through centerOn, which turns a radius in meters into a
 * BoundingBox with boundsForRadius. The AndroidView factory builds the map once. Its update block
 * runs again on recomposition and re-syncs the participant overlay and the tap-to-place overlay.
 * The composables share the map through mapRef, and a MapListener sets userMovedMap so the
 * one-time auto-center yields to the user's own drags and zooms; a lifecycle observer forwards
 * resume and pause to the map.
 */
package com.qualador.app.ui.components

import android.content.Context
import android.graphics.Color as AndroidColor
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.qualador.app.data.model.DEFAULT_MEETING_COLOR
import com.qualador.app.data.model.MeetingPoint
import com.qualador.app.data.model.Participant
import com.qualador.app.data.model.UserPosition
import com.qualador.app.data.model.primaryMeetingTimer
import com.qualador.app.map.qualadorMapColorFilter
import com.qualador.app.map.qualadorTileSource
import com.qualador.app.ui.theme.QualadorColors
import com.qualador.app.ui.theme.QualadorType
import java.time.Instant
import kotlin.math.cos
import kotlin.math.hypot
import kotlinx.coroutines.delay
import org.osmdroid.events.MapEventsReceiver
import org.osmdroid.events.MapListener
import org.osmdroid.events.ScrollEvent
import org.osmdroid.events.ZoomEvent
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.CustomZoomButtonsController
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.MapEventsOverlay

/**
 * recenterToken and focusToken work as triggers: 0 means no request, and each change of value
 * re-runs the matching effect. When onExpandToggle is null the top-right button calls onLocate
 * instead, and meetingPoints takes priority over meetingLat/meetingLng.
 */
@Composable
fun LobbyMap(
    participants: List<Participant>,
    myPosition: UserPosition?,
    userName: String,
    recenterToken: Int,
    focusToken: Int = 0,
    focusLat: Double? = null,
    focusLng: Double? = null,
    alertUserId: String? = null,
    /** live meeting points to render (preferred). */
    meetingPoints: List<MeetingPoint> = emptyList(),
    /** legacy single meeting point, rendered as a fallback when meetingPoints is empty. */
    meetingLat: Double? = null,
    meetingLng: Double? = null,
    isPlacing: Boolean = false,
    isMeetingSelected: Boolean = false,
    isExpanded: Boolean = false,
    onMapTap: ((Double, Double) -> Unit)? = null,
    onClearMeeting: (() -> Unit)? = null,
    onExpandToggle: (() -> Unit)? = null,
    onLocate: () -> Unit,
    onMapReady: (MapView) -> Unit = {},
    hideControls: Boolean = false,
    modifier: Modifier = Modifier,
) {
    val lifecycleOwner = LocalLifecycleOwner.current
    // Null until the AndroidView factory runs; centerOn returns without moving the camera while it
    // is null.
    val mapRef = remember { mutableStateOf<MapView?>(null) }
    // Set after the first auto-center or any explicit recenter, so position updates stop moving
    // the camera from then on.
    val hasCentered = remember { mutableStateOf(false) }
    // Set true by the map listener on any scroll or zoom event, and cleared by an explicit
    // recenter or focus request.
    val userMovedMap = remember { mutableStateOf(false) }

    val displayName = userName.ifBlank { "YOU" }
    // Recomputed only when participants, myPosition or displayName change. The user's own entry
    // (id "you") goes first, followed by every other participant that has both coordinates.
    // Entries already flagged isYou are dropped so the user is not drawn twice.
    val participantMarkers = remember(participants, myPosition, displayName) {
        val items = mutableListOf<Participant>()
        if (myPosition != null) {
            items += Participant(
                id = "you",
                name = displayName,
                lat = myPosition.lat,
                lng = myPosition.lng,
                accuracy = myPosition.accuracy,
                timestamp = myPosition.timestamp,
                status = "online",
                isYou = true,
                0,
                "",
            )
        }
        items += participants.filter {
            it.lat != null && it.lng != null && !it.isYou
        }
        items
    }

    // center on the user's own location — but only once, and only if they haven't
    // already moved the map themselves.
    LaunchedEffect(myPosition?.lat, myPosition?.lng) {
        // With no position yet the effect ends here, and it runs again when the lat/lng keys
        // change.
        val pos = myPosition ?: return@LaunchedEffect
        if (!hasCentered.value && !userMovedMap.value) {
            // A 250 m radius frames a box about 500 m across, applied without animation for the
            // first fix.
            centerOn(mapRef, pos.lat, pos.lng, animate = false, radiusM = 250.0)
            hasCentered.value = true
        }
    }

    // explicit recenter back to the user's own location.
    LaunchedEffect(recenterToken) {
        // 0 is the initial token, so the first composition does not count as a recenter request.
        if (recenterToken == 0) return@LaunchedEffect
        val pos = myPosition ?: return@LaunchedEffect
        userMovedMap.value = false
        centerOn(mapRef, pos.lat, pos.lng, animate = true, radiusM = 250.0)
        hasCentered.value = true
    }

    // programmatic focus — pan + zoom in close on the focus point.
    LaunchedEffect(focusToken, focusLat, focusLng) {
        // This focus request leaves hasCentered untouched and uses a 45 m radius, which frames a
        // box about 90 m across, much tighter than the 250 m recenter.
        if (focusToken == 0) return@LaunchedEffect
        if (focusLat != null && focusLng != null) {
            userMovedMap.value = false
            centerOn(mapRef, focusLat, focusLng, animate = true, radiusM = 45.0)
        }
    }

    // The padding comes before clip and border, so the rounded 26 dp frame is inset 16 dp from
    // each side.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .fillMaxSize()
            .padding(horizontal = 16.dp)
            .clip(RoundedCornerShape(26.dp))
            .border(1.dp, QualadorColors.line, RoundedCornerShape(26.dp))
            .background(Color(0xFF1C1C1C)),
    ) {
        // The factory runs once per view instance, while update runs on later recompositions with
        // the same MapView.
        AndroidView(
            factory = { ctx ->
                createBaseMapView(ctx).apply {
                    setMultiTouchControls(true)

                    // break out of auto-centering the moment the user drags or zooms
                    addMapListener(object : MapListener {
                        override fun onScroll(event: ScrollEvent?): Boolean {
                            userMovedMap.value = true
                            return false
                        }
                        override fun onZoom(event: ZoomEvent?): Boolean {
                            userMovedMap.value = true
                            return false
                        }
                    })
                    // Stored before onMapReady so the camera effects can reach the view as soon as
                    // it exists.
                    mapRef.value = this
                    // Posting delays onResume and invalidate until the view's message queue runs
                    // them. Any exception there is swallowed, so map setup cannot crash the
                    // composable.
                    post {
                        try {
                            onResume()
                            invalidate()
                        } catch (_: Exception) {
                        }
                    }
                    onMapReady(this)
                }
            },
            modifier = Modifier.fillMaxSize(),
            update = { mapView ->
                mapRef.value = mapView
                onMapReady(mapView)

                // the participant overlay is added once, and updated in place.
                val overlay = mapView.overlays
                    .filterIsInstance<ParticipantOverlay>()
                    .firstOrNull()
                    ?: ParticipantOverlay().also { mapView.overlays.add(it) }
                val overlayRedrew = overlay.update(
                    participants = participantMarkers,
                    alertUserId = alertUserId,
                    // prefer the live meeting points; fall back to the legacy single
                    // meeting point.
                    meetings = when {
                        // The legacy coordinates are wrapped into a one-element list with id
                        // "legacy" and DEFAULT_MEETING_COLOR, so the overlay always receives a
                        // list.
                        meetingPoints.isNotEmpty() -> meetingPoints
                        meetingLat != null && meetingLng != null ->
                            listOf(
                                MeetingPoint(
                                    "legacy", meetingLat, meetingLng,
                                    "Meeting point", null, "Someone", false, 0, null, DEFAULT_MEETING_COLOR,
                                )
                            )
                        else -> emptyList()
                    },
                )

                val existingEvents = mapView.overlays.filterIsInstance<MapEventsOverlay>().firstOrNull()
                if (isPlacing && onMapTap != null) {
                    // Added only when no MapEventsOverlay is present, at index 0, the bottom of
                    // the overlay list. The receiver keeps the onMapTap it captured when it was
                    // created; a new lambda takes effect only after the overlay is removed and
                    // added again.
                    if (existingEvents == null) {
                        mapView.overlays.add(
                            0,
                            MapEventsOverlay(object : MapEventsReceiver {
                                override fun singleTapConfirmedHelper(p: GeoPoint?): Boolean {
                                    // A tap with no geo point is not consumed.
                                    if (p == null) return false
                                    onMapTap(p.latitude, p.longitude)
                                    return true
                                }

                                // Long presses are left unhandled.
                                override fun longPressHelper(p: GeoPoint?): Boolean = false
                            }),
                        )
                    }
                } else if (existingEvents != null) {
                    // Leaving placement mode, or losing the callback, removes the overlay so taps
                    // no longer place a point.
                    mapView.overlays.remove(existingEvents)
                }
                if (overlayRedrew || isPlacing) mapView.postInvalidate()
            },
        )

        // hideControls removes every floating control, the placement banner and the timer chip,
        // but keeps the map.
        if (!hideControls) {
            // top-left: clear the meeting point
            if (onClearMeeting != null) {
                // The clear button exists only when a clear callback is supplied.
                Box(
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .padding(14.dp)
                        .size(48.dp)
                        .clip(RoundedCornerShape(999.dp))
                        .border(1.dp, QualadorColors.lineStrong, RoundedCornerShape(999.dp))
                        .background(Color(0x9E0C0E14))
                        .clickable { onClearMeeting() },
                    contentAlignment = Alignment.Center,
                ) {
                    // The dot grows from 12 to 14 dp while placing. Placing and selected both use
                    // full yellow; otherwise the yellow is drawn at 85% alpha.
                    Box(
                        modifier = Modifier
                            .size(if (isPlacing) 14.dp else 12.dp)
                            .clip(CircleShape)
                            .background(
                                when {
                                    isPlacing -> Color(0xFFFFD60A)
                                    isMeetingSelected -> Color(0xFFFFD60A)
                                    else -> Color(0xFFFFD60A).copy(alpha = 0.85f)
                                },
                            ),
                    )
                }
            }

            // top-right: map expand/restore when supported, otherwise fallback locate.
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(14.dp)
                    .size(48.dp)
                    .clip(RoundedCornerShape(999.dp))
                    .border(
                        1.dp,
                        if (isExpanded) QualadorColors.accent.copy(alpha = 0.45f) else QualadorColors.lineStrong,
                        RoundedCornerShape(999.dp),
                    )
                    .background(Color(0x9E0C0E14))
                    .clickable(onClick = onExpandToggle ?: onLocate),
                contentAlignment = Alignment.Center,
            ) {
                // An expand callback gets the drawn arrow icon; otherwise the button shows a
                // locate glyph and its click falls back to onLocate.
                if (onExpandToggle != null) {
                    MapExpandIcon(
                        expanded = isExpanded,
                        color = if (isExpanded) Color(0xFF7CBCFF) else QualadorColors.white,
                        modifier = Modifier.size(18.dp),
                    )
                } else {
                    Text("⌖", color = QualadorColors.white, fontSize = 18.sp)
                }
            }

            // placement hint banner
            if (isPlacing) {
                // Shown only in placement mode, sitting 56 dp above the bottom so it stays clear
                // of the timer chip row.
                Text(
                    "TAP THE MAP TO PLACE",
                    color = Color.White,
                    style = QualadorType.label.copy(fontSize = 11.sp, letterSpacing = 1.4.sp),
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(bottom = 56.dp)
                        .clip(RoundedCornerShape(999.dp))
                        .background(Color.Black.copy(alpha = 0.72f))
                        .padding(horizontal = 16.dp, vertical = 10.dp),
                )
            }

            // bottom-right: meeting timer chip
            MeetingTimerChip(
                meetingPoints = meetingPoints,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(14.dp),
            )
        }
    }

    // Keyed on the lifecycle owner, so a new owner swaps the observer. ON_RESUME and ON_PAUSE are
    // forwarded to the current map, and on dispose the observer is removed and the map paused.
    // Every call is wrapped so map exceptions are swallowed.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> try { mapRef.value?.onResume() } catch (_: Exception) {}
                Lifecycle.Event.ON_PAUSE -> try { mapRef.value?.onPause() } catch (_: Exception) {}
                else -> {}
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        try { mapRef.value?.onResume() } catch (_: Exception) {}
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            try { mapRef.value?.onPause() } catch (_: Exception) {}
        }
    }
}

/**
 * centre the map on a single point with a fixed meter-radius span.
 */
private fun centerOn(
    mapRef: MutableState<MapView?>,
    lat: Double,
    lng: Double,
    animate: Boolean,
    radiusM: Double,
) {
    // Before the view exists the request is dropped rather than queued.
    val map = mapRef.value ?: return
    val bounds = boundsForRadius(lat, lng, radiusM)
    // a comfortable margin so the span is never zoomed to the very edge
    val paddingPx = (map.resources.displayMetrics.density * 24f).toInt()
    // Posted so the zoom runs on the view's message queue, after pending layout, since fitting a
    // box depends on the view's size.
    map.post {
        map.zoomToBoundingBox(bounds, animate, paddingPx)
        map.invalidate()
    }
}

// a dark, non-repeating map view with the app's tile source and styling
private fun createBaseMapView(ctx: Context): MapView =
    MapView(ctx).apply {
        // Matches the 0xFF1C1C1C background of the surrounding Compose box, so no light flash
        // shows while tiles load.
        setBackgroundColor(AndroidColor.parseColor("#1c1c1c"))
        // With repetition off in both directions, the world is shown once instead of tiled.
        setHorizontalMapRepetitionEnabled(false)
        setVerticalMapRepetitionEnabled(false)
        setTilesScaledToDpi(true)
        setUseDataConnection(true)
        setTileSource(qualadorTileSource)
        overlayManager.tilesOverlay.setColorFilter(qualadorMapColorFilter())
        // The built-in zoom buttons stay hidden; zoom comes from multi-touch gestures and the
        // camera effects.
        zoomController.setVisibility(CustomZoomButtonsController.Visibility.NEVER)
        // Zoom is limited to levels 5 through 19.
        minZoomLevel = 5.0
        maxZoomLevel = 19.0
    }

private fun boundsForRadius(lat: Double, lng: Double, radiusM: Double): BoundingBox {
    // One degree of latitude is taken as 111,320 m, so 250 m gives about 0.002246°. Longitude
    // degrees shrink by cos(lat): at 60° cos is 0.5, so the same 250 m gives about 0.004491°.
    // BoundingBox takes north, east, south, west.
    val latDelta = radiusM / 111_320.0
    val lngDelta = radiusM / (cos(Math.toRadians(lat)) * 111_320.0)
    return BoundingBox(lat + latDelta, lng + lngDelta, lat - latDelta, lng - lngDelta)
}

/**
 * Draws a diagonal arrow. When not expanded it runs from bottom-left to top-right; when expanded
 * it points back toward bottom-left. For a 100 px square: pad 18, length 28, start (18,82), end
 * (82,18). The unit vector is (0.707,-0.707), the inset point (62.2,37.8) and the perpendicular
 * offset (10.9,10.9), giving head points (73.1,48.7) and (51.3,26.9).
 */
@Composable
private fun MapExpandIcon(expanded: Boolean, color: Color, modifier: Modifier = Modifier) {
    Canvas(modifier = modifier) {
        val stroke = 2.2.dp.toPx()
        val pad = size.minDimension * 0.18f
        val length = size.minDimension * 0.28f
        val start = if (!expanded) Offset(pad, size.height - pad) else Offset(size.width - pad, pad)
        val end = if (!expanded) Offset(size.width - pad, pad) else Offset(pad, size.height - pad)
        drawLine(color, start, end, strokeWidth = stroke, cap = StrokeCap.Round)
        val dx = end.x - start.x
        val dy = end.y - start.y
        // Clamped to at least 1 so the unit vector never divides by zero when start and end
        // coincide.
        val mag = hypot(dx.toDouble(), dy.toDouble()).toFloat().coerceAtLeast(1f)
        val ux = dx / mag
        val uy = dy / mag
        val inset = Offset(end.x - ux * length, end.y - uy * length)
        val px = -uy * length * 0.55f
        val py = ux * length * 0.55f
        drawLine(color, end, Offset(inset.x + px, inset.y + py), strokeWidth = stroke, cap = StrokeCap.Round)
        drawLine(color, end, Offset(inset.x - px, inset.y - py), strokeWidth = stroke, cap = StrokeCap.Round)
    }
}

/**
 * Counts down to the soonest timed meeting point; shows nothing when no meeting has a timer.
 */
@Composable
private fun MeetingTimerChip(meetingPoints: List<MeetingPoint>, modifier: Modifier = Modifier) {
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Ticks once a second while the chip is on screen.
    LaunchedEffect(meetingPoints) {
        // Runs until the effect is cancelled, when the chip leaves composition or meetingPoints
        // changes, which restarts the loop.
        while (true) {
            now = System.currentTimeMillis()
            delay(1_000)
        }
    }
    // Re-evaluated on every tick because now is a key; a null result means the chip renders
    // nothing.
    val meeting = remember(meetingPoints, now) { primaryMeetingTimer(meetingPoints) } ?: return
    // at is parsed as an ISO-8601 instant; a null or unparsable value hides the chip.
    val atMs = meeting.at?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() } ?: return
    // Past times clamp to 0 and show "00:00". Integer division truncates, so 1,999 ms remaining
    // shows as 1 second.
    val totalSec = ((atMs - now) / 1000).coerceAtLeast(0)
    val h = totalSec / 3600
    val m = (totalSec % 3600) / 60
    val sec = totalSec % 60
    // 3725 seconds give "1:02:05", 125 seconds give "02:05".
    val countdown = if (h > 0) "$h:${m.toString().padStart(2, '0')}:${sec.toString().padStart(2, '0')}"
    else "${m.toString().padStart(2, '0')}:${sec.toString().padStart(2, '0')}"
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(999.dp))
            .border(1.dp, QualadorColors.lineStrong, RoundedCornerShape(999.dp))
            .background(Color(0x9E0C0E14))
            .padding(horizontal = 14.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The dot uses the meeting's color string; if parseColor throws, it falls back to the same
        // yellow as the clear button.
        Box(
            modifier = Modifier
                .size(10.dp)
                .clip(CircleShape)
                .background(runCatching { Color(AndroidColor.parseColor(meeting.color)) }.getOrDefault(Color(0xFFFFD60A))),
        )
        Text(
            countdown,
            color = QualadorColors.white,
            style = QualadorType.label.copy(fontSize = 12.sp, letterSpacing = 1.sp),
        )
    }
}
