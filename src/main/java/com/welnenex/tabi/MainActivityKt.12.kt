package com.welnenex.tabi

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.concurrent.CancellationException

// Palette provided to the screens; defaults to the first light palette.
private val LocalPal: ProvidableCompositionLocal<Pal> = staticCompositionLocalOf { pal(0, false) }

@Composable
private fun HistoryReading(history: History, rec: Record) {
    val p = LocalPal.current
    val key = rec.id
    // State is keyed on the record id, so a reused slot showing another record starts collapsed.
    var open by androidx.compose.runtime.remember(key) { mutableStateOf(false) }
    var loading by androidx.compose.runtime.remember(key) { mutableStateOf(false) }
    var failed by androidx.compose.runtime.remember(key) { mutableStateOf(false) }
    TextButton(onClick = { open = !open }, contentPadding = PaddingValues(0.dp)) {
        Text(
            when {
                loading -> "읽기 준비 중…"
                else -> "${if (rec.lang == "zh") "병음" else "한글 읽기"} ${if (open) "접기" else "보기"}"
            },
            fontSize = 13.sp, color = p.outFg,
        )
    }
    if (open) {
        if (rec.reading.isNotBlank()) Text(rec.reading, fontSize = 14.sp, color = p.sub)
        else if (failed) TextButton(onClick = { open = false; failed = false }) {
            Text("알 수 없는 글자가 있어 읽기를 만들지 못했습니다 · 닫기", fontSize = 12.sp)
        }
    }
    // Builds the reading on first expand when the record has none yet.
    LaunchedEffect(key, open) {
        // Closing changes a key, which cancels any lookup still running.
        if (!open || rec.reading.isNotBlank()) return@LaunchedEffect
        loading = true; failed = false
        try {
            val reading = when (rec.lang) {
                "zh" -> ChineseReading.pinyin(rec.foreign)
                "ja" -> {
                    val hira = JapaneseReading.hiragana(rec.foreign)
                    JapaneseReading.koreanSentence(hira)
                }
                "es" -> SpanishReading.reading(rec.foreign)
                else -> Api.extra(rec.foreign, rec.lang, "reading", emptyList()).reading
            }
            if (reading.isNotBlank()) {
                // Looks the record up again by id and text, so that a record removed or edited
                // during the lookup is left alone.
                history.items.firstOrNull { it.id == rec.id && it.foreign == rec.foreign }
                    ?.let { history.update(it.copy(reading = reading)) }
            } else {
                // A blank reading counts as a failure.
                failed = true
            }
        } catch (e: Exception) {
            // Rethrown so that closing the panel or leaving the screen cancels the work instead of
            // showing the error row.
            if (e is CancellationException) throw e
            failed = true
        } finally {
            // Runs on cancellation too, so the label never stays on loading.
            loading = false
        }
    }
}
