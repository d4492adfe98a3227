/*
 * Sends JSON requests by POST to a translation server and turns the replies into Kotlin values.
 * Each public suspend function builds a JSON object from its arguments and hands it to raw with a
 * path under the base address. fast, papago and extra decode the UTF-8 reply into a small
 * serializable data class, while tts returns the reply bytes unchanged. raw does its blocking I/O
 * on Dispatchers.IO, so callers can use these functions from any coroutine.
 */
package com.welnenex.tabi

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject

object Api {
    private const val BASE = "https://tabi-translate.example/translation/api/"
    /** The server's address; the system property tabi.server points it elsewhere (e.g. a local stand-in). */
    private val base get() = System.getProperty("tabi.server") ?: BASE
    /**
     * With ignoreUnknownKeys, replies may carry fields the data classes lack. Because every
     * property also has a default, a missing field decodes to an empty value instead of failing.
     */
    private val json = Json { ignoreUnknownKeys = true }

    // JSON 본문을 POST하고 응답 바이트를 그대로 돌려준다. 200이 아니면 예외.
    private suspend fun raw(path: String, body: JsonObject, timeout: Int = 20000): ByteArray =
        withContext(Dispatchers.IO) {
            val conn = (URL(base + path).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = timeout
                readTimeout = timeout
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("X-Tabi", "1")
                setRequestProperty("Origin", "https://tabi-translate.example")
            }
            try {
                conn.outputStream.use { it.write(body.toString().toByteArray()) }
                // error() throws IllegalStateException, so any non-200 status reaches the caller
                // as an exception, and no partial body is returned.
                if (conn.responseCode != 200) error("서버 ${conn.responseCode}")
                conn.inputStream.use { it.readBytes() }
            } finally {
                // This runs on success and on every throw, so the connection is released even when
                // the write, the status check or the read fails.
                conn.disconnect()
            }
        }

    /**
     * by is nullable, so it decodes to null when the server leaves it out.
     */
    @Serializable data class Fast(val text: String = "", val by: String? = null)

    @Serializable data class Extra(val reading: String = "", val replies: List<Reply> = emptyList())

    @Serializable data class Reply(val ko: String = "", val text: String = "", val reading: String = "")

    @Serializable data class Papago(val text: String = "")

    // (언어, 문장) 쌍을 [{"language":…, "text":…}] 배열로 만든다.
    private fun ctx(context: List<Pair<String, String>>): JsonElement =
        buildJsonArray {
            /**
             * Pairs keep their list order, and an empty list gives an empty JSON array.
             */
            for ((l, t) in context) add(buildJsonObject {
                put("language", JsonPrimitive(l)); put("text", JsonPrimitive(t))
            })
        }

    suspend fun fast(text: String, from: String, to: String, context: List<Pair<String, String>>, polite: String): Fast {
        val body = buildJsonObject {
            put("text", JsonPrimitive(text))
            put("source", JsonPrimitive(from))
            put("target", JsonPrimitive(to))
            put("context", ctx(context))
            put("polite", JsonPrimitive(polite))
        }
        // If the reply is not valid JSON for Fast, decodeFromString throws, and the exception
        // propagates out of fast.
        return json.decodeFromString(Fast.serializer(), String(raw("fast", body), Charsets.UTF_8))
    }

    suspend fun papago(text: String, from: String, to: String): String {
        val body = buildJsonObject {
            put("text", JsonPrimitive(text))
            put("source", JsonPrimitive(from))
            put("target", JsonPrimitive(to))
        }
        // Only the text field is returned, so a reply without it yields "".
        return json.decodeFromString(Papago.serializer(), String(raw("papago", body), Charsets.UTF_8)).text
    }

    suspend fun tts(text: String, voice: String): ByteArray {
        val body = buildJsonObject {
            put("text", JsonPrimitive(text))
            put("voice", JsonPrimitive(voice))
        }
        // Uses a 15000 ms timeout. If the server answers 200 with an empty body, require throws
        // IllegalArgumentException, so callers never receive zero audio bytes.
        return raw("tts", body, timeout = 15000).also { require(it.isNotEmpty()) }
    }

    suspend fun extra(text: String, lang: String, mode: String, context: List<Pair<String, String>>): Extra {
        val body = buildJsonObject {
            put("text", JsonPrimitive(text))
            put("lang", JsonPrimitive(lang))
            put("mode", JsonPrimitive(mode))
            put("context", ctx(context))
        }
        return json.decodeFromString(Extra.serializer(), String(raw("extra", body), Charsets.UTF_8))
    }
}
