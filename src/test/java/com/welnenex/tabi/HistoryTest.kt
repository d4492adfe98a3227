/*
 * Drives the history screen opened from the 기록 footer. Records are seeded through m.history before
 * the screen opens, and rows are counted by their 열기 buttons. Tests cover the filters and the date
 * header, and opening a record back into the main screen with its tone and reading. They also
 * cover per-row actions, swipe delete, CSV sharing, closing with back, and the dictionary entry on
 * selected text. The selection test walks the View tree because the record's text is a selectable
 * TextView, not a Compose node.
 */
package com.welnenex.tabi

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.Selection
import android.text.Spannable
import android.view.ActionMode
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.lifecycle.ViewModelProvider
import com.welnenex.tabi.Host.until
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** The history screen (기록 footer), through MainActivity and App. */
@RunWith(RobolectricTestRunner::class)
class HistoryTest {
    @get:Rule(order = 0) val host = Host.Rule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    private val m get() = ViewModelProvider(rule.activity)[Model::class.java]

    private fun open() {
        rule.onNodeWithText("기록").performClick()
        // waitForIdle lets the history screen finish composing before the test queries its nodes.
        rule.waitForIdle()
    }

    /**
     * Each row has its own 열기 button, so their count is the number of rows the current filters
     * show.
     */
    private fun rows() = rule.onAllNodesWithText("열기").fetchSemanticsNodes().size

    @Test fun filtersBySavedAndLanguageUnderDateHeaders() {
        m.history.add("안녕", "hello", "en", "")
        val ja = m.history.add("고마워", "ありがとう", "ja", "")
        m.history.update(m.history.items.first { it.id == ja }.copy(saved = true))
        open()
        // Both records were added today, so they fall under a single 오늘 header.
        rule.onNodeWithText("오늘").assertExists()
        assertEquals(2, rows())
        // The saved-only filter leaves just the ja record, the only one marked saved.
        rule.onNodeWithText("저장한 표현").performClick()
        assertEquals(1, rows())
        rule.onAllNodesWithText("전체")[0].performClick()
        // After resetting to 전체, the 영어 filter is applied. More than one node carries 영어, so
        // onLast picks the filter option and the en record alone remains.
        rule.onAllNodesWithText("영어").onLast().performClick()
        assertEquals(1, rows())
    }

    @Test fun openingARecordRestoresItsLastTone() {
        rule.runOnUiThread { m.translateTyped("hello") }
        rule.until { m.phase == Phase.RESULT }
        rule.runOnUiThread { m.changePolite("low") }
        rule.until { m.output == "[en→ko 반말] hello" }
        rule.runOnUiThread { m.choose(true) }
        open()
        rule.onNodeWithText("열기").performClick()
        // The record kept the tone from the later 반말 change. Opening it from the Korean side
        // brings back that output and sets polite to "low" again.
        rule.onNodeWithText("[en→ko 반말] hello").assertExists()
        assertEquals("low", m.polite)
    }

    @Test fun openingAKoreanSpeakersRecordKeepsItsReading() {
        rule.runOnUiThread { m.choose(true) }
        // Spanish is read in the app at once; the English reading comes later from the server.
        for (p in listOf(Partner.ES, Partner.EN)) {
            rule.runOnUiThread { m.pickPartner(p); m.translateTyped("사탕") }
            // The test waits for a non-empty reading as well as the result, so the reading exists
            // before the record is reopened.
            rule.until { m.phase == Phase.RESULT && m.reading.isNotEmpty() }
            val reading = m.reading
            open()
            // Index 0 is the newest row, the one just translated.
            rule.onAllNodesWithText("열기")[0].performClick()
            assertEquals(reading, m.reading)
        }
    }

    @Test fun rowPlaysReadsCopiesStarsNotesAndDeletes() {
        // The recording file is created under the history's audio folder before the record that
        // names it is added.
        m.history.audioFile("a.wav").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(100)) }
        m.history.add("어디예요?", "where is it", "en", "", "a.wav", false)
        val players = mutableListOf<ShadowMediaPlayer>()
        // Every MediaPlayer created is collected, so the test can check that exactly one was given
        // the recording's path.
        ShadowMediaPlayer.setCreateListener { _, shadow -> players += shadow }
        open()
        rule.onNodeWithContentDescription("상대방 목소리 다시 듣기").performClick()
        assertEquals(DataSource.toDataSource(m.history.audioFile("a.wav").path), players.single().dataSource)
        rule.onNodeWithText("한글 읽기 보기").performClick()
        // The reading is fetched on demand and written onto the record, which is what the wait
        // observes.
        rule.until { m.history.items.single().reading.isNotEmpty() }
        rule.onNodeWithText("우흐에르에 이스 이트").assertExists()
        rule.onNodeWithContentDescription("복사").performClick()
        val clip = (rule.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals("where is it", clip.getItemAt(0).text)
        rule.onNodeWithContentDescription("저장").performClick()
        assertTrue(m.history.items.single().saved)
        rule.onNodeWithText("메모").performClick()
        rule.onNodeWithText("노트").assertExists()
        rule.onNode(androidx.compose.ui.test.hasSetTextAction()).performTextInput("역 앞")
        rule.onNodeWithText("저장").performClick()
        rule.onNodeWithText("역 앞").assertExists()
        // 지우기 removes the record from history, not only from the screen.
        rule.onNodeWithContentDescription("지우기").performClick()
        assertTrue(m.history.items.isEmpty())
    }

    @Test fun swipeDeletesExportSharesCsvAndBackCloses() {
        m.history.add("네", "yes", "en", "")
        m.history.add("아니요", "no", "en", "")
        open()
        // Swiping left well past the row's width deletes the first row, the newest, 아니요. That
        // leaves 네 for the CSV check.
        rule.onAllNodesWithText("열기")[0].performTouchInput { swipeLeft(centerX, centerX - 900f) }
        rule.until { m.history.items.size == 1 }
        rule.onNodeWithContentDescription("파일 보내기").performClick()
        val chooser = shadowOf(Host.app).nextStartedActivity
        // The share goes through a chooser. The actual share intent is inside its EXTRA_INTENT,
        // and that intent carries the CSV's content Uri in EXTRA_STREAM.
        val uri = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            .getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("com.welnenex.tabi.files", uri.authority)
        // The CSV is written to a fixed name under cache/share, which is the file the Uri hands
        // out.
        val csv = java.io.File(Host.app.cacheDir, "share/tabi 기록.csv").readText()
        assertTrue(csv.contains("\"네\",\"yes\""))
        // Back closes the history screen rather than finishing the activity.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.waitForIdle()
        assertTrue(!m.showHistory)
    }

    @Test fun selectedWordOpensTheDictionary() {
        m.history.add("사전", "station", "en", "")
        open()
        val text = all(rule.activity.window.decorView).first { it is TextView && it.isTextSelectable && it.text.toString() == "station" } as TextView
        // Selects the first four letters of "station", which gives "stat".
        Selection.setSelection(text.text as Spannable, 0, 4)
        // A bare ActionMode to pass into the callback. Every method does nothing or returns null.
        val mode = object : ActionMode() {
            override fun setTitle(t: CharSequence?) {}
            override fun setTitle(r: Int) {}
            override fun setSubtitle(s: CharSequence?) {}
            override fun setSubtitle(r: Int) {}
            override fun setCustomView(v: View?) {}
            override fun invalidate() {}
            override fun finish() {}
            override fun getMenu(): Menu? = null
            override fun getTitle(): CharSequence? = null
            override fun getSubtitle(): CharSequence? = null
            override fun getCustomView(): View? = null
            override fun getMenuInflater(): MenuInflater? = null
        }
        // Clicking item Menu.FIRST takes the selected text, as "stat" on screen shows, and opens
        // the dictionary view with its 네이버 사전 entry.
        rule.runOnUiThread { text.customSelectionActionModeCallback.onActionItemClicked(mode, RoboMenuItem(Menu.FIRST)) }
        rule.waitForIdle()
        rule.onNodeWithText("stat").assertExists()
        rule.onNodeWithText("네이버 사전").assertExists()
    }

    /**
     * Depth-first list of a view followed by all of its descendants.
     */
    private fun all(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { all(v.getChildAt(it)) } else emptyList()
}
