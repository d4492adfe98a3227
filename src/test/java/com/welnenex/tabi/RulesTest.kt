/*
 * Checks the text helpers with fixed inputs and expected outputs, with no server and no activity.
 * It covers Question.mark for each language, KoreanTone.convert in both directions, the Spanish,
 * Japanese and Chinese readings, Lines splitting sentences with their readings, and how
 * SpeechTranscript accumulates text.
 */
package com.welnenex.tabi

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The text rules the jobs rest on: question marks, tone, readings, sentence lines, dictation. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @Test fun questionMarkFollowsEachLanguagesRule() {
        // Korean gets a ? only after question endings such as 가요 and 갈까요, not after plain 가 or
        // 먹었어.
        assertEquals("어디 가요?", Question.mark("어디 가요", "ko"))
        assertEquals("같이 갈까요?", Question.mark("같이 갈까요", "ko"))
        assertEquals("어디 가", Question.mark("어디 가", "ko"))
        assertEquals("밥 먹었어", Question.mark("밥 먹었어", "ko"))
        // "Where is it" gets a ?, while "Hello there" is left as it is.
        assertEquals("Where is it?", Question.mark("Where is it", "en"))
        assertEquals("Hello there", Question.mark("Hello there", "en"))
        // Spanish adds the opening ¿ and keeps the case of the first letter, as "¿por qué no?"
        // shows.
        assertEquals("¿Dónde está?", Question.mark("Dónde está", "es"))
        assertEquals("¿por qué no?", Question.mark("por qué no", "es"))
        assertEquals("Hola amigo", Question.mark("Hola amigo", "es"))
        // Chinese and Japanese take the full-width ？.
        assertEquals("你好吗？", Question.mark("你好吗", "zh"))
        assertEquals("元気ですか？", Question.mark("元気ですか", "ja"))
        // Input is trimmed first. An existing period is kept, and an all-blank input gives an
        // empty string.
        assertEquals("Done.", Question.mark("  Done. ", "en"))
        assertEquals("", Question.mark("  ", "en"))
    }

    @Test fun koreanToneConvertsWholeSentencesBothWays() {
        assertEquals("감사합니다", KoreanTone.convert("고마워", true))
        assertEquals("고마워.", KoreanTone.convert("감사합니다.", false))
        assertEquals("미안해", KoreanTone.convert("미안해요", false))
        // Commas and the question mark in the sentence survive the conversion.
        assertEquals("안녕, 무슨 일 있어?", KoreanTone.convert("안녕하세요, 무슨 일 있으세요?", false))
        assertNull(KoreanTone.convert("밥 먹었어요", false))
        // convert returns null when no rule fits, and also when asked for the tone the sentence
        // already has.
        assertNull(KoreanTone.convert("감사합니다", true))
    }

    @Test fun spanishReadingFollowsTheLetters() {
        assertEquals("올라", SpanishReading.reading("hola"))
        assertEquals("그라시아스", SpanishReading.reading("gracias"))
        // ¿ is dropped while ? and the spaces are kept.
        assertEquals("돈데 에스타 엘 바뇨?", SpanishReading.reading("¿Dónde está el baño?"))
        // ll reads as 야.
        assertEquals("야마르", SpanishReading.reading("llamar"))
        // The u in qu and gu before e or i is silent.
        assertEquals("키에로 기타라", SpanishReading.reading("quiero guitarra"))
        // c before e reads as ㅅ, and j reads as ㅎ.
        assertEquals("세나 후고", SpanishReading.reading("cena jugo"))
    }

    @Test fun japaneseReadingHandlesParticlesLongVowelsAndSmallTsu() {
        // は read as a particle becomes わ, and へ becomes え.
        assertEquals("わたしわがくせいです", JapaneseReading.hiragana("私は学生です"))
        assertEquals("とうきょうえいきます", JapaneseReading.hiragana("東京へ行きます"))
        // Long vowels collapse in Korean, so とうきょう gives 토쿄.
        assertEquals("토쿄에이키마스", JapaneseReading.koreanSentence("とうきょうえいきます"))
        assertEquals("코히", JapaneseReading.korean("コーヒー"))
        // ん before ぽ becomes ㅁ, and a small っ doubles the next consonant as a ㅅ 받침.
        assertEquals("삼포", JapaneseReading.korean("さんぽ"))
        assertEquals("킷테", JapaneseReading.korean("きって"))
    }

    @Test fun chinesePinyinSpacesSyllablesAndPunctuation() {
        // Syllables are separated by spaces, and full-width 。，！ become . , ! with no space before
        // them.
        assertEquals("nǐ hǎo.", ChineseReading.pinyin("你好。"))
        assertEquals("xiè xiè, zài jiàn!", ChineseReading.pinyin("谢谢，再见！"))
    }

    @Test fun linesSplitSentencesWithTheirReadings() {
        assertEquals(listOf("a.", "b"), Lines.split("a. b"))
        assertEquals(listOf(Lines.Line("你好。", listOf("nǐ hǎo.")), Lines.Line("谢谢！", listOf("xiè xiè!"))), Lines.make("你好。谢谢！", "zh"))
        // For Japanese, each line's sub holds the hiragana first and then the Korean reading with
        // a half-width ?.
        assertEquals(listOf("げんきですか？", "겐키데스카?"), Lines.make("こんにちは。元気ですか？", "ja")!![1].sub)
        assertEquals(listOf("올라."), Lines.make("Hola.", "es")!!.single().sub)
        // English has no reading, so make returns null.
        assertNull(Lines.make("Hello.", "en"))
    }

    @Test fun transcriptKeepsCommittedSegmentsAndTheLastHypothesis() {
        val t = SpeechTranscript()
        t.update("where")
        t.update("where is")
        t.update(" ")
        // update replaces the current hypothesis, and a blank one is ignored, so "where is" stays.
        assertEquals("where is", t.text)
        t.commit()
        t.update("the station")
        assertEquals("where is the station", t.text)
        t.commit()
        t.commit()
        // commit appends the hypothesis once, so a second commit adds nothing.
        assertEquals("where is the station", t.text)
        t.clear()
        assertEquals("", t.text)
    }
}
