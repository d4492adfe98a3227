/*
 * Splits text into sentences at each terminator character and pairs each sentence with readings
 * from the Japanese, Chinese or Spanish reader chosen by language code.
 */
package com.welnenex.tabi

/** 입력 문장을 문장부호(。？！.?!) 기준으로 쪼개 언어별 독음을 만든다. */
object Lines {
    data class Line(val text: String, val sub: List<String>)

    fun split(s: String): List<String> {
        val out = mutableListOf<String>()
        var cur = StringBuilder()
        for (c in s) {
            cur.append(c)
            if (c in "。？！.?!") {
                out.add(cur.toString().trim()); cur = StringBuilder()
            }
        }
        /**
         * Keeps a trailing fragment with no terminator, so "a. b" yields "a." and "b".
         */
        if (cur.isNotBlank()) out.add(cur.toString().trim())
        return out.filter { it.isNotEmpty() }
    }

    /** 각 문장: text = 원문, sub = 언어별 독음(보조). 지원하지 않는 언어면 null. */
    fun make(text: String, code: String): List<Line>? = when (code) {
        "ja" -> split(text).map {
            val hira = JapaneseReading.hiragana(it)
            // Hiragana is dropped when it equals the sentence, and empty readings are filtered
            // out.
            Line(it, listOf(hira.takeIf { h -> h != it } ?: "", JapaneseReading.koreanSentence(hira)).filter { v -> v.isNotEmpty() })
        }
        "zh" -> split(text).map { Line(it, listOf(ChineseReading.pinyin(it))) }
        "es" -> split(text).map { Line(it, listOf(SpanishReading.reading(it))) }
        else -> null
    }
}
