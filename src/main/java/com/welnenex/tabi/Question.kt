/*
 * Adds question punctuation to an utterance when cues for its language mark it as a question, and
 * returns text that already ends in sentence punctuation unchanged apart from trimming.
 */
package com.welnenex.tabi

/** 의문문 판별 + 문장부호. */
object Question {
    fun mark(text: String, lang: String): String {
        var t = text.trim()
        // Text that is already punctuated is left as it is, so calling this twice doesn't add a
        // second mark.
        if (t.isEmpty() || ".?!。？！".contains(t.last())) return t

        val lower = t.lowercase()
        // first is the lowercased text up to the first space; for example, "Where is it" gives
        // "where" and becomes "Where is it?".
        val first = lower.split(" ").firstOrNull() ?: ""
        val interrogative: Boolean = when (lang) {
            "ko" -> {
                val endings = listOf("까요", "을까", "나요", "죠", "지요", "래요",
                    "을래", "는지", "어때", "어때요", "인가요", "던가요")
                val whWords = listOf("어디", "뭐", "무엇", "무슨", "언제", "왜",
                    "누구", "누가", "몇", "얼마", "어떻게", "어느", "어떤")
                when {
                    endings.any { t.endsWith(it) } -> true
                    // A question word alone is not enough: the sentence must also end in 요, 어, 아
                    // or 야.
                    whWords.any { t.contains(it) } ->
                        listOf("요", "어", "아", "야").any { t.endsWith(it) }
                    else -> false
                }
            }
            "en" -> first in setOf("what", "where", "when", "why", "who", "whom",
                "which", "how", "do", "does", "did", "is", "are", "was", "were",
                "can", "could", "would", "will", "should", "may", "shall", "have", "has")
            "es" -> {
                // 스페인어 의문문은 앞에 ¿ 를 붙인다
                if (first.removePrefix("¿") in setOf("qué", "dónde", "cuándo", "quién", "cuánto",
                    "cuánta", "cuántos", "cuántas", "cómo", "cuál", "puedo", "puede", "tiene", "hay") ||
                    lower.removePrefix("¿").startsWith("por qué")
                ) return (if (t.startsWith("¿")) "" else "¿") + t + "?"
                // A matching Spanish question has already returned as ¿…?, with ¿ added only when
                // missing; any other Spanish text stays unmarked.
                false
            }
            "zh" -> t.endsWith("吗") || t.endsWith("呢") || t.endsWith("吧") ||
                listOf("什么", "哪里", "哪儿", "几", "多少", "怎么", "为什么", "谁")
                    .any { t.contains(it) }
            "ja" -> t.endsWith("か") || t.endsWith("の") || t.endsWith("かな")
            else -> false
        }
        // Japanese and Chinese get the full-width ？, and other languages get the ASCII ?.
        if (interrogative) t += if (lang == "ja" || lang == "zh") "？" else "?"
        return t
    }
}
