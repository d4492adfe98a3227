// Stand-in for the translation server that Api.kt talks to, which can't be had here. A small HTTP
// server on a free loopback port, started by the README's start command and by the tests, that
// answers Api's POSTs in the shapes Api decodes. Each answer is computed from the request; no
// language model is behind it, so a "translation" is the text marked with its language pair.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlin.math.PI
import kotlin.math.sin
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class TranslationServer : AutoCloseable {
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** What Api's base address is set to (system property tabi.server). */
    val base: String get() = "http://127.0.0.1:${http.address.port}/"

    /** The paths asked for, in order. */
    val asked = mutableListOf<String>()

    init {
        http.createContext("/") { answer(it) }
        http.start()
    }

    private fun answer(ex: HttpExchange) {
        val path = ex.requestURI.path.substringAfterLast('/')
        synchronized(asked) { asked += path }
        val body = runCatching { Json.parseToJsonElement(ex.requestBody.readBytes().decodeToString()).jsonObject }.getOrNull()
        val out = body?.let { runCatching { reply(path, it) }.getOrNull() }
        if (out == null) {
            ex.sendResponseHeaders(400, -1)
        } else {
            ex.sendResponseHeaders(200, out.size.toLong())
            ex.responseBody.use { it.write(out) }
        }
        ex.close()
    }

    private fun JsonObject.str(key: String) = getValue(key).jsonPrimitive.content

    private fun reply(path: String, b: JsonObject): ByteArray? = when (path) {
        "fast" -> {
            b.getValue("context").jsonArray
            val plain = if (b.str("polite") == "low") " 반말" else ""
            json("text" to "[${b.str("source")}→${b.str("target")}$plain] ${b.str("text")}", "by" to "groq")
        }
        "papago" -> json("text" to "[${b.str("source")}→${b.str("target")}] ${b.str("text")}")
        "extra" -> {
            val text = b.str("text")
            val lang = b.str("lang")
            when (b.str("mode")) {
                "reading" -> json("reading" to hangul(text))
                "replies" -> buildJsonObject {
                    put("reading", JsonPrimitive(hangul(text)))
                    put("replies", buildJsonArray {
                        for (i in 1..3) add(buildJsonObject {
                            val answer = "reply $i to $text"
                            put("ko", JsonPrimitive("답 $i: $text"))
                            put("text", JsonPrimitive("[$lang] $answer"))
                            put("reading", JsonPrimitive(hangul(answer)))
                        })
                    })
                }.toString().toByteArray()
                else -> null
            }
        }
        "tts" -> wav(b.str("text"), b.str("voice"))
        else -> null
    }

    private fun json(vararg pairs: Pair<String, String>) =
        buildJsonObject { for ((k, v) in pairs) put(k, JsonPrimitive(v)) }.toString().toByteArray()

    /** A rough Hangul reading, letter by letter, of Latin text. */
    private fun hangul(text: String): String {
        val sounds = mapOf('a' to "아", 'b' to "브", 'c' to "크", 'd' to "드", 'e' to "에", 'f' to "프", 'g' to "그",
            'h' to "흐", 'i' to "이", 'j' to "즈", 'k' to "크", 'l' to "르", 'm' to "므", 'n' to "느", 'o' to "오",
            'p' to "프", 'q' to "크", 'r' to "르", 's' to "스", 't' to "트", 'u' to "우", 'v' to "브", 'w' to "우",
            'x' to "스", 'y' to "이", 'z' to "즈")
        return text.lowercase().split(Regex("\\s+")).filter { it.isNotEmpty() }
            .joinToString(" ") { w -> w.map { sounds[it] ?: it.toString() }.joinToString("") }
    }

    /** 16 kHz mono WAV: 60 ms of tone a character, its pitch chosen by the voice. */
    private fun wav(text: String, voice: String): ByteArray {
        val samples = 16_000 * 60 / 1000 * text.length
        val hz = 180.0 + (voice.hashCode() and 0xff)
        val data = ByteArrayOutputStream()
        for (i in 0 until samples) {
            val v = (sin(2 * PI * hz * i / 16_000) * 8000).toInt()
            data.write(v and 0xff); data.write((v shr 8) and 0xff)
        }
        fun le(v: Int, n: Int) = ByteArray(n) { ((v shr (8 * it)) and 0xff).toByte() }
        val pcm = data.toByteArray()
        return "RIFF".toByteArray() + le(36 + pcm.size, 4) + "WAVEfmt ".toByteArray() + le(16, 4) + le(1, 2) + le(1, 2) +
            le(16_000, 4) + le(32_000, 4) + le(2, 2) + le(16, 2) + "data".toByteArray() + le(pcm.size, 4) + pcm
    }

    override fun close() = http.stop(0)
}
