/*
 * Converts Spanish text into an approximate Hangul spelling. reading cuts the input into runs of
 * Spanish letters; sounds scans each run into units of one Korean initial plus an optional vowel;
 * word then composes those units into syllables, adding final ㄴ, ㅁ or ㄹ where the previous
 * syllable is open.
 */
package com.welnenex.tabi

/**
 * Approximates the Hangul reading of Spanish text, building Korean syllables
 * from the Spanish letters word by word.
 */
object SpanishReading {
    /**
     * A character's position in each of these strings is its Unicode Hangul index: 19 initials, 21
     * medials, and 28 finals, where the leading space means no final. Reordering them changes
     * every syllable built.
     */
    private const val initialConsonants = "ㄱㄲㄴㄷㄸㄹㅁㅂㅃㅅㅆㅇㅈㅉㅊㅋㅌㅍㅎ"
    private const val medialVowels = "ㅏㅐㅑㅒㅓㅔㅕㅖㅗㅘㅙㅚㅛㅜㅝㅞㅟㅠㅡㅢㅣ"
    private const val finalConsonants = " ㄱㄲㄳㄴㄵㄶㄷㄹㄺㄻㄼㄽㄾㄿㅀㅁㅂㅄㅅㅆㅇㅈㅊㅋㅌㅍㅎ"

    // Plain vowels, and the vowels used after a palatal sound (y, ll, ñ).
    private val vowelMap = mapOf('a' to 'ㅏ', 'e' to 'ㅔ', 'i' to 'ㅣ', 'o' to 'ㅗ', 'u' to 'ㅜ')
    private val glideVowelMap = mapOf('a' to 'ㅑ', 'e' to 'ㅖ', 'i' to 'ㅣ', 'o' to 'ㅛ', 'u' to 'ㅠ')

    /**
     * Builds 0xAC00 + (initial*21 + medial)*28 + final. For example, ㄹ (5) with ㅏ (0) and no final
     * gives 0xAC00 + 105*28, which is 라.
     */
    private fun syllable(initial: Char, medial: Char, last: Char = ' '): String {
        val codepoint = 0xAC00 + (initialConsonants.indexOf(initial) * 21 +
            medialVowels.indexOf(medial)) * 28 + finalConsonants.indexOf(last)
        return codepoint.toChar().toString()
    }

    private fun Char?.isVowel() = this != null && this in "aeiou"
    private fun Char?.isEiOrEnd() = this == null || this in "ei"

    /**
     * An empty consonant means no initial, and a null vowel marks a consonant with no vowel after
     * it. source keeps the Spanish letter the unit came from.
     */
    private data class SoundUnit(val consonant: String, val vowel: Char?, val palatal: Boolean = false, val source: Char? = null)

    private fun sounds(word: String): List<SoundUnit> {
        /**
         * NFD splits off the combining acute accent so it can be removed, and NFC recomposes what
         * remains. So á becomes a while ñ keeps its tilde, and ü is then rewritten as w.
         */
        val chars = word.lowercase().let {
            java.text.Normalizer.normalize(
                java.text.Normalizer.normalize(it, java.text.Normalizer.Form.NFD).replace("\u0301", ""),
                java.text.Normalizer.Form.NFC
            )
        }.replace("ü", "w").toCharArray()
        val result = mutableListOf<SoundUnit>()
        var i = 0

        fun soundsAt(index: Int): Char? = chars.getOrNull(index)

        while (i < chars.size) {
            val c = chars[i]
            val next = soundsAt(i + 1)
            val two = String(chars, i, minOf(2, chars.size - i))
            var consonant: String? = null
            var skip = 0
            var palatal = false
            when {
                c.isVowel() -> result.add(SoundUnit("", c))
                // A y before a vowel is a palatal glide with no initial, so yo gives 요. Any other
                // y reads as the vowel i.
                c == 'y' && next.isVowel() -> { consonant = ""; palatal = true }
                c == 'y' -> result.add(SoundUnit("", 'i'))
                two == "ll" -> { consonant = ""; palatal = true; skip = 1 }
                c == 'ñ' -> { consonant = "ㄴ"; palatal = true }
                two == "ch" -> { consonant = "ㅊ"; skip = 1 }
                two == "qu" -> { consonant = "ㅋ"; skip = 1 }
                // Before e, i or the end of the word the u is silent, so guerra gives 게 and then
                // 라.
                two == "gu" && soundsAt(i + 2).isEiOrEnd() -> { consonant = "ㄱ"; skip = 1 }
                two == "rr" -> { consonant = "ㄹ"; skip = 1 }
                c == 'c' -> consonant = if (next.isEiOrEnd()) "ㅅ" else "ㅋ"
                c == 'g' -> consonant = if (next.isEiOrEnd()) "ㅎ" else "ㄱ"
                c == 'h' -> {}
                c == 'x' -> { result.add(SoundUnit("ㄱ", null)); consonant = "ㅅ" }
                c == 'w' -> consonant = "ㄱ"
                else -> consonant = mapOf('b' to "ㅂ", 'v' to "ㅂ", 'd' to "ㄷ", 'f' to "ㅍ", 'j' to "ㅎ",
                    'k' to "ㅋ", 'l' to "ㄹ", 'm' to "ㅁ", 'n' to "ㄴ", 'p' to "ㅍ", 'r' to "ㄹ",
                    's' to "ㅅ", 't' to "ㅌ", 'z' to "ㅅ")[c]
            }
            // skip first steps past a digraph's second letter, so the vowel check looks after the
            // digraph. The i++ at the end of the loop then steps past the consonant itself.
            if (consonant != null) {
                i += skip
                val v = soundsAt(i + 1)
                // A following vowel joins the consonant and is consumed with it.
                if (v.isVowel()) { result.add(SoundUnit(consonant, v, palatal, c)); i++ } else result.add(SoundUnit(consonant, null, palatal, c))
            }
            i++
        }
        return result
    }

    private fun word(word: String): String {
        val syllables = sounds(word)
        val sb = StringBuilder()
        for ((index, sound) in syllables.withIndex()) {
            val v = sound.vowel
            if (v != null) {
                // An l between vowels also closes an open previous syllable with ㄹ, so hola gives
                // 오, then 올, then 올라. The regex tests the whole word, not this position.
                if (sound.source == 'l' && !sound.palatal && index > 0 && syllables[index - 1].vowel != null &&
                    sb.isNotEmpty() && sb.last() in '가'..'힣' &&
                    (sb.last().code - 0xAC00) % 28 == 0 && word.lowercase().contains("[aeiou]l[aeiou]".toRegex())) {
                    sb.wordAddToLast(8)
                }
                // The medial index 18 is ㅡ. So blanco gives 브, this check turns it into 블, and the
                // rest makes 블란코.
                if (sound.source == 'l' && index > 0 && syllables[index - 1].vowel == null && sb.isNotEmpty()) {
                    val code = sb.wordLastCode()
                    if (code >= 0 && code % 28 == 0 && (code % 588) / 28 == 18) sb.wordAddToLast(8)
                }
                val initial = if (sound.consonant.isEmpty()) 'ㅇ' else sound.consonant[0]
                sb.append(syllable(initial, (if (sound.palatal) glideVowelMap else vowelMap)[v]!!))
            } else {
                // open holds when the last character is a composed syllable (0x2BA4 is 19*21*28)
                // with no final. A lone n, m or l then becomes its final; otherwise r gives 르 and
                // any other consonant gets ㅡ.
                val code = if (sb.isEmpty()) -1 else sb.wordLastCode()
                val open = code in 0 until 0x2BA4 && code % 28 == 0
                val final = mapOf('n' to 'ㄴ', 'm' to 'ㅁ', 'l' to 'ㄹ')[sound.source]
                if (final != null && open) sb.wordAddToLast(finalConsonants.indexOf(final))
                else if (sound.source == 'r') sb.append("르")
                else sb.append(syllable(if (sound.consonant.isEmpty()) 'ㅇ' else sound.consonant[0], 'ㅡ'))
            }
        }
        return sb.toString()
    }

    private fun StringBuilder.wordLastCode() = (lastOrNull()?.code ?: 0) - 0xAC00
    private fun StringBuilder.wordAddToLast(code: Int) { this[length - 1] = this.last() + code }

    fun reading(text: String): String {
        val output = StringBuilder()
        val letters = StringBuilder()
        fun flush() {
            if (letters.isNotEmpty()) {
                output.append(word(letters.toString()))
                letters.clear()
            }
        }

        for (ch in text) {
            if (ch in "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyzÁÉÍÓÚÜÑáéíóúüñ") {
                letters.append(ch)
            } else {
                flush()
                // Any non-letter ends the current word. The inverted marks ¡ and ¿ are dropped,
                // and every other character is kept as it is.
                if (ch != '¡' && ch != '¿') output.append(ch)
            }
        }
        flush()
        return Regex("\\s+").replace(output.toString(), " ").trim()
    }
}
