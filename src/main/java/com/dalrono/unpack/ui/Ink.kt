/*
 * One shared set of constant Compose colors and a font, built once when the object is first
 * accessed.
 */
package com.dalrono.unpack.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.GenericFontFamily

/** UI color palette and monospace font. */
object Ink {
    val bg = Color(0xFF101418)
    val surface = Color(0xFF181E24)
    val surface2 = Color(0xFF1F2830)
    val line = Color(0xFF2A3540)

    val accent = Color(0xFF3DDC97)
    val accentDim = Color(0xFF1F7A5A)

    val tape = Color(0xFFE6B35A)

    val danger = Color(0xFFFF6B6B)
    val muted = Color(0xFF8A97A3)
    val text = Color(0xFFE6EEF2)

    /**
     * Resolves to the platform's default monospace typeface, not a bundled font file.
     */
    val mono: GenericFontFamily = FontFamily.Monospace
}
