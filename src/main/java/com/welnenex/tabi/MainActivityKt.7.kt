package com.welnenex.tabi

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Outside any provider this falls back to pal(0, false). Being static, providing a new value
 * recomposes the whole subtree, not only the readers.
 */
private val LocalPal = staticCompositionLocalOf { pal(0, false) }

/**
 * A text with a smaller second line below it. The colour is the palette's sub
 * colour unless [isVi] is set, in which case it depends on whether this is the
 * top half. The top half is aligned to the start and the other to the end.
 */
@Composable
private fun Half(text: String, reading: String, isVi: Boolean, isTop: Boolean, modifier: Modifier) {
    val pal = LocalPal.current
    val c = if (!isVi) pal.sub else if (isTop) pal.onA else pal.onB
    Column(
        modifier = modifier.padding(horizontal = 20.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = if (isTop) Alignment.Start else Alignment.End,
    ) {
        // Only the exact string "Tiếng Việt" is set at 16.sp, all else at 22.sp; with maxLines =
        // 1, longer text is cut off rather than wrapped.
        Text(text, color = c, fontSize = if (text == "Tiếng Việt") 16.sp else 22.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
        // Same colour as the main line, at 85% alpha.
        Text(reading, color = c.copy(alpha = 0.85f), fontSize = 13.sp, maxLines = 1)
    }
}
