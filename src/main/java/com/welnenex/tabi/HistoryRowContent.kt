/*
 * Draws one saved translation record as a history row: a speaker label, the Korean and foreign
 * lines ordered by who spoke, a reading, an optional note, and then an action row. Everything
 * shown comes from the constructor values, with colours from pal and the timestamp from format.
 * Taps either call into model or model.history, or write one of two MutableState values owned by
 * the caller: editing gets the record to annotate, and copied gets the id of the record last
 * copied. The row never changes record itself, so a toggled star appears only once a new instance
 * is built with the updated record.
 */
package com.welnenex.tabi

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.PlayCircle
import androidx.compose.material.icons.outlined.StarOutline
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date

// Foreground content of a swipe-to-dismiss history row.
class HistoryRowContent(
    private val pal: Pal,
    private val line: Boolean,
    private val model: Model,
    private val record: Record,
    private val format: SimpleDateFormat,
    private val context: Context,
    private val editing: MutableState<Record?>,
    private val copied: MutableState<String?>
) {
    /**
     * As an operator, an instance is called like a function with a RowScope; the body fills the
     * width with the page colour from pal.
     */
    @Composable
    operator fun invoke(scope: RowScope) {
        Column(modifier = Modifier.fillMaxWidth().background(pal.page)) {
            // The thin divider is drawn only when line is true.
            if (line) HorizontalDivider(thickness = 0.5.dp, color = pal.line)
            Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 0.dp, vertical = 10.dp)) {
                Column(modifier = Modifier.fillMaxWidth()) {
                    // The result is three-way: true, false or null, and each case picks a
                    // different label and line order below.
                    val mine = model.recordSpeakerKo(record)
                    val speaker = when (mine) {
                        true -> "내가 말함"
                        false -> "상대가 말함"
                        else -> "이전 기록 · 말한 쪽 미확인"
                    }
                    Text(color = pal.sub, fontSize = 12.sp, text = speaker)
                    // The speaker's own line is shown first. When mine is true the Korean comes
                    // first, and otherwise it goes below the foreign text. Exactly one of this
                    // block and the one below it runs.
                    if (mine == true) {
                        SearchableText(text = record.ko, bold = true, code = "ko", size = 17f)
                    }
                    // The foreign line is bold only when the other side spoke. When mine is null,
                    // neither line is bold and the order is foreign then Korean.
                    SearchableText(bold = mine == false, code = record.lang, size = 17f, text = record.foreign)
                    if (mine != true) {
                        SearchableText(text = record.ko, bold = false, code = "ko", size = 17f)
                    }
                    HistoryReading(model.history, record)
                    if (record.note.isNotEmpty()) {
                        Text(color = pal.sub, fontSize = 13.sp, text = record.note)
                    }
                }
                Row(
                    modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(18.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Date(long) reads record.time as epoch milliseconds. weight(1f) lets the
                    // timestamp take the free space, which pushes the actions to the right edge.
                    Text(
                        text = format.format(Date(record.time)),
                        modifier = Modifier.weight(1f),
                        color = pal.sub,
                        fontSize = 12.sp
                    )
                    Text(color = pal.outFg, modifier = Modifier.clickable { model.open(record) }, text = "열기")
                    // The replay icon appears only when the record has audio, and tapping it
                    // passes that audio to model.play.
                    record.audio?.let { audio ->
                        Icon(
                            contentDescription = "상대방 목소리 다시 듣기",
                            modifier = Modifier.size(22.dp).clickable { model.play(audio) },
                            tint = pal.outFg,
                            imageVector = Icons.Outlined.PlayCircle
                        )
                    }
                    // Sets the shared editing state to this record. This row never resets it.
                    Text(
                        text = "메모",
                        modifier = Modifier.clickable { editing.value = record },
                        color = pal.outFg,
                        fontSize = 13.sp
                    )
                    // Only record.foreign goes to the clipboard, as plain text with the label
                    // "tabi"; the Korean line is not copied.
                    Icon(
                        contentDescription = "복사",
                        modifier = Modifier.size(20.dp).clickable {
                            (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
                                .setPrimaryClip(ClipData.newPlainText("tabi", record.foreign))
                            // The icon shows the check mark while copied holds this record's id. A
                            // later copy from a record with another id moves the mark to that
                            // record.
                            copied.value = record.id
                        },
                        tint = pal.outFg,
                        imageVector = if (copied.value == record.id) Icons.Outlined.Check else Icons.Outlined.ContentCopy
                    )
                    Icon(
                        contentDescription = "저장",
                        modifier = Modifier.size(20.dp).clickable {
                            // Sends a copy of the record with saved flipped. The star icon below
                            // still reads the saved flag of the record this instance was built
                            // with.
                            model.history.update(record.copy(saved = !record.saved))
                        },
                        tint = pal.outFg,
                        imageVector = if (record.saved) Icons.Filled.Star else Icons.Outlined.StarOutline
                    )
                    // Removes the record from history straight away, with no confirmation.
                    Icon(
                        contentDescription = "지우기",
                        modifier = Modifier.size(20.dp)
                            .clickable { model.history.remove(record) },
                        tint = pal.outFg,
                        imageVector = Icons.Outlined.Close
                    )
                }
            }
        }
    }
}
