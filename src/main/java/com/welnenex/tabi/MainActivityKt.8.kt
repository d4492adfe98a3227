package com.welnenex.tabi

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlin.math.abs
import kotlin.math.sin

private val LocalPal: ProvidableCompositionLocal<Pal> = staticCompositionLocalOf { pal(0, false) }

// ═════════════════════════════════════════════════════════════════════════
//  Recording
// ═════════════════════════════════════════════════════════════════════════

@Composable
private fun Recording(w: Model) {
    val p = LocalPal.current
    val speakerKo = w.speakerKo
    var t by remember { mutableStateOf(0f) }
    var smoothLevel by remember { mutableStateOf(0f) }
    // Keyed on Unit, so the loop starts once and runs until this screen leaves composition, which
    // cancels it.
    LaunchedEffect(Unit) {
        while (true) {
            delay(16)
            // Time advances a fixed 16ms per tick, not by measured elapsed time, so slow frames
            // slow the wave.
            t += 0.016f
            // Each tick closes 30% of the gap to micLevel. A step change is about 83% reached
            // after 5 ticks (1 − 0.7⁵).
            smoothLevel += (w.micLevel - smoothLevel) * 0.3f
        }
    }

    // Back only stops while LISTENING. In other phases it falls through to other handlers.
    BackHandler(enabled = w.phase == Phase.LISTENING) { w.stopListening() }

    val recColor = if (speakerKo) p.b else p.a
    // The empty tap detector consumes taps anywhere on this full-screen layer, so nothing beneath
    // it reacts.
    Column(
        Modifier
            .fillMaxSize()
            .background(p.rec)
            .pointerInput(Unit) { detectTapGestures { } }
            .systemBarsPadding(),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // ── Prompt text ──
        Spacer(Modifier.height(140.dp))
        Text(
            w.words.rec1,
            modifier = Modifier.padding(horizontal = 20.dp),
            color = if (speakerKo) p.koText else p.aText,
            fontSize = 30.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            lineHeight = 40.sp,
        )
        Text(w.words.rec2, color = p.text, fontSize = 20.sp)

        Row(
            Modifier
                .height(44.dp)
                .padding(top = 22.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            for (i in 0 until 7) {
                // The 0.8 phase offset per bar makes the wave travel across the seven bars.
                val ph = sin(t * 5 + i * 0.8f)
                // Center bar (i=3) gets weight 1.5 and edge bars 0.75. At level 0 with ph=1 the
                // center is 8 + 6·1·1.5 = 17dp; at level 1 it is 8 + 36·1.5 = 62dp.
                val h = 8f + (smoothLevel * 30f + 6f) * ((ph + 1f) / 2f) * (1f - abs(i - 3) / 4f + 0.5f)
                Box(
                    Modifier
                        .width(6.dp)
                        .height(h.dp)
                        .clip(CircleShape)
                        .background(recColor)
                )
            }
        }
        // ── Live text ──
        Spacer(Modifier.height(30.dp))
        Text(
            w.live,
            modifier = Modifier.padding(horizontal = 24.dp),
            color = p.text, fontSize = 24.sp, fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center
        )

        Spacer(Modifier.weight(1f))

        // ── Stop button ──
        Box(
            Modifier
                .size(130.dp)
                .clickable { w.stopListening() },
            contentAlignment = Alignment.Center
        ) {
            // The halo is 84dp at level 0, just over the 80dp button, and 124dp at level 1, within
            // the 130dp box.
            Box(
                Modifier
                    .size((84 + smoothLevel * 40).dp)
                    .clip(CircleShape)
                    .background(recColor.copy(alpha = 0.22f))
            )
            Box(
                Modifier
                    .size(80.dp)
                    .shadow(6.dp, CircleShape)
                    .clip(CircleShape)
                    .background(recColor)
            )
            Box(
                Modifier
                    .size(28.dp)
                    .clip(RoundedCornerShape(5.dp))
                    .background(if (speakerKo) p.onB else p.onA)
            )
        }
        Spacer(Modifier.height(24.dp))
    }
}
