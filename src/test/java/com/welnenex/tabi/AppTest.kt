/*
 * Drives MainActivity under Robolectric through Compose and Espresso, reading state from the same
 * Model the screen uses. Host.Rule has the lower order, so it wraps the compose rule and its setup
 * runs before the activity launches. Voice tests tap 말하기, end recognition with Host.hear and wait
 * on Model.phase through rule.until. Only then do they check on-screen text, history records and
 * server.asked. Two tests set the tabi.server property to a socket that never answers, or to a
 * refused port, to exercise cancelling and the offline fallback.
 */
package com.welnenex.tabi

import android.Manifest
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.widget.EditText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.test.espresso.Espresso.onView
import androidx.test.espresso.action.ViewActions.replaceText
import androidx.test.espresso.matcher.RootMatchers.isDialog
import androidx.test.espresso.matcher.ViewMatchers.isAssignableFrom
import com.welnenex.tabi.Host.until
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread
import kotlinx.coroutines.job
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer

/** The main screen's jobs, through MainActivity and App. */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    @get:Rule(order = 0) val host = Host.Rule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    private val server get() = host.server
    /**
     * This is a getter rather than a field, so each use looks the Model up from the current
     * activity. It never runs before the activity exists.
     */
    private val m get() = ViewModelProvider(rule.activity)[Model::class.java]

    /**
     * Skips the typing dialog by calling translateTyped on the UI thread, and returns only once
     * the Model reaches the RESULT phase.
     */
    private fun typed(text: String) {
        rule.runOnUiThread { m.translateTyped(text) }
        rule.until { m.phase == Phase.RESULT }
    }

    @Test fun startsOnTheMainScreen() {
        rule.onNodeWithText("한국어").assertExists()
        rule.onNodeWithText("English").assertExists()
        rule.onNodeWithText("기록").assertExists()
        rule.onNodeWithText("상대 언어 · 영어").assertExists()
        rule.onNodeWithText("직접 입력").assertExists()
    }

    @Test fun voiceIsTranslatedAndKeptWithTheRecording() {
        rule.onNodeWithContentDescription("말하기").performClick()
        rule.until { ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null }
        rule.onNodeWithText(EN_W.speakNow).assertExists()
        // Back is pressed while the listening overlay is up. The result that still arrives
        // afterwards shows that back does not end the recognition session.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        Host.hear("where is the station")
        rule.until { m.phase == Phase.RESULT }
        // A question mark is added to the heard text before it is translated: "where is the
        // station" becomes "where is the station?".
        rule.onNodeWithText("[en→ko] where is the station?").assertExists()
        val r = m.history.items.single()
        assertEquals("where is the station?", r.foreign)
        // A WAV header is 44 bytes, so a longer file shows the recording kept audio data.
        // PartsTest checks the header itself.
        assertTrue(m.history.audioFile(r.audio!!).length() > 44)
    }

    @Test fun microphoneIsAskedForAndRefusalStartsNothing() {
        shadowOf(Host.app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        rule.onNodeWithContentDescription("말하기").performClick()
        val asked = shadowOf(rule.activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), asked.requestedPermissions.toList())
        val mic = arrayOf(Manifest.permission.RECORD_AUDIO)
        rule.runOnUiThread { rule.activity.onRequestPermissionsResult(asked.requestCode, mic, intArrayOf(PackageManager.PERMISSION_DENIED)) }
        assertEquals(Phase.IDLE, m.phase)
        shadowOf(Host.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        rule.onNodeWithContentDescription("말하기").performClick()
        // lastRequestedPermission is unchanged, which shows the second tap, made with the
        // permission granted, asked for nothing new and went straight to LISTENING.
        assertEquals(asked, shadowOf(rule.activity).lastRequestedPermission)
        assertEquals(Phase.LISTENING, m.phase)
        rule.until { ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null }
        m.stopListening()
        // Stopping and then delivering an empty hearing returns the Model to IDLE before the test
        // ends.
        Host.hear("")
        rule.until { m.phase == Phase.IDLE }
    }

    @Test fun nothingHeardShowsNotHeard() {
        rule.onNodeWithContentDescription("말하기").performClick()
        rule.until { ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null }
        m.stopListening()
        Host.hear("")
        rule.until { m.phase == Phase.IDLE }
        // An empty hearing shows the notHeard text and adds no record to history.
        rule.onNodeWithText(EN_W.notHeard).assertExists()
        assertTrue(m.history.items.isEmpty())
    }

    @Test fun typedTextIsTranslated() {
        rule.onNodeWithText("직접 입력").performClick()
        rule.waitForIdle()
        // The typing box is a dialog holding a View EditText, so Espresso must look in the dialog
        // root to find it.
        onView(isAssignableFrom(EditText::class.java)).inRoot(isDialog()).perform(replaceText("good morning"))
        rule.onNodeWithText("번역").performClick()
        rule.until { m.phase == Phase.RESULT }
        rule.onNodeWithText("[en→ko] good morning").assertExists()
    }

    @Test fun resultRetranslatesAndTogglesTheQuestion() {
        typed("I am here")
        // On the result screen the EditText sits in the main window, so no dialog root is needed
        // here.
        onView(isAssignableFrom(EditText::class.java)).perform(replaceText("I am there"))
        rule.onNodeWithText("다시 번역").performClick()
        rule.until { m.output == "[en→ko] I am there" }
        // Once the question mark is on, the button label flips from ▶ to ◀.
        rule.onNodeWithText("질문으로 ▶").performClick()
        rule.until { m.output == "[en→ko] I am there?" }
        rule.onNodeWithText("질문으로 ◀").assertExists()
    }

    @Test fun resultCopiesSavesAndSpeaksAgain() {
        typed("thank you")
        rule.onNodeWithContentDescription("복사").performClick()
        val clip = (rule.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals("[en→ko] thank you", clip.getItemAt(0).text)
        rule.onNodeWithContentDescription("복사됨").assertExists()
        rule.onNodeWithContentDescription("저장").performClick()
        assertTrue(m.history.items.single().saved)
        rule.onNodeWithContentDescription("저장됨").assertExists()
        rule.until { m.player != null }
        m.stopSpeaking()
        rule.onNodeWithContentDescription("다시 듣기").performClick()
        rule.until { m.player != null }
        // One "fast" request is followed by two "tts" requests: one for the playback that starts
        // by itself after the result, and one for 다시 듣기. stopSpeaking between them lets the second
        // wait see a new player.
        assertEquals(listOf("fast", "tts", "tts"), server.asked)
        // The speed control is scrolled into view before it is opened. Choosing 1.5배속 sets
        // Model.speed to exactly 1.5.
        rule.onNodeWithText("1배속").performScrollTo().performClick()
        rule.onNodeWithText("1.5배속").performClick()
        assertEquals(1.5, m.speed, 0.0)
    }

    @Test fun koreanSpeakerGetsTheMeaningTheReadingAndPlainTone() {
        rule.runOnUiThread { m.choose(true) }
        typed("밥 먹었어요")
        rule.until { m.meaning.isNotEmpty() }
        // With the Korean side speaking, meaning holds the output translated back again, so the
        // tags appear nested.
        rule.onNodeWithText("[en→ko] [ko→en] 밥 먹었어요").assertExists()
        rule.until { m.reading.isNotEmpty() }
        rule.onNodeWithText("[크오→에느] 밥 먹었어요").assertExists()
        // The reading is also stored on the history record, not only shown on screen.
        assertEquals("[크오→에느] 밥 먹었어요", m.history.items.single().reading)
        rule.onNodeWithText("반말").performScrollTo().performClick()
        // The 반말 tag in the output shows that the tone change went to the server with that tone,
        // and polite becomes "low".
        rule.until { m.phase == Phase.RESULT && m.output == "[ko→en 반말] 밥 먹었어요" }
        assertEquals("low", m.polite)
    }

    @Test fun suggestedReplyBecomesTheKoreanSidesSentence() {
        rule.runOnUiThread { m.changeSuggest(true) }
        typed("are you hungry")
        rule.until { m.replies.isNotEmpty() }
        // Tapping a suggested reply switches to the Korean speaker. The output shows the reply's
        // foreign form.
        rule.onNodeWithText("답 1: are you hungry").performScrollTo().performClick()
        assertTrue(m.speakerKo)
        assertEquals("[en] reply 1 to are you hungry", m.output)
        // Items run newest first, so first() is the record holding the chosen reply as its ko
        // text.
        assertEquals("답 1: are you hungry", m.history.items.first().ko)
    }

    @Test fun switchingSpeakerKeepsEachSidesResult() {
        typed("hello")
        rule.onNodeWithText("한국어").performClick()
        // Switching to the Korean side, which has no result yet, goes to IDLE. Switching back
        // brings back the English side's earlier result.
        rule.until { m.speakerKo && m.phase == Phase.IDLE }
        rule.onNodeWithText("English").performClick()
        rule.until { !m.speakerKo }
        rule.onNodeWithText("[en→ko] hello").assertExists()
    }

    @Test fun progressPillCancels() {
        // The backlog of 1 lets the connection open while nothing reads from it or answers. The
        // request therefore hangs, and the progress pill is still up when cancel is tapped.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { silent ->
            System.setProperty("tabi.server", "http://127.0.0.1:${silent.localPort}/")
            rule.runOnUiThread { m.translateTyped("hello") }
            rule.onNodeWithText(EN_W.cancel).performClick()
            // Only after the cancel does the slow server end each connection it was sent.
            thread { runCatching { while (true) silent.accept().close() } }
            // Waits until viewModelScope has no child jobs left, meaning the cancelled request has
            // fully wound down. Only then does it check that no error and no record were left
            // behind.
            rule.until { m.viewModelScope.coroutineContext.job.children.none() }
            assertEquals(Phase.IDLE, m.phase)
            assertEquals("", m.error)
            assertTrue(m.history.items.isEmpty())
        }
    }

    @Test fun offlinePacksTranslateWhenTheServerFails() {
        // Nothing normally listens on port 1, so the connection is refused and the first
        // translation fails with the error text.
        System.setProperty("tabi.server", "http://127.0.0.1:1/")
        rule.runOnUiThread { m.translateTyped("hello") }
        rule.until { m.phase == Phase.IDLE && m.error.isNotEmpty() }
        rule.onNodeWithText("번역하지 못했어요. 다시 시도해 주세요.").assertExists()
        rule.runOnUiThread { m.downloadLanguage() }
        rule.until { m.installed }
        typed("hello")
        assertEquals("[en→ko] hello", m.output)
        // After downloadLanguage installs the pack, the same input translates without the server,
        // and the engine label says 오프라인 팩.
        assertEquals("오프라인 팩", m.engine)
    }
}
