package com.welnenex.tabi

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronLeft
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val LocalPal: ProvidableCompositionLocal<Pal> = staticCompositionLocalOf {
    pal(0, false)
}

@Composable
fun PlayerPill(m: Model) {
    val pal = LocalPal.current
    val lang = m.voiceLang
    // Both menu flags live outside the key block, so they keep their state when voiceTick changes
    // and the block restarts.
    var openVoice by remember { mutableStateOf(false) }
    var openSpeed by remember { mutableStateOf(false) }
    // Keyed on voiceTick so the whole pill re-renders when the voice changes.
    key(m.voiceTick) {
        val chosenId = Voices.chosen(lang)
        // If the chosen id is not among the listed items, the label is empty and the pill shows a
        // blank voice name.
        val cur = Voices.items(lang).firstOrNull { it.first == chosenId }?.second.orEmpty()
        // Shows only the part before " · ". A label without that separator is shown whole.
        val short = cur.substringBefore(" · ")
        Row(
            Modifier.height(52.dp).clip(CircleShape)
                .background(pal.outBg).border(1.dp, pal.outFg.copy(alpha = 0.15f), CircleShape)
                .padding(start = 12.dp, end = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Stop button
            Box(
                Modifier.size(28.dp).clip(CircleShape).border(2.dp, pal.outFg, CircleShape)
                    .clickable { m.stopSpeaking() },
                contentAlignment = Alignment.Center
            ) { Box(Modifier.size(11.dp).clip(RoundedCornerShape(2.dp)).background(pal.outFg)) }

            Box {
                Column(Modifier.clickable { openSpeed = true }) {
                    Text("속도", color = pal.outFg.copy(alpha = 0.7f), fontSize = 11.sp)
                    // Drops a trailing ".0", so 1.0 shows as "1배속" while 1.5 stays "1.5배속".
                    val s = m.speed.toString().removeSuffix(".0")
                    Text("${s}배속", color = pal.outFg, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                }
                DropdownMenu(expanded = openSpeed, onDismissRequest = { openSpeed = false }) {
                    // The check mark depends on exact equality, so only the entry equal to m.speed
                    // is marked.
                    Model.speeds.forEach { v ->
                        val label = "${v.toString().removeSuffix(".0")}배속"
                        PickItem(label, v == m.speed) { openSpeed = false; m.pickSpeed(v) }
                    }
                }
            }

            Box {
                Column(Modifier.clickable { openVoice = true }) {
                    Text("음성", color = pal.outFg.copy(alpha = 0.7f), fontSize = 11.sp)
                    Text(short, color = pal.outFg, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                        maxLines = 1)
                }
                DropdownMenu(expanded = openVoice, onDismissRequest = { openVoice = false }) {
                    Voices.items(lang).forEach { (id, label) ->
                        PickItem(label, chosen = id == chosenId) {
                            // The voice is stored before voiceTick is bumped, so the restarted
                            // block reads the new chosenId and label.
                            Voices.choose(lang, id)
                            openVoice = false
                            // Bumping the tick discards the keyed block and runs it again, so
                            // chosenId and the label are read fresh.
                            m.voiceTick++
                            m.sayAgain()
                        }
                    }
                }
            }

            // Collapse
            Icon(Icons.Outlined.ChevronLeft, "접기",
                Modifier.size(36.dp).clip(CircleShape).clickable { m.showPlayer = false }
                    .padding(8.dp), tint = pal.outFg)
        }
    }
}
