/*
 * Converts Chinese text to tone-marked pinyin. Each Han character is transliterated on its own
 * through ICU's Han-Latin transliterator and padded with spaces, and full-width punctuation
 * becomes its ASCII form.
 */
package com.welnenex.tabi

import android.icu.text.Transliterator

/**
 * 중국어 한자 → 병음(성조 포함) ex)「你好。」→「nǐ hǎo.」
 * ICU의 Han-Latin 변환을 후처리해 기호 통일 + 글자 간 공백과 구두점 앞 공백을 정리한다.
 */
object ChineseReading {

    private val tr by lazy { Transliterator.getInstance("Han-Latin") }

    fun pinyin(text: String): String {
        val out = buildString {
            text.forEach { c ->
                if (Character.UnicodeScript.of(c.code) == Character.UnicodeScript.HAN) {
                    append(' ').append(tr.transliterate(c.toString())).append(' ')
                } else {
                    append(
                        when (c) {
                            '，' -> ", "
                            '。' -> ". "
                            '！' -> "! "
                            '？' -> "? "
                            else -> c.toString()
                        },
                    )
                }
            }
        }
        // Runs of spaces collapse to one, the space before punctuation is dropped, and both ends
        // are trimmed, so 你好。 builds " nǐ  hǎo . " and returns "nǐ hǎo.".
        return spaceBeforePunct.replace(out.replace(Regex(" +"), " "), "$1").trim()
    }

    private val spaceBeforePunct = Regex(" ([.,?!])")
}
