package com.qualador.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

/** Esquema de colores global: Material3 dark con los tokens QUALADOR. */
private val QualadorScheme = darkColorScheme(
    primary = QualadorColors.white,
    onPrimary = QualadorColors.bg,
    background = QualadorColors.bg,
    onBackground = QualadorColors.text,
    surface = QualadorColors.Panel,
    onSurface = QualadorColors.text,
    outline = QualadorColors.line,
)

@Composable
fun QualadorTheme(content: @Composable () -> Unit) {
    // Roles not set in QualadorScheme, such as secondary or error, keep the Material3 dark defaults.
    MaterialTheme(
        colorScheme = QualadorScheme,
        content = content,
    )
}
