// Stand-in for ML Kit's on-device translator (com.google.mlkit:translate), which no registry here
// serves and whose language models can't be had. Only the members the app calls. translate answers
// from its input: the text marked with its language pair, since no model is on this machine.
package com.google.mlkit.nl.translate

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class TranslateRemoteModel private constructor(val language: String) {
    class Builder(private val language: String) {
        fun build() = TranslateRemoteModel(language)
    }
}

class TranslatorOptions private constructor(val source: String, val target: String) {
    class Builder {
        private var source = ""
        private var target = ""
        fun setSourceLanguage(language: String) = apply { source = language }
        fun setTargetLanguage(language: String) = apply { target = language }
        fun build() = TranslatorOptions(source, target)
    }
}

class Translator internal constructor(private val options: TranslatorOptions) : AutoCloseable {
    private var closed = false

    fun translate(text: String): Task<String> {
        check(!closed) { "Translator is closed" }
        return Tasks.forResult("[${options.source}→${options.target}] $text")
    }

    override fun close() { closed = true }
}

object Translation {
    fun getClient(options: TranslatorOptions) = Translator(options)
}
