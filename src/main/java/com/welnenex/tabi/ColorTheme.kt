package com.welnenex.tabi

import androidx.compose.ui.graphics.Color

// A color theme: a complete palette.
private class ColorTheme(
    val name: String,
    val primary: Color,
    val onPrimary: Color,
    val aText: Pair<Color, Color>,
    val secondary: Pair<Color, Color>,
    val onSecondary: Pair<Color, Color>,
    val incomingBackground: Pair<Color, Color>,
    val incomingForeground: Pair<Color, Color>,
    val outBg: Pair<Color, Color>,
    val outFg: Pair<Color, Color>,
)
