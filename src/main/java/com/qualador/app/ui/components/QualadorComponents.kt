/*
 * Shared Compose building blocks for the app's screens: a full-screen backdrop that paints the
 * base colour and an accent glow behind caller content, a circular back control drawn on a Canvas,
 * three pill-shaped button styles, labelled single-line and multi-line text inputs, and a one-line
 * centred hint. Every piece takes its colours and text styles from QualadorColors and
 * QualadorType, so changing those theme objects restyles them all. The text inputs emit a label
 * Text followed by an input Box with no wrapping column, so the caller must stack them vertically.
 * The caller's modifier goes on each outer container, but for the text inputs it reaches only the
 * input box, not the label.
 */
package com.qualador.app.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.qualador.app.ui.theme.QualadorColors
import com.qualador.app.ui.theme.QualadorType

/**
 * Minimum width for QualadorSmallButton, so short labels still get a 96dp button and neighbouring
 * small buttons line up; longer labels widen the button past it.
 */
private val LobbyActionButtonWidth = 96.dp

@Composable
fun QualadorAtmosphere(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // The constraints supply the pixel size that the gradient needs; coerceAtLeast(1f) keeps the
    // radius above zero even when measured at zero size.
    BoxWithConstraints(modifier.fillMaxSize()) {
        // For example, on a 1080x2400 px screen the glow centre is (540, -120) and its radius is
        // 1728 px, so it fades from just above the top edge across most of the height.
        val maxWidthPx = constraints.maxWidth.toFloat().coerceAtLeast(1f)
        val maxHeightPx = constraints.maxHeight.toFloat().coerceAtLeast(1f)

        // Layers draw in declaration order: the solid base first, then the glow over it, then
        // content on top, so content is never tinted by either layer.
        Box(Modifier.fillMaxSize().background(QualadorColors.bg))

        // Soft accent spotlight centred just above the top edge.
        Box(
            Modifier.fillMaxSize().background(
                Brush.radialGradient(
                    colors = listOf(
                        QualadorColors.accent.copy(alpha = 0.14f),
                        QualadorColors.accent.copy(alpha = 0.04f),
                        Color.Transparent,
                    ),
                    center = Offset(maxWidthPx * 0.5f, -maxHeightPx * 0.05f),
                    radius = maxHeightPx * 0.72f,
                ),
            ),
        )

        // Content gets the full incoming constraints and is placed at the top start, above both
        // background layers.
        content()
    }
}

@Composable
fun PanelBackNav(
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // statusBarsPadding pushes the row below the status bar, and the 52dp height then applies
    // inside the padding, with the circle centred vertically at the start.
    Box(
        modifier
            .fillMaxWidth()
            .statusBarsPadding()
            .padding(start = 28.dp, top = 16.dp, end = 28.dp, bottom = 8.dp)
            .height(52.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        // Clip comes before border, background and clickable, so the fill and the press indication
        // stay inside the 44dp circle.
        Box(
            Modifier
                .size(44.dp)
                .clip(CircleShape)
                .border(1.dp, QualadorColors.lineStrong, CircleShape)
                .background(QualadorColors.glass)
                .clickable(onClick = onBack),
            contentAlignment = Alignment.Center,
        ) {
            // The stroke is read only for its width, which is passed to each drawLine call
            // together with a round cap.
            Canvas(Modifier.size(20.dp)) {
                val stroke = Stroke(
                    width = 2.2.dp.toPx(),
                    cap = StrokeCap.Round,
                    join = StrokeJoin.Round,
                )
                // For example, a 20dp canvas at 3x density is 60 px: cy is 30, left 13.2, right
                // 49.2 and head 19.2, so the two head lines run from (32.4, 10.8) and (32.4, 49.2)
                // to the tip at (13.2, 30).
                val cy = size.height / 2f
                val left = size.width * 0.22f
                val right = size.width * 0.82f
                val head = size.height * 0.32f
                drawLine(Color.White, Offset(left, cy), Offset(right, cy), stroke.width, StrokeCap.Round)
                drawLine(Color.White, Offset(left + head, cy - head), Offset(left, cy), stroke.width, StrokeCap.Round)
                drawLine(Color.White, Offset(left + head, cy + head), Offset(left, cy), stroke.width, StrokeCap.Round)
            }
        }
    }
}

@Composable
fun QualadorPrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    // The disabled state uses a flat gradient of one colour, so background always receives a
    // Brush; together with clickable(enabled = false), a disabled button both looks dimmed and
    // ignores taps.
    val fill = if (enabled) {
        Brush.verticalGradient(listOf(QualadorColors.text, Color(0xFFECECF0)))
    } else {
        Brush.verticalGradient(listOf(QualadorColors.dim, QualadorColors.dim))
    }

    // The 999dp corner radius exceeds half of the 58dp height, and Compose caps corner size at
    // half the shorter side, so the ends are full semicircles.
    Box(
        modifier
            .fillMaxWidth()
            .height(58.dp)
            .clip(RoundedCornerShape(999.dp))
            .background(fill)
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The label text keeps the bg colour in both states, so it reads as dark on the light fill
        // and on the dim fill.
        Text(
            text = text,
            color = QualadorColors.bg,
            style = QualadorType.btn,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        )
    }
}

@Composable
fun QualadorGhostButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // This has the same geometry as the primary button but uses an outline on a glass fill and has
    // no disabled state.
    Box(
        modifier
            .fillMaxWidth()
            .height(58.dp)
            .clip(RoundedCornerShape(999.dp))
            .border(1.dp, QualadorColors.lineStrong, RoundedCornerShape(999.dp))
            .background(QualadorColors.glass)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            color = QualadorColors.text,
            style = QualadorType.btn,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        )
    }
}

@Composable
fun QualadorSmallButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // defaultMinSize applies only when the parent sets no minimum width, and clickable comes
    // before padding, so the 8dp inner padding still belongs to the touch area.
    Box(
        modifier
            .defaultMinSize(minWidth = LobbyActionButtonWidth)
            .height(42.dp)
            .clip(RoundedCornerShape(999.dp))
            .border(1.dp, QualadorColors.lineStrong, RoundedCornerShape(999.dp))
            .background(QualadorColors.glass)
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            color = QualadorColors.white,
            style = QualadorType.smallBtn.copy(letterSpacing = 0.8.sp),
            textAlign = TextAlign.Center,
        )
    }
}

@Composable
fun QualadorTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    maxLength: Int = Int.MAX_VALUE,
) {
    // The label is a sibling placed before the input box, and the caller's modifier does not reach
    // it.
    Text(
        text = label,
        style = QualadorType.label.copy(
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = 1.5.sp,
        ),
        color = QualadorColors.dim,
        modifier = Modifier.fillMaxWidth().padding(top = 22.dp, bottom = 10.dp),
    )

    Box(
        modifier
            .fillMaxWidth()
            .height(56.dp)
            .clip(RoundedCornerShape(999.dp))
            .border(1.dp, QualadorColors.lineStrong, RoundedCornerShape(999.dp))
            .background(Color.White.copy(alpha = 0.045f))
            .padding(horizontal = 22.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        // Input is truncated before it reaches the caller: with maxLength 3, pasting "abcdef"
        // sends "abc", while the Int.MAX_VALUE default never cuts anything. The field shows only
        // the value the caller passes back.
        BasicTextField(
            value = value,
            onValueChange = { next ->
                val capped = if (next.length > maxLength) next.take(maxLength) else next
                onValueChange(capped)
            },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            textStyle = QualadorType.muted.copy(
                color = QualadorColors.white,
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
                letterSpacing = 0.3.sp,
            ),
            cursorBrush = SolidColor(QualadorColors.accent),
        )
    }
}

@Composable
fun QualadorTextArea(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    minLines: Int = 5,
) {
    // Unlike QualadorTextField, this label keeps the weight of QualadorType.label and does not
    // force SemiBold.
    Text(
        text = label,
        style = QualadorType.label.copy(fontSize = 11.sp, letterSpacing = 1.5.sp),
        color = QualadorColors.dim,
        modifier = Modifier.fillMaxWidth().padding(top = 22.dp, bottom = 10.dp),
    )

    // It uses an 18dp corner instead of a pill shape because the height grows with the text, and a
    // pill radius would round off the corners of a tall box.
    Box(
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .border(1.dp, QualadorColors.lineStrong, RoundedCornerShape(18.dp))
            .background(Color.White.copy(alpha = 0.045f))
            .padding(horizontal = 20.dp, vertical = 16.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // Unlike QualadorTextField, there is no length cap and no single-line limit, so the box grows
        // past minLines as text is entered.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth(),
            minLines = minLines,
            textStyle = QualadorType.muted.copy(
                color = QualadorColors.white,
                fontSize = 15.sp,
            ),
            cursorBrush = SolidColor(QualadorColors.accent),
        )
    }
}

@Composable
fun QualadorHint(text: String, modifier: Modifier = Modifier) {
    // One line with an ellipsis means long hints are cut rather than wrapped; fillMaxWidth is what
    // lets the centre alignment take effect.
    Text(
        text = text,
        color = QualadorColors.dim,
        style = QualadorType.muted.copy(
            fontSize = 11.sp,
            fontWeight = FontWeight.Medium,
            letterSpacing = 1.sp,
            lineHeight = 16.sp,
        ),
        textAlign = TextAlign.Center,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        modifier = modifier.fillMaxWidth(),
    )
}
