package com.qualador.app.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * QUALADOR design tokens.
 */
object QualadorColors {
    val bg = Color(0xFF050508)
    val Panel = Color(0xFF0A0A0C)
    val Card = Color(0xFF121216)
    /**
     * The top byte is alpha out of 255, so 0x1A is 26/255, about 0.10.
     */
    val line = Color(0x1AFFFFFF)        // white .10
    val lineStrong = Color(0x2EFFFFFF)  // white .18
    val Soft = Color(0xFF17171B)
    val text = Color(0xFFF5F5F7)
    val muted = Color(0xFF9898A0)
    val dim = Color(0xFF63636C)
    val white = Color(0xFFFFFFFF)
    val accent = Color(0xFF0A84FF)
    val AccentSoft = Color(0x470A84FF)  // accent .28
    val homeSub = Color(0xFFB7B7BD)     // subtítulo Home
    /**
     * Same value as bg but its own literal, so editing bg leaves it unchanged.
     */
    val MapBg = Color(0xFF050508)       // fondo mapa (≠ Panel #0a0a0c)
    val friendSub = Color(0xFF9C9CA5)   // subtítulo amigo
    val Label = Color(0xFFAAAAB2)       // etiqueta tarjeta config
    val InputTop = Color(0xFF17171A)    // input válido, top
    val InputBottom = Color(0xFF111114) // input válido, bottom
    /**
     * Alpha 0x0E is 14/255, about 0.055.
     */
    val BtnGhost = Color(0x0EFFFFFF)    // fondo botón ghost
    val NetworkBg = Color(0x0EFFFFFF)   // bg fila trust-network (.06)
    val glass = Color(0x0EFFFFFF)        // white .06
}
