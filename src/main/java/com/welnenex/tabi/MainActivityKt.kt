package com.welnenex.tabi

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

// The list of colour themes and the helpers that turn a theme into a light or dark palette.

private fun rgbColor(r: Double, g: Double, b: Double): Color = Color(r.toFloat(), g.toFloat(), b.toFloat())

/** 선택할 수 있는 색 테마 목록. 첫 번째가 기본. */
private val THEMES: List<T> = listOf(
    // 1) 노랑·검정 (기본)
    T(
        "노랑·검정",
        a = rgbColor(0.96, 0.77, 0.13),
        onA = rgbColor(0.13, 0.11, 0.04),
        aText = rgbColor(0.62, 0.45, 0.0) to rgbColor(0.98, 0.8, 0.28),
        b = rgbColor(0.1, 0.1, 0.1) to rgbColor(0.33, 0.33, 0.35),
        onB = Color.White to Color.White,
        inBg = rgbColor(1.0, 0.96, 0.82) to rgbColor(0.28, 0.23, 0.06),
        inFg = rgbColor(0.55, 0.4, 0.0) to rgbColor(0.98, 0.83, 0.35),
        outBg = rgbColor(0.93, 0.93, 0.92) to rgbColor(0.19, 0.19, 0.19),
        outFg = rgbColor(0.1, 0.1, 0.1) to rgbColor(0.95, 0.95, 0.95)
    ),
    // 2) 산호·남색
    T(
        "산호·남색",
        a = rgbColor(0.9, 0.38, 0.31),
        onA = Color.White,
        aText = rgbColor(0.75, 0.29, 0.21) to rgbColor(0.98, 0.6, 0.52),
        b = rgbColor(0.18, 0.29, 0.54) to rgbColor(0.62, 0.72, 0.95),
        onB = Color.White to rgbColor(0.08, 0.12, 0.25),
        inBg = rgbColor(0.99, 0.93, 0.91) to rgbColor(0.32, 0.15, 0.12),
        inFg = rgbColor(0.54, 0.18, 0.13) to rgbColor(0.98, 0.7, 0.62),
        outBg = rgbColor(0.91, 0.93, 0.97) to rgbColor(0.13, 0.17, 0.28),
        outFg = rgbColor(0.12, 0.2, 0.4) to rgbColor(0.78, 0.84, 0.98)
    ),
    // 3) 보라·하늘
    T(
        "보라·하늘",
        a = rgbColor(0.48, 0.38, 1.0),
        onA = Color.White,
        aText = rgbColor(0.36, 0.26, 0.85) to rgbColor(0.72, 0.65, 1.0),
        b = rgbColor(0.18, 0.66, 0.88) to rgbColor(0.45, 0.78, 0.95),
        onB = Color.White to rgbColor(0.04, 0.18, 0.26),
        inBg = rgbColor(0.94, 0.92, 1.0) to rgbColor(0.2, 0.16, 0.38),
        inFg = rgbColor(0.29, 0.21, 0.69) to rgbColor(0.8, 0.75, 1.0),
        outBg = rgbColor(0.89, 0.95, 0.98) to rgbColor(0.08, 0.22, 0.3),
        outFg = rgbColor(0.07, 0.37, 0.51) to rgbColor(0.7, 0.88, 0.98)
    ),
    // 4) 와인·올리브
    T(
        "와인·올리브",
        a = rgbColor(0.7, 0.23, 0.36),
        onA = Color.White,
        aText = rgbColor(0.6, 0.18, 0.3) to rgbColor(0.95, 0.6, 0.7),
        b = rgbColor(0.43, 0.55, 0.24) to rgbColor(0.65, 0.78, 0.45),
        onB = Color.White to rgbColor(0.12, 0.18, 0.05),
        inBg = rgbColor(0.97, 0.9, 0.93) to rgbColor(0.3, 0.12, 0.18),
        inFg = rgbColor(0.48, 0.14, 0.25) to rgbColor(0.96, 0.7, 0.78),
        outBg = rgbColor(0.93, 0.95, 0.89) to rgbColor(0.17, 0.22, 0.1),
        outFg = rgbColor(0.28, 0.38, 0.16) to rgbColor(0.8, 0.88, 0.65)
    )
)

/** custom Compose palette entry point. */
val LocalPal: ProvidableCompositionLocal<Pal> = staticCompositionLocalOf { buildPalette(0, false) }

/** 테마 인덱스 + 다크 모드 여부로 실제 팔레트를 만든다. */
private fun buildPalette(themeIndex: Int, dark: Boolean): Pal {
    // Out-of-range indexes are clamped rather than rejected, so -1 gives theme 0 and 10 gives the
    // last theme (index 3). THEMES must keep at least one entry, because coerceIn(0, -1) throws.
    val t = THEMES[themeIndex.coerceIn(0, THEMES.lastIndex)]
    // Each theme pair is (light, dark), so light mode takes first and dark mode takes second.
    fun p(pair: Pair<Color, Color>) = if (dark) pair.second else pair.first
    // 표면/배경처럼 라이트·다크에서 자연스러운 중립색
    val background = if (dark) rgbColor(0.11, 0.11, 0.12) else rgbColor(1.0, 1.0, 1.0)
    // Only light mode uses the theme's b colour for headlines. Dark mode always uses the same
    // near-white, whatever the theme.
    val headline = if (dark) rgbColor(0.95, 0.95, 0.95) else p(t.b)
    val divider = if (dark) rgbColor(0.2, 0.2, 0.21) else rgbColor(0.91, 0.91, 0.9)
    // In dark mode the card (0.24) is lighter than the background (0.11), so cards stand out by
    // brightness rather than by shadow.
    val card = if (dark) rgbColor(0.24, 0.25, 0.25) else rgbColor(1.0, 1.0, 1.0)
    val cardAlt = if (dark) rgbColor(0.14, 0.14, 0.13) else rgbColor(0.97, 0.97, 0.95)
    val subtle = if (dark) rgbColor(0.8, 0.8, 0.78) else rgbColor(0.35, 0.35, 0.33)
    val sectionBg = if (dark) rgbColor(0.11, 0.1, 0.07) else rgbColor(1.0, 0.98, 0.91)
    // 중립 글자색
    val onSurface = if (dark) rgbColor(0.95, 0.95, 0.95) else rgbColor(0.1, 0.1, 0.1)
    val muted = if (dark) rgbColor(0.65, 0.65, 0.67) else rgbColor(0.42, 0.42, 0.45)    // 회색 글자
    val shadow = if (dark) rgbColor(0.28, 0.28, 0.3) else rgbColor(0.86, 0.86, 0.85)
    // The arguments are positional, so their order must follow Pal's parameters. a and onA are
    // single colours and stay the same in light and dark mode.
    return Pal(
        t.a,
        t.onA,
        p(t.aText),
        p(t.b),
        p(t.onB),
        p(t.inBg), p(t.inFg),
        p(t.outBg), p(t.outFg),
        background,
        headline,
        divider,
        card,
        cardAlt,
        subtle,
        sectionBg,
        onSurface,
        muted,
        shadow
    )
}
