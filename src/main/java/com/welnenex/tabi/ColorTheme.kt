package com.welnenex.tabi

import androidx.compose.ui.graphics.Color

// A color theme: a complete palette.
internal class ColorTheme(
    val name: String,
    val a: Color,
    val onA: Color,
    val aText: Pair<Color, Color>,
    val b: Pair<Color, Color>,
    val onB: Pair<Color, Color>,
    val inBg: Pair<Color, Color>,
    val inFg: Pair<Color, Color>,
    val outBg: Pair<Color, Color>,
    val outFg: Pair<Color, Color>,
)
