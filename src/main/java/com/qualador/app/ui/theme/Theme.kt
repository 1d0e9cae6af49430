package com.qualador.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

/** Esquema de colores global: Material3 dark con los tokens QUALADOR. */
private val QualadorScheme = darkColorScheme(
    primary = QualadorColors.White,
    onPrimary = QualadorColors.Bg,
    background = QualadorColors.Bg,
    onBackground = QualadorColors.Text,
    surface = QualadorColors.Panel,
    onSurface = QualadorColors.Text,
    outline = QualadorColors.Line,
)

@Composable
fun QualadorTheme(content: @Composable () -> Unit) {
    // Roles not set in QualadorScheme, such as secondary or error, keep the Material3 dark defaults.
    MaterialTheme(
        colorScheme = QualadorScheme,
        content = content,
    )
}
