package com.cynelin.secondscreen.ui

import androidx.compose.ui.graphics.Color

/** The app's colours: a navy background, orange for the brand and actions, green for good news. */
val navyTop = Color(0xFF0F0E3D)
val navyMid = Color(0xFF1A1960)
val orange = Color(0xFFFF7A1A)
val green = Color(0xFF22C55E)
val mutedText = Color(0xFFB4B6D6)
val textWhite = Color(0xFFFFFFFF)

/** The merchant's accent, "#RRGGBB" or "#AARRGGBB"; orange when absent or unparsable. */
fun accentColor(hex: String?): Color {
    val digits = hex?.trim()?.removePrefix("#") ?: return orange
    val v = digits.toLongOrNull(16) ?: return orange
    return when (digits.length) {
        6 -> Color(0xFF000000L or v)
        8 -> Color(v)
        else -> orange
    }
}
