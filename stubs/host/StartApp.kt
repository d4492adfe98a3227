// The start command's launcher (README): Robolectric is the host, so this starts MainActivity under
// it with the stand-ins of stubs/ on this machine, as an outside request when side, language or
// text are given (-Dtabi.side, -Dtabi.lang, -Dtabi.text; -Dtabi.say is what the microphone hears
// when it listens), waits until the work it started is done, prints the texts the screen shows and
// writes a screenshot of the window to target/tabi.png.
package com.welnenex.tabi

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import com.welnenex.tabi.Host.until
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSpeechRecognizer

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
class StartApp {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun run() = Host.start().use {
        val intent = Intent(Host.app, MainActivity::class.java)
        for (k in listOf("side", "lang", "text")) System.getProperty("tabi.$k")?.let { intent.putExtra(k, it) }
        ActivityScenario.launch<MainActivity>(intent).use { scenario ->
            lateinit var m: Model
            scenario.onActivity { m = ViewModelProvider(it)[Model::class.java] }
            if (m.phase == Phase.LISTENING) {
                rule.until { ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null }
                m.stopListening()
                Host.hear(System.getProperty("tabi.say") ?: "")
            }
            rule.until(30_000) { m.phase != Phase.LISTENING && m.phase != Phase.BUSY }
            rule.waitForIdle()
            val texts = rule.onAllNodes(SemanticsMatcher("text") { SemanticsProperties.Text in it.config }, true)
                .fetchSemanticsNodes().flatMap { n -> n.config[SemanticsProperties.Text].map { it.text } }
            println("── screen ──\n" + texts.joinToString("\n"))
            scenario.onActivity { a ->
                val v = a.window.decorView
                val bitmap = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
                v.draw(Canvas(bitmap))
                File("target/tabi.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            println("screenshot: target/tabi.png")
        }
    }
}
