package com.welnenex.tabi

import android.app.NotificationManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.speech.tts.TextToSpeech
import android.view.View
import android.widget.EditText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.test.espresso.Espresso.onView
import androidx.test.espresso.matcher.RootMatchers.isDialog
import androidx.test.espresso.matcher.ViewMatchers.isAssignableFrom
import com.welnenex.tabi.Host.until
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowTextToSpeech

/** Settings (상대 언어 footer), through MainActivity and App. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * Order 0 makes Host.start clear settings and set the server address before MainActivity
     * launches; otherwise the activity could read values left by an earlier test.
     */
    @get:Rule(order = 0) val host = Host.Rule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    private val m get() = ViewModelProvider(rule.activity)[Model::class.java]

    /**
     * The footer label is built from the current partner's Korean name, so it matches whichever
     * partner is set.
     */
    private fun open() = rule.onNodeWithText("상대 언어 · ${m.partner.ko}").performClick()

    @Test fun pickingAPartnerClosesSettingsAndChangesTheBar() {
        open()
        rule.onNodeWithText("日本語").performClick()
        rule.onNodeWithText("설정").assertDoesNotExist()
        rule.onNodeWithText("상대 언어 · 일본어").assertExists()
        rule.onNodeWithText("日本語").assertExists()
        // The choice is stored as the language code under "partner".
        assertEquals("ja", Prefs.get("partner", ""))
    }

    @Test fun offlinePackDownloadsAndShowsInstalled() {
        open()
        rule.onNodeWithText("영어 오프라인 팩 받기").performClick()
        // The download finishes asynchronously, so until polls m.installed for up to 15 seconds.
        rule.until { m.installed }
        rule.onNodeWithText("영어 오프라인 팩 받음").assertExists()
    }

    @Test fun chosenVoiceIsStoredAndSpeaksTheSample() {
        open()
        rule.onNodeWithText("1 여성 · 부드럽고 다정한 (기본)").performClick()
        rule.onNodeWithText("2 남성 · 빠르고 힘찬").performClick()
        // Picking the second voice stores its id for English.
        assertEquals("52e0660e03fe4f9a8d2336f67cab5440", Voices.chosen("en"))
        // Choosing a voice fetches a sample, so the server must have seen exactly one request, to
        // tts, and a player must exist.
        rule.until { host.server.asked == listOf("tts") && m.player != null }
        rule.onNodeWithText("1 여성 · 밝고 친근한 (기본)").performClick()
        rule.onNodeWithText("폰 기본 목소리").performClick()
        // Robolectric's TextToSpeech never initialises by itself; firing onInit with SUCCESS lets
        // the phone-voice sample be spoken.
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        assertEquals("안녕하세요. 이렇게 읽어 드릴게요.", tts.lastSpokenText)
    }

    @Test fun switchesStoreTheirSettings() {
        open()
        // Switches are taken in tree order (polite default, suggestions, lock card), so a switch
        // added above them shifts these indexes.
        val switches = rule.onAllNodes(isToggleable())
        switches[0].performScrollTo().performClick()
        assertFalse(m.defaultPolite)
        switches[1].performScrollTo().performClick()
        assertTrue(m.suggest)
        switches[2].performScrollTo().performClick()
        assertTrue(m.lockCard)
        val nm = rule.activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Turning the lock card on posts one notification, and turning it off removes it.
        assertEquals(1, shadowOf(nm).allNotifications.size)
        switches[2].performClick()
        assertTrue(shadowOf(nm).allNotifications.isEmpty())
    }

    /**
     * Native graphics makes draw produce real pixels for the luminance check below.
     */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun themeAndLookRecolourTheAppAndBackCloses() {
        open()
        rule.onNodeWithText("산호·남색").performScrollTo().performClick()
        assertEquals(1, Prefs.int("theme", 0))
        rule.onNodeWithText("어둡게").performScrollTo().performClick()
        assertEquals(2, Prefs.int("look", 0))
        // The back dispatcher is called on the UI thread.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.onNodeWithText("설정").assertDoesNotExist()
        open()
        rule.onNodeWithContentDescription("닫기").performClick()
        rule.onNodeWithText("설정").assertDoesNotExist()
        // Material's own parts follow the look too: the typing dialog is dark, so typed text can be read.
        rule.onNodeWithText("직접 입력").performClick()
        rule.waitForIdle()
        lateinit var dialog: View
        onView(isAssignableFrom(EditText::class.java)).inRoot(isDialog()).check { v, _ -> dialog = v.rootView }
        val shot = Bitmap.createBitmap(dialog.width, dialog.height, Bitmap.Config.ARGB_8888).also { dialog.draw(Canvas(it)) }
        val pixels = IntArray(shot.width * shot.height).also { shot.getPixels(it, 0, shot.width, 0, 0, shot.width, shot.height) }
        // Only fully opaque pixels count, so transparent edges and shadows are left out; with 1000
        // opaque pixels, at least 501 must have luminance below 0.5.
        val surface = pixels.filter { Color.alpha(it) == 255 }
        assertTrue(surface.count { Color.luminance(it) < 0.5f } > surface.size / 2)
    }
}
