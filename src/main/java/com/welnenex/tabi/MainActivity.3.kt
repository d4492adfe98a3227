package com.welnenex.tabi

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Composables read outside any provider get this default palette.
 */
private val LocalPal = staticCompositionLocalOf { pal(0, false) }

@Composable
private fun VoiceRow(model: Model, lang: String, label: String) {
    val pal = LocalPal.current
    // Kept outside the key block, so the menu's open state survives the rebuild when the voice
    // changes.
    val open = remember { mutableStateOf(false) }
    val toggled = remember { mutableStateOf(false) }
    // Rebuild the row whenever the chosen voice changes
    key(model.voiceTick) {
        // Read inside the key, so it is fetched again each time voiceTick changes.
        val chosen = Voices.chosen(lang)
        Row(
            Modifier.fillMaxWidth().clickable { open.value = true }.padding(vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(label, fontSize = 15.sp, color = pal.text)
            Spacer(Modifier.width(12.dp))
            Box(Modifier.weight(1f), contentAlignment = Alignment.CenterEnd) {
                // Shows an empty label when the chosen voice is not in the list for this language.
                Text(Voices.items(lang).find { it.first == chosen }?.second ?: "",
                    fontSize = 14.sp, color = pal.aText, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // Placed inside the right-aligned Box so the menu opens next to the voice name.
                DropdownMenu(open.value, { open.value = false }) {
                    Voices.items(lang).forEach { (name, title) ->
                        DropdownMenuItem(
                            text = { Text(title) },
                            onClick = {
                                Voices.choose(lang, name)
                                open.value = false
                                model.voiceTick++
                                model.say(if (lang == "ko") "\uc548\ub155\ud558\uc138\uc694. \uc774\ub807\uac8c \uc77d\uc5b4 \ub4dc\ub9b4\uac8c\uc694." else sample(lang), lang)
                            },
                            trailingIcon = { if (name == chosen) Text("\u2713") },
                        )
                    }
                }
            }
        }
    }
}

/**
 * "ko" is handled by the caller. Any other language not listed falls back to "Hello".
 */
private fun sample(lang: String): String = mapOf(
    "en" to "Hello, nice to meet you.",
    "ja" to "こんにちは、よろしくお願いします。",
    "zh" to "你好，很高兴认识你。",
    "es" to "Hola, mucho gusto.",
    "vi" to "Xin chào, rất vui được gặp bạn.",
)[lang] ?: "Hello"
