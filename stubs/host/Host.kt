// Stand-in for the phone under Robolectric, the host here: what a device gives the app (the
// permissions granted, a speech recognition service, a microphone that hears a quiet tone, media
// playback) and the server stand-in started on this machine. The start command and the tests use it.
package com.welnenex.tabi

import android.Manifest
import android.app.Application
import android.content.Intent
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.os.Bundle
import android.os.Looper
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.google.mlkit.common.model.MlKitInitProvider
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.EmptyCoroutineContext
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSpeechRecognizer
import stubs.TranslationServer

/** What the phone gives the app under Robolectric: permissions, a speech service, a microphone, media. */
object Host {
    val app: Application get() = ApplicationProvider.getApplicationContext()

    /** Starts the server stand-in, points Api at it and sets up the phone. */
    fun start(): TranslationServer {
        // A new phone: no settings or files left from a run before, and ML Kit's provider started.
        // Robolectric keeps one process for every test, so the ViewModel factory's cached
        // Application (one per process on a phone) is dropped.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        app.getSharedPreferences("tabi", 0).edit().clear().commit()
        app.filesDir.listFiles()?.forEach { it.deleteRecursively() }
        // Robolectric also empties the main looper between tests. A UI dispatch that Compose had
        // posted there is lost with it, and the process's one AndroidUiDispatcher, still marked as
        // scheduled, would never post again (the snapshot changes it applies would wait for ever):
        // its marks are cleared and it is posted anew.
        val ui = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        for (mark in listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch"))
            AndroidUiDispatcher::class.java.getDeclaredField(mark).apply { isAccessible = true }.setBoolean(ui, false)
        ui.dispatch(EmptyCoroutineContext, Runnable {})
        Robolectric.setupContentProvider(MlKitInitProvider::class.java)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(RecognitionService.SERVICE_INTERFACE),
            ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = "speech"; name = "speech.Service" } })
        // The microphone hears a quiet tone, in real time.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(b: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
                Thread.sleep(size / 32L)
                for (i in 0 until size) b[offset + i] = if (i % 2 == 1) ((i / 2) % 16).toByte() else 0
                return size
            }
        })
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(500, 0) }
        return TranslationServer().also { System.setProperty("tabi.server", it.base) }
    }

    /** Host.start before each test (and before a rule that launches the activity), the server closed after. */
    class Rule : ExternalResource() {
        lateinit var server: TranslationServer
        override fun before() { server = start() }
        override fun after() = server.close()
    }

    /** Waits, running the main looper, until [done] holds. */
    fun ComposeTestRule.until(ms: Long = 15_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            waitForIdle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
    }

    /** The recogniser hears [text] and the session ends. */
    fun hear(text: String) {
        val r = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        val b = Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text)) }
        r.triggerOnPartialResults(b)
        r.triggerOnResults(b)
    }
}
