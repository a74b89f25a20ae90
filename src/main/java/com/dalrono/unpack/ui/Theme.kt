/*
 * Defines the app's dark Material 3 theme: a fixed color scheme built from Ink colors, plus a
 * typography that sets Ink.mono on large titles and small labels, wrapped around any content.
 */
package com.dalrono.unpack.ui

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

/**
 * Built once at file load; several surface container roles reuse surface, surface2 and bg, so
 * tonal containers stay in the same palette.
 */
private val scheme: ColorScheme = darkColorScheme(
    primary = Ink.accent,
    onPrimary = Color.Black,
    secondary = Ink.tape,
    onSecondary = Color.Black,
    secondaryContainer = Ink.accentDim.copy(alpha = 0.4f),
    onSecondaryContainer = Ink.accent,
    tertiary = Ink.accent,
    background = Ink.bg,
    onBackground = Ink.text,
    surface = Ink.surface,
    onSurface = Ink.text,
    surfaceVariant = Ink.surface2,
    onSurfaceVariant = Ink.muted,
    error = Ink.danger,
    outline = Ink.line,
    outlineVariant = Ink.line,
    surfaceContainer = Ink.surface,
    surfaceContainerHigh = Ink.surface2,
    surfaceContainerHighest = Ink.surface2,
    surfaceContainerLow = Ink.bg,
)

@Composable
fun UnpackTheme(content: @Composable () -> Unit) {
    // Starts from default Typography and overrides only titleLarge and labelSmall, so every other
    // style stays at its default.
    val base = Typography()
    MaterialTheme(
        colorScheme = scheme,
        typography = base.copy(
            titleLarge = base.titleLarge.copy(fontFamily = Ink.mono, letterSpacing = 1.5.sp),
            labelSmall = base.labelSmall.copy(fontFamily = Ink.mono),
        ),
        content = content,
    )
}
