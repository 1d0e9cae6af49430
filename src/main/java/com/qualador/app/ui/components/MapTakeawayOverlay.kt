/*
 * Renders a full-screen, scrollable screen that starts an offline map download in one of three
 * ways: picking an event from a search over the given venues, typing a street address, or using
 * the device location. All download, network, cache and location status comes in as parameters.
 * The screen itself starts no work; it only reports the user's choice through the callbacks. Local
 * state holds the search text, the chosen venue and the address fields, and editing any text field
 * clears the chosen venue. A single busy flag, derived from the status parameters, blocks all
 * three download paths at once. TakeawayField draws every labelled text input.
 */
package com.qualador.app.ui.components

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
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.qualador.app.data.events.EventSearchRepository
import com.qualador.app.data.events.EventVenue
import com.qualador.app.ui.theme.QualadorColors
import com.qualador.app.ui.theme.QualadorType

/**
 * Stateless toward the caller: the parent must pass updated downloading, progress and status
 * values on each change for the labels and enabled states to follow. The three download callbacks
 * are separate, so the parent decides what area each one fetches.
 */
@Composable
fun MapTakeawayOverlay(
    downloading: Boolean,
    progress: Int,
    noNetwork: Boolean,
    cached: Boolean,
    findingAddress: Boolean,
    needsLocation: Boolean,
    locating: Boolean,
    locationReady: Boolean,
    events: List<EventVenue>,
    onEnableLocation: () -> Unit,
    onDownloadForEvent: (EventVenue) -> Unit,
    onDownloadForAddress: (postal: String, street: String, city: String) -> Unit,
    onDownload: () -> Unit,
) {
    // query and the address fields use rememberSaveable and survive configuration changes.
    // showResults and selectedVenue use plain remember, so after recreation the typed event name
    // stays but the selection, and its download button, are gone until the user picks again.
    var query by rememberSaveable { mutableStateOf("") }
    var showResults by remember { mutableStateOf(false) }
    var selectedVenue by remember { mutableStateOf<EventVenue?>(null) }
    var addressOpen by rememberSaveable { mutableStateOf(false) }
    var postal by rememberSaveable { mutableStateOf("") }
    var street by rememberSaveable { mutableStateOf("") }
    var city by rememberSaveable { mutableStateOf("") }

    // True while anything is in progress or the network is missing. Every download button checks
    // it in both its enabled state and its click handler, so one running job disables the event,
    // address and location paths together.
    val busy = downloading || locating || findingAddress || noNetwork
    // The search reruns only when the query text or the events list changes, not on every
    // recomposition caused by progress updates.
    val results = remember(query, events) {
        EventSearchRepository.search(events, query)
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(QualadorColors.bg)
            .statusBarsPadding()
            .navigationBarsPadding(),
    ) {
        // The column scrolls so the expanded address form still fits on short screens. The 88 dp
        // top padding plus the 24 dp spacer below push the heading well under the status bar area.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 28.dp)
                .padding(top = 88.dp, bottom = 40.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Spacer(Modifier.height(24.dp))

            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp),
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text(
                    text = "OFFLINE MAP",
                    color = QualadorColors.text,
                    style = QualadorType.h2.copy(
                        fontSize = 28.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = (-0.5).sp,
                    ),
                )
                // The branches are tried in order, so a missing network wins over a cached map:
                // with both true, the offline message is shown.
                Text(
                    text = when {
                        noNetwork ->
                            "NO NETWORK — DOWNLOAD STARTS WHEN BACK ONLINE."
                        cached ->
                            "MAP IS CACHED — OPEN THE LOBBY."
                        else ->
                            "DOWNLOAD THE MAP HERE WITH WIFI BEFORE YOU LOSE SIGNAL."
                    },
                    color = QualadorColors.muted,
                    style = QualadorType.muted.copy(fontSize = 14.sp, lineHeight = 22.sp),
                )
            }

            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Results appear only once the trimmed query has at least two characters. For
                // example, "W " trims to "W" (length 1) and hides the list, while "Wa" shows it.
                // Any keystroke also drops the current selection.
                TakeawayField(
                    label = "FIND EVENT",
                    value = query,
                    onValueChange = {
                        query = it
                        selectedVenue = null
                        showResults = it.trim().length >= 2
                    },
                    placeholder = "Wacken, Parookaville, Oktoberfest…",
                )

                // Both conditions are needed: a long query with no matches shows nothing rather
                // than an empty bordered box.
                if (showResults && results.isNotEmpty()) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(16.dp))
                            .border(width = 1.dp, color = QualadorColors.line, shape = RoundedCornerShape(16.dp))
                            .background(Color(0xFF0C0C10)),
                    ) {
                        // At most six matches are listed. Tapping one stores it, writes its name
                        // into the query and hides the list. That assignment does not go through
                        // onValueChange, so the selection is not cleared by it.
                        results.take(6).forEach { event ->
                            Column(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable {
                                        selectedVenue = event
                                        query = event.name
                                        showResults = false
                                    }
                                    .padding(horizontal = 16.dp, vertical = 12.dp),
                                horizontalAlignment = Alignment.Start,
                                verticalArrangement = Arrangement.Top,
                            ) {
                                Text(
                                    text = event.name.uppercase(),
                                    color = QualadorColors.text,
                                    fontSize = 13.sp,
                                    fontWeight = FontWeight.Bold,
                                )
                                // listOfNotNull drops any missing part. A venue with only a
                                // country shows just the country, with no stray comma.
                                Text(
                                    text = listOfNotNull(event.city, event.country).joinToString(", "),
                                    color = QualadorColors.muted,
                                    fontSize = 12.sp,
                                )
                            }
                        }
                    }
                }

                // The button exists only while a venue is selected. Its label shows the shared
                // progress value whenever any download is running, not only one started from this
                // button.
                selectedVenue?.let { event ->
                    QualadorPrimaryButton(
                        text = if (downloading) {
                            "DOWNLOADING… $progress%"
                        } else {
                            "DOWNLOAD FOR ${event.name.uppercase()}"
                        },
                        onClick = { if (!busy) onDownloadForEvent(event) },
                        modifier = Modifier.height(58.dp),
                        enabled = !busy,
                    )
                }
            }

            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(18.dp))
                    .border(width = 1.dp, color = QualadorColors.line, shape = RoundedCornerShape(18.dp))
                    .background(QualadorColors.Panel),
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.Top,
            ) {
                // The whole header row is the tap target. It flips addressOpen, which is saved, so
                // the form stays open after rotation.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { addressOpen = !addressOpen }
                        .padding(horizontal = 18.dp, vertical = 16.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = "ENTER ADDRESS",
                        color = QualadorColors.text,
                        style = QualadorType.label,
                    )
                    Text(
                        text = if (addressOpen) "▾" else "▸",
                        color = QualadorColors.muted,
                    )
                }

                if (addressOpen) {
                    Column(
                        modifier = Modifier
                            .padding(horizontal = 18.dp)
                            .padding(bottom = 18.dp),
                        horizontalAlignment = Alignment.Start,
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // Each address edit clears selectedVenue, so the event button disappears
                        // while the user is working on an address.
                        TakeawayField(
                            label = "STREET",
                            value = street,
                            onValueChange = { street = it; selectedVenue = null },
                            placeholder = "Street and number",
                        )
                        // The whole new text is filtered on every change, so pasted input is
                        // cleaned as well. For example, "12a3456" keeps only its digits, "123456",
                        // and is then cut to the first five, "12345".
                        TakeawayField(
                            label = "POSTAL",
                            value = postal,
                            onValueChange = {
                                postal = it.filter { c -> c.isDigit() }.take(5)
                                selectedVenue = null
                            },
                            placeholder = "12345",
                            options = KeyboardOptions(keyboardType = KeyboardType.Number),
                        )
                        TakeawayField(
                            label = "CITY",
                            value = city,
                            onValueChange = { city = it; selectedVenue = null },
                            placeholder = "City",
                        )
                        // Street and postal must both be non-blank; city may be left empty and is
                        // passed as typed. The click handler repeats the enabled check, so a tap
                        // cannot slip through while the state is changing.
                        QualadorPrimaryButton(
                            text = if (downloading) {
                                "DOWNLOADING… $progress%"
                            } else {
                                "DOWNLOAD FOR THIS ADDRESS"
                            },
                            onClick = {
                                if (!busy && street.isNotBlank() && postal.isNotBlank()) {
                                    // The arguments follow the callback's declared order: postal
                                    // first, then street, then city.
                                    onDownloadForAddress(postal, street, city)
                                }
                            },
                            modifier = Modifier.height(58.dp),
                            enabled = !busy && street.isNotBlank() && postal.isNotBlank(),
                        )
                    }
                }
            }

            Text(
                text = "OR YOUR LOCATION",
                modifier = Modifier.padding(top = 8.dp),
                color = Color(0xFF7A7A82),
                style = QualadorType.label.copy(fontSize = 11.sp, letterSpacing = 1.6.sp),
            )

            // While location is needed, only the enable-location button is shown. It is not gated
            // by busy, so it stays tappable during other downloads.
            if (needsLocation) {
                QualadorGhostButton(
                    text = "ENABLE LOCATION",
                    onClick = onEnableLocation,
                    modifier = Modifier.height(58.dp),
                )
            } else {
                // The first matching case sets the label. A running download therefore shows its
                // progress even if noNetwork or cached is also true, and "OPEN LOBBY" appears only
                // when nothing is in progress.
                val primaryLabel = when {
                    downloading -> "DOWNLOADING… $progress%"
                    noNetwork -> "WAITING FOR NETWORK…"
                    locating -> "LOCATING…"
                    findingAddress -> "FINDING ADDRESS…"
                    cached -> "OPEN LOBBY"
                    else -> "DOWNLOAD MAP AROUND ME"
                }
                // The same onDownload callback serves both "OPEN LOBBY" and "DOWNLOAD MAP AROUND
                // ME", so the parent must tell the two cases apart from its own cached state. A
                // click acts only when the screen is idle and either the map is cached or a
                // location fix is ready.
                QualadorPrimaryButton(
                    text = primaryLabel,
                    onClick = { if (!busy && (cached || locationReady)) onDownload() },
                    modifier = Modifier.height(58.dp),
                    enabled = !busy && (cached || locationReady || locating),
                )
            }

            Spacer(Modifier.height(40.dp))
        }
    }
}

/**
 * Labelled single-line input whose text is owned by the caller: it shows value and reports each
 * edit to onValueChange, which may reshape the text, as the postal filter does. The 52 dp box with
 * a 999 dp corner radius is clipped to a full pill shape.
 */
@Composable
private fun TakeawayField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String = "",
    options: KeyboardOptions = KeyboardOptions.Default,
) {
    Column(
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            text = label,
            color = QualadorColors.homeSub,
            style = QualadorType.label.copy(fontSize = 10.sp),
        )
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp)
                .clip(RoundedCornerShape(999.dp))
                .border(width = 1.dp, color = QualadorColors.line, shape = RoundedCornerShape(999.dp))
                .background(QualadorColors.Card)
                .padding(horizontal = 18.dp),
            contentAlignment = Alignment.CenterStart,
        ) {
            // The placeholder is drawn in the same Box, behind the text field. It shows only while
            // the value is empty, and is skipped when no placeholder was given, which is the
            // default.
            if (value.isEmpty() && placeholder.isNotEmpty()) {
                Text(
                    text = placeholder,
                    color = Color(0xFF55555C),
                    fontSize = 14.sp,
                )
            }
            // The field has no background of its own, so the placeholder behind it shows through.
            // singleLine keeps Enter from adding line breaks, which suits the fixed 52 dp height.
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                modifier = Modifier.fillMaxWidth(),
                textStyle = QualadorType.muted.copy(
                    color = QualadorColors.white,
                    fontSize = 15.sp,
                ),
                keyboardOptions = options,
                singleLine = true,
                cursorBrush = SolidColor(QualadorColors.accent),
            )
        }
    }
}
