/*
 * Draws participant dots, alert pulse rings, meeting-point markers and pill-shaped labels onto an
 * osmdroid map canvas. Callers push data in through update, which stores the inputs, rebuilds a
 * list of DrawPoint values from participants that have both coordinates, and returns whether
 * anything drawable changed. draw reads only that snapshot and the meetings list, turns each geo
 * position into screen pixels, and hands each label to drawLabel. While any alert point or meeting
 * exists, draw asks for another frame about 16 ms later, so the pulses animate from the uptime
 * clock alone.
 */
package com.qualador.app.ui.components

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.SystemClock
import com.qualador.app.data.model.MeetingPoint
import com.qualador.app.data.model.Participant
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Overlay

/**
 * 지도 위에 참여자 위치를 오버레이로 그린다 — 점·SOS 링·라벨을 canvas에 직접.
 *
 * 라벨: 가운데 정렬 + 대조 보더.
 * participants 는 [update] 로 주입.
 */
internal class ParticipantOverlay : Overlay() {

    private var participants: List<Participant> = emptyList()
    /**
     * Rebuilt on each update, and draw iterates this list rather than participants, so entries
     * missing lat or lng never reach the canvas.
     */
    private var drawSnapshot: List<DrawPoint> = emptyList()
    private var alertUserId: String? = null
    private var meetings: List<MeetingPoint> = emptyList()

    private val dotFill = Paint().apply {
        color = Color.WHITE
        style = Paint.Style.FILL
        isAntiAlias = true
    }
    /**
     * Width is reset from display density at the start of every draw, and the color is overwritten
     * for each point.
     */
    private val dotStroke = Paint().apply {
        color = Color.parseColor("#111111")
        style = Paint.Style.STROKE
        isAntiAlias = true
    }
    // 라벨 테두리 — 반투명 흰색
    private val labelBorder = Paint().apply {
        color = Color.argb(36, 255, 255, 255)
        style = Paint.Style.STROKE
        isAntiAlias = true
    }

    /**
     * 렌더 대상 participants 를 교체. 그릴 점 목록이나 만남 장소가 바뀌었으면 true.
     */
    fun update(
        participants: List<Participant>,
        alertUserId: String?,
        meetings: List<MeetingPoint>,
    ): Boolean {
        // Captured before the field is overwritten so the change check below can compare the old
        // meeting list with the new one.
        val previousMeetings = this.meetings
        this.participants = participants
        this.alertUserId = alertUserId
        this.meetings = meetings
        // A participant with a null lat or lng is dropped; the one whose id equals alertUserId
        // gets sub "ALERT" and isAlert true, and every other point gets an empty sub.
        val newSnapshot = participants.mapNotNull { p ->
            val lat = p.lat
            val lng = p.lng
            if (lat == null || lng == null) return@mapNotNull null
            DrawPoint(p.id, lat, lng, p.name, if (alertUserId == p.id) "ALERT" else "", p.isYou, alertUserId == p.id)
        }
        // DrawPoint is a data class, so list equality compares all seven fields; a rename or a
        // shift in alert status also reports a change.
        val changed = drawSnapshot != newSnapshot || previousMeetings != meetings
        drawSnapshot = newSnapshot
        return changed
    }

    /**
     * Haversine distance with Earth radius 6,371,000 m, true at 1 m or more; a latitude shift of
     * 0.00001 degrees is about 1.11 m, so it returns true.
     */
    private fun movedEnough(aLat: Double, aLng: Double, bLat: Double, bLng: Double): Boolean {
        // 두 좌표 사이 거리(하버사인)가 1 m 이상인지
        val r = 6_371_000.0
        val dLat = Math.toRadians(bLat - aLat)
        val dLon = Math.toRadians(bLng - aLng)
        val x = sin(dLat / 2) * sin(dLat / 2) +
            cos(Math.toRadians(aLat)) * cos(Math.toRadians(bLat)) *
            (sin(dLon / 2) * sin(dLon / 2))
        // c is the central angle in radians, and r * c gives metres.
        val c = 2 * atan2(sqrt(x), sqrt(1 - x))
        return r * c >= 1.0
    }

    override fun draw(canvas: Canvas?, mapView: MapView?, shadow: Boolean) {
        // Skipping the shadow pass makes each marker draw only once per frame.
        if (shadow) return
        if (canvas == null || mapView == null) return
        val proj = mapView.projection
        // Converts dp sizes to pixels; at density 3 the dot stroke becomes 9 px and the label
        // border 3 px.
        val dp = mapView.resources.displayMetrics.density
        // 점 테두리 3dp, 라벨 테두리 1dp
        dotStroke.strokeWidth = 3f * dp
        labelBorder.strokeWidth = 1f * dp

        // The pulse phase comes only from this clock, so no animation state is kept between
        // frames.
        val nowMs = SystemClock.uptimeMillis()

        val points = drawSnapshot
        for (p in points) {
            val pt = proj.toPixels(GeoPoint(p.lat, p.lng), null)
            val cx = pt.x.toFloat()
            val cy = pt.y.toFloat()

            // SOS — accent red 펄스. 레이더 동심 2링, 800ms 지연
            if (p.isAlert) {
                val alertRed = Color.parseColor("#FF3B30")
                for (ri in 0..1) {
                    // Phase runs from 0 to 1 every 1600 ms, and the second ring is half a cycle
                    // behind; at nowMs 2000, ring 0 has phase 0.25 and ring 1 (2800 % 1600 = 1200)
                    // has 0.75.
                    val phase = (((nowMs + ri * 800L) % 1600L) / 1600f)
                    // Alpha fades from 153 at phase 0 to 0 at phase 1; at phase 0.25 it is 114.
                    val ringA = (((1f - phase) * 0.6f) * 255).toInt().coerceIn(0, 255)
                    // The ring grows from 14 dp to 36.4 dp across one cycle.
                    val ringRadius = (1f + phase * 1.6f) * (14f * dp)
                    canvas.drawCircle(
                        cx,
                        cy,
                        ringRadius,
                        Paint(Paint.ANTI_ALIAS_FLAG).apply {
                            color = Color.argb(ringA, Color.red(alertRed), Color.green(alertRed), Color.blue(alertRed))
                            style = Paint.Style.FILL
                        },
                    )
                }
            }

            val r = if (p.isYou) 10f * dp else 8f * dp

            // 본체 — you=accent blue, alert=red, 나머지 흰. NORMAL 은 무링
            if (p.isAlert) {
                dotFill.color = Color.parseColor("#FF3B30")
                dotStroke.color = Color.parseColor("#330000")
            } else if (p.isYou) {
                dotFill.color = Color.parseColor("#0A84FF")
                dotStroke.color = Color.WHITE
            } else {
                dotFill.color = Color.WHITE
                dotStroke.color = Color.parseColor("#111111")
            }
            canvas.drawCircle(cx, cy, r, dotFill)
            canvas.drawCircle(cx, cy, r, dotStroke)

            // 라벨 — 항상 가운데 정렬. SOS 는 accent red pill, YOU 는 accent blue pill,
            // OTHER 는 ink pill.
            drawLabel(canvas, cx, cy - r - 4f * dp, p.name, p.sub, p.isYou, p.isAlert, dp)
        }

        // 만남 장소 — accent 색 펄스 링 + 작은 중심 도트. 색 hex 를 파싱하고 실패하면 노란색.
        for (m in meetings) {
            val pt = proj.toPixels(GeoPoint(m.lat, m.lng), null)
            val cx = pt.x.toFloat()
            val cy = pt.y.toFloat()
            // Color.parseColor throws on a malformed string, so a bad meeting color falls back to
            // yellow instead of aborting the frame.
            val accent = try { Color.parseColor(m.color) } catch (e: Exception) { Color.parseColor("#FFD60A") }
            val r = 12f * dp
            val dotRadius = 4f * dp
            // 펄스 2링 — SOS 와 동일 리듬, 색은 accent
            for (ri in 0..1) {
                val phase = (((nowMs + ri * 800L) % 1600L) / 1600f)
                // Same 1600 ms rhythm as the alert rings, but alpha peaks at 140 and the radius
                // grows from 12 dp to 28.2 dp.
                val ringA = (((1f - phase) * 0.55f) * 255).toInt().coerceIn(0, 255)
                val ringRadius = (1f + phase * 1.35f) * r
                canvas.drawCircle(
                    cx, cy, ringRadius,
                    Paint(Paint.ANTI_ALIAS_FLAG).apply {
                        color = Color.argb(ringA, Color.red(accent), Color.green(accent), Color.blue(accent))
                        style = Paint.Style.FILL
                    },
                )
            }
            // 중심 도트 — FILL + STROKE
            val bodyFill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = accent; style = Paint.Style.FILL }
            val bodyStroke = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#111111"); style = Paint.Style.STROKE; strokeWidth = 1.5f * dp }
            canvas.drawCircle(cx, cy, dotRadius, bodyFill)
            canvas.drawCircle(cx, cy, dotRadius, bodyStroke)
            // 라벨(장소 이름) 은 도트 위에 가운데 정렬
            if (m.label.isNotBlank()) {
                val meetingText = m.label.uppercase()
                // The anchor is 16 dp above the center, and passing accent gives the pill the
                // denser background and an accent-tinted border.
                drawLabel(canvas, cx, cy - r - dotRadius, meetingText, "", false, false, dp, accent)
            }
        }

        // 펄스 애니메이션 — 위험 참여자나 만남 장소가 있으면 16ms 뒤 다시 그리고, 없으면 정지.
        if (meetings.isNotEmpty() || points.any { it.isAlert }) mapView.postInvalidateDelayed(16L)
    }

    /**
     * A value type, so the snapshot comparison in update works field by field.
     */
    private data class DrawPoint(
        val id: String,
        val lat: Double,
        val lng: Double,
        val name: String,
        val sub: String,
        val isYou: Boolean,
        val isAlert: Boolean,
    )

    private fun drawLabel(
        canvas: Canvas,
        cx: Float,
        anchorY: Float,
        title: String,
        sub: String,
        isYou: Boolean,
        isAlert: Boolean,
        dp: Float,
        accentTint: Int? = null,
    ) {
        /**
         * A blank sub collapses the label to one line, leaving out both its height and its gap.
         */
        val hasSub = sub.isNotBlank()
        val titlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textSize = 9f * dp
            isFakeBoldText = true
            textAlign = Paint.Align.CENTER
        }
        val subPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // Alert wins over isYou, which wins over the plain grey.
            color = when {
                isAlert -> Color.argb(217, 255, 255, 255)
                isYou -> Color.argb(210, 255, 255, 255)
                else -> Color.parseColor("#9898A0")
            }
            textSize = 8f * dp
            textAlign = Paint.Align.CENTER
        }
        val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // Same precedence as the sub color; accentTint only matters for labels that are
            // neither alert nor you.
            color = when {
                isAlert -> Color.parseColor("#FF3B30")          // accent red pill
                isYou -> Color.argb(235, 10, 132, 255)         // accent blue pill
                accentTint != null -> Color.argb(230, 12, 14, 20)
                else -> Color.argb(200, 12, 14, 20)
            }
            style = Paint.Style.FILL
        }
        val padX = 10f * dp
        val padY = 5f * dp
        val lineGap = 4f * dp
        val subGap = 3f * dp
        val titleFm = titlePaint.fontMetrics
        val subFm = subPaint.fontMetrics
        val titleH = titleFm.descent - titleFm.ascent
        val subH = if (hasSub) subFm.descent - subFm.ascent else 0f
        /**
         * Width is the wider of the two text lines plus 10 dp on each side.
         */
        val w = maxOf(titlePaint.measureText(title), if (hasSub) subPaint.measureText(sub) else 0f) + padX * 2
        /**
         * With no sub the height is 5 dp + title height + 4 dp; a sub adds its own height plus 3
         * dp.
         */
        val h = padY + titleH + (if (hasSub) subH + subGap else 0f) + lineGap
        // 가운데 정렬 — left = cx - w/2, anchorY 가 라벨 bottom
        val left = cx - w / 2
        val top = anchorY - h
        val rect = RectF(left, top, left + w, anchorY)
        /**
         * A 999 px radius exceeds half of any label height here, so the corners round fully into a
         * pill.
         */
        canvas.drawRoundRect(rect, 999f, 999f, bgPaint)
        // 보더 — accent tint 있으면 tint 색 1dp, 없으면 labelBorder
        if (accentTint != null) {
            val tint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.argb(90, Color.red(accentTint), Color.green(accentTint), Color.blue(accentTint))
                style = Paint.Style.STROKE
                strokeWidth = 1f * dp
            }
            canvas.drawRoundRect(rect, 999f, 999f, tint)
        } else {
            canvas.drawRoundRect(rect, 999f, 999f, labelBorder)
        }
        /**
         * The ascent is negative, so subtracting it puts the top of the glyphs padY below the
         * rect's top edge.
         */
        val titleBaseline = top + padY - titleFm.ascent
        canvas.drawText(title, cx, titleBaseline, titlePaint)
        if (hasSub) {
            // Moves down by the title's descent, the 3 dp gap, and the sub line's ascent height.
            val subBaseline = titleBaseline + (titleFm.descent + subGap - subFm.ascent)
            canvas.drawText(sub, cx, subBaseline, subPaint)
        }
    }
}
