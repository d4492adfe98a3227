package com.welnenex.tabi

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Composables read this without a provider fall back to pal(0, false). Being static, a new
 * provided value recomposes the whole subtree under the provider instead of tracking individual
 * readers.
 */
private val LocalPal = staticCompositionLocalOf<Pal> { pal(0, false) }

@Composable
private fun Top(title: String, onClose: () -> Unit) {
    val pal = LocalPal.current
    Box(Modifier.fillMaxWidth().height(52.dp)) {
        Text(
            title,
            modifier = Modifier.align(Alignment.Center),
            color = pal.text,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
        )
        // Modifier order matters: the end padding sits outside the 40dp hit area, the clip makes
        // the press ripple circular, and the inner 8dp padding comes after clickable so taps
        // anywhere in the 40dp circle count while the glyph draws at 24dp.
        Icon(
            Icons.Outlined.Close,
            contentDescription = "닫기",
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .padding(end = 12.dp)
                .size(40.dp)
                .clip(CircleShape)
                .clickable(onClick = onClose)
                .padding(8.dp),
            tint = pal.text,
        )
    }
}

@Composable
private fun Section(title: String, content: @Composable ColumnScope.() -> Unit) {
    val pal = LocalPal.current
    Text(
        title,
        modifier = Modifier.padding(start = 6.dp, top = 12.dp, bottom = 2.dp),
        color = pal.sub,
        fontSize = 13.sp,
    )
    // Clipping before background rounds the fill's corners, and padding after background keeps the
    // fill edge-to-edge while insetting the rows.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(pal.page)
            .padding(horizontal = 16.dp, vertical = 4.dp),
        content = content,
    )
}
