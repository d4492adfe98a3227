package com.welnenex.tabi

// Accumulates dictated text: committed segments plus a pending hypothesis
// that each non-blank update replaces.
class SpeechTranscript {
    private val segments = mutableListOf<String>()
    private var pending = ""

    val text: String
        get() = (segments + pending).filter(String::isNotBlank).joinToString(" ")

    fun clear() {
        segments.clear()
        pending = ""
    }

    fun update(value: String) {
        // A blank update keeps the previous hypothesis.
        if (value.isNotBlank()) pending = value.trim()
    }

    fun commit() {
        // Pending text is always reset, even when it is blank and not kept.
        if (pending.isNotBlank()) segments += pending
        pending = ""
    }
}
