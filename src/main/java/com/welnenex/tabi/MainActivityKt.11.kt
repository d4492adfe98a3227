package com.welnenex.tabi

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

private fun MutableState<Boolean>.historyFlag(): Boolean = value

private fun MutableState<Boolean>.setHistoryFlag(v: Boolean) { this.value = v }

private fun MutableState<String>.historyText(): String = value

private fun MutableState<Record>.historyRecord(): Record = value

private fun MutableState<String>.historyTitle(): String = value

private fun MutableState<String>.historyNote(): String = value

/**
 * Any other day, including future timestamps, is rendered with the caller's format, so its pattern
 * and locale decide that label.
 */
private fun historyLabel(format: SimpleDateFormat, millis: Long): String {
    val date = Calendar.getInstance().apply { timeInMillis = millis }
    val today = Calendar.getInstance()
    // Both Calendars use the device's default time zone, so "same day" means the same year and
    // day-of-year on the local clock. Matching only the day-of-year would also match that date in
    // other years.
    return if (date.get(Calendar.YEAR) == today.get(Calendar.YEAR) && date.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)) {
        "오늘"
    } else {
        format.format(Date(millis))
    }
}

@Composable
private fun ProBadge() {
    // A 10.dp corner radius is half of the 20.dp height, so the badge's ends are fully rounded.
    Row(
        Modifier
            .background(Color(0xFFE9A23B), RoundedCornerShape(10.dp))
            .height(20.dp)
            .padding(horizontal = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(3.dp)
    ) {
        Canvas(Modifier.size(13.dp)) {
            // Points are fractions of the canvas size, so the outline scales with the 13.dp box.
            // The peaks sit at 25%, 12% and 25% of the height, with a flat base at 85%.
            val path = androidx.compose.ui.graphics.Path().apply {
                moveTo(size.width * 0.08f, size.height * 0.25f)
                lineTo(size.width * 0.30f, size.height * 0.45f)
                lineTo(size.width * 0.50f, size.height * 0.12f)
                lineTo(size.width * 0.70f, size.height * 0.45f)
                lineTo(size.width * 0.92f, size.height * 0.25f)
                lineTo(size.width * 0.82f, size.height * 0.85f)
                lineTo(size.width * 0.18f, size.height * 0.85f)
                close()
            }
            drawPath(path, Color.White)
        }
        Text("PRO", color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = 0.3.sp)
    }
}
