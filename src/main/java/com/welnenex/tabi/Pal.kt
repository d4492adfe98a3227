package com.welnenex.tabi

import androidx.compose.ui.graphics.Color

/** 테마 팔레트 — 색만 있는 값. */
data class Pal(
    val a: Color,
    val onA: Color,
    val aText: Color,
    val b: Color,
    val onB: Color,
    val inBg: Color,
    val inFg: Color,
    val outBg: Color,
    val outFg: Color,
    val page: Color,
    val koText: Color,
    val grey: Color,
    val knob: Color,
    val mBg: Color,
    val mFg: Color,
    val rec: Color,
    val text: Color,
    val sub: Color,
    val line: Color,
)
