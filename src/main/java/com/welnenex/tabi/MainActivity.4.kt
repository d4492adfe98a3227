package com.welnenex.tabi

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.EditNote
import androidx.compose.material.icons.outlined.IosShare
import androidx.compose.material.icons.outlined.StarOutline
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale

private val LocalPal = staticCompositionLocalOf { pal(0, false) }

@Composable
private fun HistoryScreen(m: Model) {
    val p = LocalPal.current
    val ctx = LocalContext.current
    // Back closes the history screen instead of leaving the activity.
    BackHandler { m.showHistory = false }

    // "저장한 표현" toggle and language-chip filter.
    var savedOnly by remember { mutableStateOf(false) }
    var langFilter by remember { mutableStateOf<String?>(null) }
    // The record whose note is being edited, if any.
    var editing by remember { mutableStateOf<Record?>(null) }
    // The record whose text was last copied, if any.
    var copied by remember { mutableStateOf<String?>(null) }
    val names = mapOf("en" to "영어", "ja" to "일본어", "zh" to "중국어", "es" to "스페인어", "vi" to "베트남어")
    // Chips follow this fixed order and only cover these five codes. A record in any other
    // language can't be selected by chip.
    val languages = listOf("en", "ja", "zh", "es", "vi").filter { lang -> m.history.items.any { it.lang == lang } }
    // Both filters apply together. With langFilter null, only the saved toggle narrows the list.
    val shown = m.history.items.filter { (!savedOnly || it.saved) && (langFilter == null || it.lang == langFilter) }
    // These formatters are rebuilt on each recomposition and only used on the composition thread.
    // Locale.KOREA makes "a" print the Korean AM/PM marker.
    val dateFmt = SimpleDateFormat("yyyy. M. d.", Locale.KOREA)
    val timeFmt = SimpleDateFormat("a h:mm", Locale.KOREA)
    fun label(f: SimpleDateFormat, t: Long): String = f.format(t)
    // Swallows taps so they don't reach the screen beneath.
    Column(Modifier.fillMaxSize().background(p.page).pointerInput(Unit) { detectTapGestures { } }.systemBarsPadding()) {
        Box(Modifier.fillMaxWidth().height(52.dp)) {
            Icon(Icons.Outlined.IosShare, "파일 보내기",
                Modifier.align(Alignment.CenterStart).padding(start = 12.dp).size(40.dp).clip(CircleShape).clickable {
                    val dir = File(ctx.cacheDir, "share").apply { mkdirs() }
                    // The name is fixed, so each export overwrites the previous file in the share
                    // cache directory.
                    val file = File(dir, "tabi 기록.csv").apply {
                        // The UTF-8 byte order mark lets spreadsheet apps detect the encoding so
                        // the Korean text isn't garbled when the CSV is opened.
                        writeText("\uFEFF" + m.history.csv())
                    }
                    // The authority must match the FileProvider declared for this app, and the
                    // file must sit under one of its configured paths, or getUriForFile throws.
                    val uri = FileProvider.getUriForFile(ctx, "com.welnenex.tabi.files", file)
                    ctx.startActivity(
                        Intent.createChooser(
                            Intent(Intent.ACTION_SEND).setType("text/csv")
                                .putExtra(Intent.EXTRA_STREAM, uri)
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                            "파일 보내기",
                        )
                    )
                }.padding(8.dp), tint = p.text)
            Text("기록", Modifier.align(Alignment.Center), color = p.text, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            Icon(Icons.Outlined.Close, "닫기", Modifier.align(Alignment.CenterEnd).padding(end = 12.dp).size(40.dp)
                .clip(CircleShape).clickable { m.showHistory = false }.padding(8.dp), tint = p.text)
        }

        SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
            listOf("전체", "저장한 표현").forEachIndexed { i, label ->
                SegmentedButton(
                    selected = (i == 1) == savedOnly,
                    onClick = { savedOnly = i == 1 },
                    shape = SegmentedButtonDefaults.itemShape(i, 2),
                    colors = segColors(),
                    icon = {},
                    label = { Text(label) },
                )
            }
        }

        // Only offered when the records span more than one language.
        if (languages.size > 1) {
            LazyRow(contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp),
                modifier = Modifier.padding(top = 10.dp)) {
                // The leading null is the "all languages" chip, and it clears langFilter when
                // tapped.
                items(listOf(null) + languages) { lang ->
                    val selected = lang == langFilter
                    Text(
                        if (lang == null) "전체" else names[lang] ?: lang,
                        color = if (selected) p.page else p.text,
                        fontSize = 13.sp,
                        modifier = Modifier.clip(CircleShape)
                            .background(if (selected) p.text else p.sub.copy(alpha = 0.12f))
                            .clickable { langFilter = lang }.padding(horizontal = 14.dp, vertical = 6.dp),
                    )
                }
            }
        }

        // The LazyColumn below is still composed, so this message sits above an empty list.
        if (shown.isEmpty()) {
            Text(
                if (savedOnly) "저장한 표현이 없어요." else "번역한 문장이 여기에 쌓여요.",
                Modifier.padding(20.dp),
                color = p.sub,
            )
        }
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp)) {
            // A header is emitted whenever the formatted date changes. This relies on same-day
            // records being adjacent in shown; otherwise the same "d$d" key appears twice, and
            // LazyColumn rejects duplicate keys.
            var lastDate = ""
            shown.forEach { r ->
                val d = label(dateFmt, r.time)
                // This is computed before lastDate is updated, so the first card under each header
                // gets no top gap and later cards on that day get 8dp.
                val sameDay = d == lastDate
                if (d != lastDate) { lastDate = d
                    item(key = "d$d") { DateHeader(p, d) }
                }
                // Record ids share the key space with the "d…" header keys, so they must be unique
                // and not collide with them.
                item(key = r.id) {
                    fun copy(text: String) {
                        (ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
                            .setPrimaryClip(ClipData.newPlainText(null, text))
                        // The highlight is tracked per record, not per field, so copying either
                        // the note or the translation tints both copy icons on that card.
                        copied = r.id
                    }
                    Row(Modifier.fillMaxWidth().padding(top = if (sameDay) 8.dp else 0.dp)
                        .background(p.surface, RoundedCornerShape(Theme.radius))) {
                        Column(Modifier.weight(1f).padding(14.dp)) {
                            Text(timeFmt.format(r.time), color = p.sub, fontSize = 12.sp)
                            Text(r.src, color = p.text, fontSize = 14.sp, modifier = Modifier.padding(top = 6.dp))
                            HorizontalDivider(Modifier.padding(vertical = 8.dp), color = p.divider)
                            Text(r.tra, fontSize = 16.sp, color = p.text, modifier = Modifier.fillMaxWidth())
                            Text(r.note, fontSize = 13.sp, color = Theme.note, modifier = Modifier.padding(top = 6.dp))
                            Row(Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                                Icon(Icons.Outlined.IosShare, "공유", Modifier.size(36.dp).clip(CircleShape).clickable {
                                    ctx.startActivity(Intent.createChooser(
                                        Intent(Intent.ACTION_SEND).setType("text/plain")
                                            .putExtra(Intent.EXTRA_TEXT, m.history.shareText(r)),
                                        null,
                                    ))
                                }.padding(8.dp), tint = p.sub)
                                // The note copy button is only offered when there is a note to
                                // copy.
                                if (r.note.isNotEmpty()) {
                                    Spacer(Modifier.width(4.dp))
                                    Icon(Icons.Outlined.ContentCopy, "설명 복사", Modifier.size(36.dp).clip(CircleShape)
                                        .clickable { copy(r.note) }.padding(8.dp), tint = if (copied == r.id) Theme.note else p.sub)
                                }
                                Icon(Icons.Outlined.ContentCopy, "복사", Modifier.size(36.dp).clip(CircleShape)
                                    .clickable { copy(r.tra) }.padding(8.dp), tint = if (copied == r.id) Theme.note else p.sub)
                                Spacer(Modifier.width(4.dp))
                                Icon(if (r.saved) Icons.Filled.Star else Icons.Outlined.StarOutline,
                                    if (r.saved) "저장 해제" else "저장", Modifier.size(36.dp).clip(CircleShape)
                                        .clickable { m.history.update(r.copy(saved = !r.saved)) }
                                        .padding(8.dp), tint = if (r.saved) Theme.note else p.sub)
                                Spacer(Modifier.width(4.dp))
                                Icon(Icons.Outlined.EditNote, "노트", Modifier.size(36.dp).clip(CircleShape)
                                    .clickable { editing = r }.padding(8.dp),
                                    tint = if (r.note.isEmpty()) p.sub else Theme.note)
                                Spacer(Modifier.width(4.dp))
                                // Removal happens immediately with no confirmation.
                                Icon(Icons.Outlined.Close, "삭제", Modifier.size(36.dp).clip(CircleShape)
                                    .clickable { m.history.remove(r.id) }.padding(8.dp), tint = p.sub)
                            }
                        }
                    }
                }
            }
        }
    }

    // The dialog is composed outside the Column so it overlays the whole screen while a record is
    // being edited.
    editing?.let { rec ->
        var note by remember(rec.id) { mutableStateOf(rec.note) }
        AlertDialog(
            onDismissRequest = { editing = null },
            title = { Text("노트") },
            text = {
                OutlinedTextField(
                    value = note, onValueChange = { note = it },
                    singleLine = false,
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    m.history.update(rec.copy(note = note))
                    editing = null
                }) { Text("저장") }
            },
            dismissButton = { TextButton(onClick = { editing = null }) { Text("취소") } },
        )
    }
}
