package com.welnenex.tabi

import android.content.Context
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * 번역 기록 — 최신이 앞, 최대 2000개.
 * 한국어·외국어·언어·화자가 같은 중복은 새로 쌓지 않고 기존 기록을 갱신한다.
 */
class History(context: Context) {

    private val file = File(context.filesDir, "history.json")

    /** 음성 기록의 녹음 저장 폴더 — 캐시(시스템 자동삭제 대상)가 아니라 영구 저장소 */
    private val audioDir = File(context.filesDir, "audio")
    fun audioFile(name: String) = File(audioDir, name)

    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    /**
     * A missing or unparsable file leaves the list empty; the next save then overwrites that file.
     */
    val items: SnapshotStateList<Record> = mutableStateListOf<Record>().also { list ->
        runCatching {
            val text = file.readText()
            list.addAll(json.decodeFromString<List<Record>>(text))
        }
    }

    /**
     * Write failures are swallowed, so memory can be ahead of disk.
     */
    private fun save() = runCatching {
        file.writeText(json.encodeToString(items.toList()))
    }

    fun add(ko: String, foreign: String, lang: String, reading: String, audio: String? = null, speakerKo: Boolean? = null): String {
        // 한국어·외국어·언어·화자가 같으면 새 기록 대신 기존 것을 갱신
        val dup = items.firstOrNull { it.ko == ko && it.foreign == foreign && it.lang == lang && it.sourceSpeakerKo == speakerKo }
        if (dup != null) {
            // audio가 null이면 기존 녹음을 유지한다
            update(dup.copy(reading = reading, audio = audio ?: dup.audio))
            return dup.id
        }
        val rec = Record(
            ko = ko,
            foreign = foreign,
            lang = lang,
            reading = reading,
            speakerKo = speakerKo,
            audio = audio,
        )
        // Newest goes to index 0, so lastIndex is always the oldest record.
        items.add(0, rec)
        // 상한 2000개 — 넘으면 가장 오래된 것부터 정리(음성이면 녹음 파일도 함께)
        while (items.size > 2000) remove(items[items.lastIndex])
        save()
        return rec.id
    }

    fun updateTranslation(id: String, ko: String, foreign: String, reading: String) {
        val r = items.firstOrNull { it.id == id } ?: return
        update(r.copy(ko = ko, foreign = foreign, reading = reading))
    }

    fun update(r: Record) {
        val i = items.indexOfFirst { it.id == r.id }
        // An unknown id is ignored and nothing is saved.
        if (i >= 0) { items[i] = r; save() }
    }

    fun remove(r: Record) {
        // 녹음 파일도 같이 지운다. 단 같은 파일을 공유하는 다른 기록이 남아 있으면 파일은 보존
        r.audio?.let { id -> if (items.none { it.id != r.id && it.audio == id }) audioFile(id).delete() }
        items.removeAll { it.id == r.id }
        save()
    }

    /** 기본 발음이 바뀌면, 그 뜻(외국어)을 가진 첫 번역의 음독을 새 값으로 반영 */
    fun setReading(reading: String, foreign: String) {
        // Only the first, newest, record with this foreign text is changed.
        val i = items.indexOfFirst { it.foreign == foreign }
        if (i >= 0) { items[i] = items[i].copy(reading = reading); save() }
    }

    /** CSV 내보내기 — 날짜, 한국어, 외국어, 발음, 저장, 메모 */
    fun csv(): String {
        val f = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.KOREA)
        // Quotes are doubled per CSV, so a"b becomes "a""b".
        fun q(s: String) = "\"" + s.replace("\"", "\"\"") + "\""
        val header = "날짜,한국어,외국어,발음,저장,메모"
        val body = items.joinToString("\n") { r ->
            listOf(f.format(Date(r.time)), r.ko, r.foreign, r.reading, if (r.saved) "★" else "", r.note)
                .joinToString(",") { q(it) }
        }
        return "$header\n$body"
    }
}
