package com.qualador.app.ui.theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * QUALADOR text styles, all in the default font family. Colours are set by the callers.
 */
object QualadorType {
    /** Big home title. */
    val hero = TextStyle(fontSize = 46.sp, fontWeight = FontWeight.Black, letterSpacing = (-1).sp, lineHeight = 50.sp)
    /** Screen titles. */
    val h2 = TextStyle(fontSize = 32.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = (-0.5).sp, lineHeight = 38.sp)
    /** Lobby header title. */
    val h3 = TextStyle(fontSize = 20.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = 0.sp)
    /** Small caps labels and kickers. */
    val label = TextStyle(fontSize = 12.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 1.4.sp)
    /** Body copy. */
    val muted = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.Normal, letterSpacing = 0.1.sp, lineHeight = 21.sp)
    /** Full-width button text. */
    val btn = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.2.sp)
    /** Small pill button text. */
    val smallBtn = TextStyle(fontSize = 12.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
    /** The big lobby code. */
    val lobbyCode = TextStyle(fontSize = 40.sp, fontWeight = FontWeight.Black, letterSpacing = 4.sp)
    /** Friend row name. */
    val friendName = TextStyle(fontSize = 17.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 0.2.sp)
    /** Friend row subtitle and small notes. */
    val friendSub = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.Normal, letterSpacing = 0.1.sp)
}
