/*
 * Tests Model directly, with no activity, against the TranslationServer from Host.start, which is
 * closed after each test. Calls run on the test thread. settle then idles the main looper every 5
 * ms until the phase leaves BUSY or 10 seconds pass, so that asynchronous work lands before the
 * assertions run.
 */
package com.welnenex.tabi

import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.TranslationServer

/** Model's rules: the tone cache, the question toggle, switching sides and outside requests. */
@RunWith(RobolectricTestRunner::class)
class ModelTest {
    private lateinit var server: TranslationServer
    private lateinit var m: Model

    @Before fun start() { server = Host.start(); m = Model(Host.app) }
    @After fun stop() = server.close()

    private fun settle() {
        val end = System.currentTimeMillis() + 10_000
        // A timeout returns quietly while the phase is still BUSY. The assertion that follows is
        // what fails.
        do { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5) } while (m.phase == Phase.BUSY && System.currentTimeMillis() < end)
    }

    private fun typed(text: String) { m.translateTyped(text); settle() }

    @Test fun politeRestoresACachedToneAndConvertsKoreanInTheApp() {
        // A Korean result is set up by hand. "low" converts 감사합니다 to 고마워 inside the app, and
        // "high" restores the earlier output and clears the engine label. Neither asks the server
        // anything.
        m.input = "Thank you"; m.output = "감사합니다"; m.outputCode = "ko"; m.phase = Phase.RESULT
        m.changePolite("low")
        assertEquals("고마워", m.output)
        assertEquals("앱 내 말투 변환", m.engine)
        m.changePolite("high")
        assertEquals("감사합니다", m.output)
        assertEquals("", m.engine)
        assertEquals(listOf<String>(), server.asked)
    }

    @Test fun questionToggleAddsAndRemovesTheMarksOfEachLanguage() {
        m.pickPartner(Partner.ES)
        typed("Hola.")
        m.toggleQuestion(); settle()
        // Spanish adds the opening ¿ and replaces the period. A second toggle restores "Hola.".
        assertEquals("¿Hola?", m.input)
        m.toggleQuestion(); settle()
        assertEquals("Hola.", m.input)
        m.pickPartner(Partner.JA)
        typed("はい。")
        m.toggleQuestion(); settle()
        // Japanese uses the full-width ？ and, on the way back, restores 。.
        assertEquals("はい？", m.input)
        m.toggleQuestion(); settle()
        assertEquals("はい。", m.input)
        typed("Wow!?")
        m.toggleQuestion(); settle()
        // On "Wow!?" the toggle removes only the ?.
        assertEquals("Wow!", m.input)
    }

    @Test fun sidesCanNotSwitchWhileBusyAndANewPartnerDropsTheirResults() {
        m.translateTyped("hello")
        m.choose(true)
        // choose is ignored while a translation is BUSY.
        assertFalse(m.speakerKo)
        settle()
        m.choose(true)
        m.pickPartner(Partner.VI)
        m.choose(false)
        assertEquals(Phase.IDLE, m.phase)
        // After the partner changes to VI, the foreign side has no result left, so it shows IDLE
        // with empty output.
        assertEquals("", m.output)
    }

    @Test fun outsideRequestIsRefusedWhileBusy() {
        m.translateTyped("hello")
        // While busy, handle returns false and leaves the partner as it was.
        assertFalse(m.handle("ko", "ja", null))
        assertEquals(Partner.EN, m.partner)
        settle()
        // Once idle, the unknown language "xx" still switches to the Korean side, but the partner
        // stays EN.
        assertTrue(m.handle("ko", "xx", ""))
        assertTrue(m.speakerKo)
        assertEquals(Partner.EN, m.partner)
    }
}
