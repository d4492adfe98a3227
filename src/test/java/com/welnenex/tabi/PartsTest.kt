/*
 * Runs Listener and Api against the server from Host.start, which use closes at the end of each
 * test. until idles the main looper every 5 ms and fails through check after 10 seconds.
 * Listener.start takes a locale, an optional recording file and two callbacks, the last of which
 * receives the heard text. Calling stop and then Host.hear ends a session.
 */
package com.welnenex.tabi

import android.os.Looper
import android.speech.SpeechRecognizer
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer

/** The recording's WAV header and the server's error answers. */
@RunWith(RobolectricTestRunner::class)
class PartsTest {
    private fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) { check(System.currentTimeMillis() < end); shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5) }
    }

    @Test fun partnersRecordingIsAWavWithItsHeader() = Host.start().use {
        val file = File(Host.app.filesDir, "t.wav")
        var heard: String? = null
        val l = Listener(Host.app)
        l.start("en-US", file, {}) { heard = it }
        until { ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null }
        // Gives the recorder time to collect samples before stop, which the data size check at the
        // end depends on.
        Thread.sleep(300)
        l.stop()
        Host.hear("hello")
        until { heard != null }
        assertEquals("hello", heard)
        val b = ByteBuffer.wrap(file.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        fun tag(at: Int) = String(file.readBytes(), at, 4)
        assertEquals("RIFF", tag(0)); assertEquals("WAVE", tag(8)); assertEquals("fmt ", tag(12)); assertEquals("data", tag(36))
        // RIFF size is the file length minus the 8 bytes of the RIFF tag and size field.
        assertEquals(b.capacity() - 8, b.getInt(4))
        // The fmt chunk is 16 bytes long, format 1 is PCM, and there is 1 channel.
        assertEquals(16, b.getInt(16)); assertEquals(1, b.getShort(20).toInt()); assertEquals(1, b.getShort(22).toInt())
        // 16,000 samples per second × 1 channel × 2 bytes gives a byte rate of 32,000.
        assertEquals(16_000, b.getInt(24)); assertEquals(32_000, b.getInt(28))
        assertEquals(2, b.getShort(32).toInt()); assertEquals(16, b.getShort(34).toInt())
        // Data size is the file length minus the 44-byte header, and it must be above zero.
        assertEquals(b.capacity() - 44, b.getInt(40))
        assertTrue(b.getInt(40) > 0)
    }

    @Test fun stopBetweenTurnsEndsTheSessionAtOnce() = Host.start().use {
        var heard: String? = null
        val l = Listener(Host.app)
        l.start("en-US", null, {}) { heard = it }
        until { ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null }
        // An ERROR_NO_MATCH between turns, followed by stop, ends the session at once with empty
        // text.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
        l.stop()
        until { heard != null }
        assertEquals("", heard)
    }

    @Test fun serverErrorAnswerFailsTheCall() = Host.start().use {
        val e = assertThrows(IllegalStateException::class.java) {
            // Asking for the "unknown" kind gets a 400 answer, which surfaces as
            // IllegalStateException with the message 서버 400.
            runBlocking { Api.extra("hello", "en", "unknown", emptyList()) }
        }
        assertEquals("서버 400", e.message)
    }
}
