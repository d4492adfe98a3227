/*
 * Converts a whole sentence between honorific and plain Korean by exact lookup in a fixed pair
 * list, keeping one trailing period.
 */
package com.welnenex.tabi

/** 한국어 높임↔반말 변환. 자주 쓰는 문구 사전에서 첫 번째로 일치하는 항목만 사용. */
object KoreanTone {
    private val pairs = listOf(
        "감사합니다" to "고마워",
        "고마워요" to "고마워",
        "죄송합니다" to "미안해",
        "미안해요" to "미안해",
        "괜찮아요" to "괜찮아",
        "알겠어요" to "알겠어",
        "좋아요" to "좋아",
        "몰라요" to "몰라",
        "맞아요" to "맞아",
        "아니에요" to "아니야",
        "안녕하세요" to "안녕",
        "무슨 일 있으세요?" to "무슨 일 있어?",
        "안녕하세요, 무슨 일 있으세요?" to "안녕, 무슨 일 있어?",
    )

    /** @return 변환된 문장, 매칭 없으면 null */
    fun convert(text: String, high: Boolean): String? {
        val end = if (text.endsWith(".")) "." else ""
        val body = if (end.isNotEmpty()) text.dropLast(1) else text
        // With high true, the plain side is matched and the honorific returned; the first hit
        // wins, so 고마워 becomes 감사합니다, never 고마워요.
        val e = pairs.firstOrNull { (honorific, plain) ->
            (if (high) plain else honorific) == body
        } ?: return null
        return (if (high) e.first else e.second) + end
    }
}
