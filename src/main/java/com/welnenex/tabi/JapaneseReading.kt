/*
 * Turns Japanese text into a hiragana reading, then into Hangul pronunciation. hiragana splits the
 * text into morphemes, keeps kana surfaces, rewrites particles and converts token readings from
 * katakana. koreanSentence splits that reading into kana runs and hands each run to korean. korean
 * walks the kana with korTable, attaching ん and っ as final consonants and dropping long-vowel
 * marks.
 */
package com.welnenex.tabi

import com.atilika.kuromoji.ipadic.Tokenizer

/**
 * 일본어 한자 → 일본어 음독(히라가나) → 한국어 발음
 * 장음(おう/ー) 지원, 조사 は/へ는 문맥상 와/에.
 * 한자 읽기는 형태소 분석 기반이다.
 */
object JapaneseReading {

    private val tokenizer by lazy { Tokenizer() }

    /** 문장(한자 포함) → 일본어 전체 음독을 히라가나로 */
    fun hiragana(text: String): String {
        val out = StringBuilder()
        for (t in tokenizer.tokenize(text)) {
            val s = t.surface
            val isParticle = t.partOfSpeechLevel1 == "助詞"
            when {
                // Only tokens tagged as particles are rewritten, so は inside a word still reads 하.
                // As particles, は and へ become わ and え, which korean renders as 와 and 에.
                isParticle && s == "は" -> out.append("わ")
                isParticle && s == "へ" -> out.append("え")
                isKana(s) -> out.append(s)
                else -> {
                    val yomi = t.reading
                    // If a reading is missing, is the placeholder "*" or is not pure kana, the
                    // surface form, such as an unknown kanji, is kept as it is.
                    if (yomi != null && yomi != "*" && isKana(yomi)) out.append(toHira(yomi)) else out.append(s)
                }
            }
        }
        return out.toString()
    }

    /** 가타카나 → 히라가나(장음부호 유지) */
    fun toHira(s: String): String =
        String(CharArray(s.length) { i -> if (s[i].code in 0x30A1..0x30F6) (s[i].code - 0x60).toChar() else s[i] })

    private fun isKana(s: String): Boolean = s.isNotEmpty() && s.all { it in 'ぁ'..'ゖ' || it in 'ァ'..'ヶ' || it == 'ー' }

    /** 일본어 음독(히라가나) → 한국어 발음 */
    fun korean(kana: String): String {
        val k = toHira(kana)
        val chars = k.map { it.toString() }
        val out = StringBuilder()
        var i = 0

        fun patchimTo(idx: Int) {
            out.lastOrNull()?.let { last ->
                if (last in '가'..'힣') {
                    val code = last.code - 0xAC00
                    // A Hangul syllable stores its final consonant as code % 28, so 0 means it has
                    // no final, and adding idx sets one: 4 is ㄴ, 16 is ㅁ, 19 is ㅅ. For example, 사
                    // plus 16 gives 삼. A syllable that already has a final is left unchanged.
                    if (code % 28 == 0) out.setCharAt(out.length - 1, last + idx)
                }
            }
        }

        while (i < chars.size) {
            val c = chars[i]

            // 장음: う/ー는 직전 음절의 모음을 연장 → 오/우(パート→파토, パーティー→파티)
            if (c == "ー") { i++; continue }
            val last = out.lastOrNull()?.code
            // The medial vowel index (code / 28) % 21 selects ㅗ, ㅛ, ㅜ or ㅠ, so こう gives 코 and ゆう
            // gives 유. After any other vowel, う stays 우.
            if (c == "う" && last != null && last in 0xAC00..0xD7A3 && ((last - 0xAC00) / 28) % 21 in setOf(8, 12, 13, 17)) { i++; continue }

            // 받침 ん: 양순음 앞에서 ㅁ(さんぽ→삼포), 나머지 ㄴ
            if (c == "ん") {
                val next = if (i + 1 < chars.size) chars[i + 1] else ""
                patchimTo(if (next.isNotEmpty() && next in "ばびぶべぼぱぴぷぺぽまみむめも") 16 else 4)
                i++
                continue
            }

            // 촉음 っ → 받침 ㅅ(がっきゅう→갓큐)
            if (c == "っ") { patchimTo(19); i++; continue }

            // 2문자(요음)
            if (i + 1 < chars.size) {
                // Two-character pairs are tried first, so きゃ becomes 캬 rather than 키야. Characters
                // not in korTable are copied unchanged.
                korTable[c + chars[i + 1]]?.let { out.append(it); i += 2; continue }
            }
            out.append(korTable[c] ?: c)
            i++
        }
        // A final ません renders as 마센. It becomes 마셍 when followed by the end of the text, a space
        // or punctuation.
        return out.toString().replace(Regex("마센(?=$|[。！？、.,!? ])"), "마셍")
    }

    /** 일본어 문장 → 한국어 발음 문장 */
    fun koreanSentence(reading: String): String {
        val out = StringBuilder()
        var kana = StringBuilder()
        fun flushKana() { if (kana.isNotEmpty()) { out.append(korean(kana.toString())); kana = StringBuilder() } }
        // toHira runs first so that katakana joins the kana runs. Any other character, including
        // kanji and Latin letters, ends the current run and is copied through.
        for (ch in toHira(reading)) {
            when {
                ch in 'ぁ'..'ゖ' || ch == 'ー' -> kana.append(ch)
                else -> { flushKana()
                    when (ch) { '。' -> out.append(". "); '！' -> out.append("! "); '？' -> out.append("? "); '、' -> out.append(", "); else -> out.append(ch) }
                }
            }
        }
        flushKana()
        return out.toString().replace(Regex("\\s+"), " ").trim()
    }

    private val korTable: Map<String, String> = buildMap {
        val rows = listOf(
            "あいうえお|아이우에오", "かきくけこ|카키쿠케코", "がぎぐげご|가기구게고",
            "さしすせそ|사시스세소", "ざじずぜぞ|자지즈제조", "たちつてと|타치츠테토",
            "だぢづでど|다지즈데도", "なにぬねの|나니누네노", "はひふへほ|하히후헤호",
            "ばびぶべぼ|바비부베보", "ぱぴぷぺぽ|파피푸페포", "まみむめも|마미무메모",
            "やゆよ|야유요", "らりるれろ|라리루레로", "わゐゑを|와이에오", "ぁぃぅぇぉ|아이우에오",
        )
        for (row in rows) {
            val (hs, ks) = row.split("|")
            hs.zip(ks).forEach { (h, k) -> put(h.toString(), k.toString()) }
        }
        putAll(
            mapOf(
                "きゃ" to "캬", "きゅ" to "큐", "きょ" to "쿄",
                "ぎゃ" to "갸", "ぎゅ" to "규", "ぎょ" to "교",
                "しゃ" to "샤", "しゅ" to "슈", "しょ" to "쇼",
                "じゃ" to "자", "じゅ" to "주", "じょ" to "조",
                "ちゃ" to "차", "ちゅ" to "추", "ちょ" to "초",
                "にゃ" to "냐", "にゅ" to "뉴", "にょ" to "뇨",
                "ひゃ" to "햐", "ひゅ" to "휴", "ひょ" to "효",
                "びゃ" to "뱌", "びゅ" to "뷰", "びょ" to "뵤",
                "ぴゃ" to "퍄", "ぴゅ" to "퓨", "ぴょ" to "표",
                "みゃ" to "먀", "みゅ" to "뮤", "みょ" to "묘",
                "りゃ" to "랴", "りゅ" to "류", "りょ" to "료",
                "てぃ" to "티", "でぃ" to "디", "ふぁ" to "파", "ふぃ" to "피", "ふぇ" to "페", "ふぉ" to "포",
                "うぃ" to "위", "うぇ" to "웨", "うぉ" to "워",
                "つぁ" to "차", "つぃ" to "치", "つぇ" to "체", "つぉ" to "초",
                "ゔ" to "부",
            ),
        )
    }
}
