/*
 * Exercises History directly against the app's files directory, which clean() empties before each
 * test so every History starts empty. Some tests write history.json themselves, either to preload
 * 2000 records or to leave an unreadable file. Opening a second History(app) confirms what was
 * written to disk.
 */
package com.welnenex.tabi

import java.io.File
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** History's rules: duplicates, the cap, readings, CSV and an unreadable file. */
@RunWith(RobolectricTestRunner::class)
class HistoryRulesTest {
    private val app get() = Host.app

    @Before fun clean() { app.filesDir.listFiles()?.forEach { it.deleteRecursively() } }

    @Test fun duplicateUpdatesTheRecordAndKeepsItsRecording() {
        val h = History(app)
        val id = h.add("안녕", "hello", "en", "", "a.wav", false)
        // When ko, foreign, lang and the last flag all match, add returns the existing id and
        // takes the new reading. A null audio does not clear a.wav.
        assertEquals(id, h.add("안녕", "hello", "en", "헬로", null, false))
        assertEquals("헬로", h.items.single().reading)
        assertEquals("a.wav", h.items.single().audio)
        // Only the last argument differs here (true), and that is enough to make a second record.
        h.add("안녕", "hello", "en", "", null, true)
        assertEquals(2, h.items.size)
        assertEquals(2, History(app).items.size)
    }

    @Test fun capRemovesTheOldestWithItsRecordingUnlessShared() {
        // 1998 filler records plus the 2 below make 2000, the cap. The list is stored newest
        // first, so 가, at the end, is the oldest.
        val filler = List(1998) { Record(ko = "$it", foreign = "$it", lang = "en") }
        val oldest = listOf(Record(ko = "나", foreign = "b", lang = "en", audio = "shared.wav"),
            Record(ko = "가", foreign = "a", lang = "en", audio = "old.wav"))
        File(app.filesDir, "history.json").writeText(Json.encodeToString(filler + oldest))
        val h = History(app)
        val old = h.audioFile("old.wav").apply { parentFile!!.mkdirs(); writeText("x") }
        val shared = h.audioFile("shared.wav").apply { writeText("x") }
        // The 2001st record pushes out the last one, 가, and its old.wav file is deleted with it.
        h.add("다", "c", "en", "", "shared.wav")
        assertEquals(2000, h.items.size)
        assertFalse(old.exists())
        assertTrue(h.items.none { it.ko == "가" })
        // The next add pushes out 나, but shared.wav survives because the newer 다 record still
        // points to it.
        h.add("라", "d", "en", "")
        assertTrue(h.items.none { it.ko == "나" })
        assertTrue(shared.exists())
    }

    @Test fun readingGoesToTheNewestMatchOnly() {
        val h = History(app)
        h.add("하나", "one", "en", "")
        h.add("하나요", "one", "en", "")
        // setReading matches on the foreign text and sets only the first match, 하나요, which is the
        // newest. 하나 keeps an empty reading.
        h.setReading("원", "one")
        assertEquals(listOf("원", ""), h.items.map { it.reading })
    }

    @Test fun csvQuotesEveryField() {
        val h = History(app)
        val id = h.add("그는 \"네\"라고", "he said \"yes\", ok", "en", "")
        h.update(h.items.single { it.id == id }.copy(saved = true, note = "메모"))
        val lines = h.csv().lines()
        assertEquals("날짜,한국어,외국어,발음,저장,메모", lines[0])
        // Every field, empty ones included, is wrapped in quotes, and inner quotes are doubled. A
        // saved record shows ★. The date column comes first, so only the end of the line is
        // compared.
        assertTrue(lines[1].endsWith(",\"그는 \"\"네\"\"라고\",\"he said \"\"yes\"\", ok\",\"\",\"★\",\"메모\""))
    }

    /**
     * JSON that cannot be parsed gives an empty list rather than an exception. The next add
     * rewrites the file so that a fresh History reads it back.
     */
    @Test fun unreadableFileStartsEmptyAndIsOverwritten() {
        File(app.filesDir, "history.json").writeText("{not json")
        val h = History(app)
        assertTrue(h.items.isEmpty())
        h.add("네", "yes", "en", "")
        assertEquals("yes", History(app).items.single().foreign)
    }
}
