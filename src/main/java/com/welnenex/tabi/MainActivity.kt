package com.welnenex.tabi

import android.animation.ValueAnimator
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowForward
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.GraphicEq
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.Keyboard
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

// ── 테마 ───────────────────────────────────────────────────────────────────────

private val LocalPal: ProvidableCompositionLocal<Pal> = staticCompositionLocalOf { pal(0, false) }

/**
 * Root screen. The main column, the recording overlay, the typing dialog, settings and history
 * share one Box, and later children draw on top, so the screens at the end cover everything above
 * them.
 */
@Composable
fun App(m: Model, listen: () -> Unit, setLockCard: (Boolean) -> Unit) {
    val p = LocalPal.current
    var typing by remember { mutableStateOf(false) }
    var typedText by remember { mutableStateOf("") }
    val focus = remember { FocusRequester() }
    var swipeStarting by remember { mutableStateOf(false) }
    var showRecording by remember { mutableStateOf(false) }

    // The recording overlay follows the listening phase; a swipe start waits briefly before showing it.
    LaunchedEffect(m.phase) {
        if (m.phase == Phase.LISTENING) {
            // areAnimatorsEnabled() is false when the system animation scale is off; in that case
            // the overlay appears at once, without the 100 ms wait.
            if (swipeStarting && ValueAnimator.areAnimatorsEnabled()) delay(100)
            showRecording = true
        } else {
            showRecording = false
            // Clearing swipeStarting here means a later tap-started listen neither waits nor shows
            // the mic as held.
            swipeStarting = false
        }
    }

    Box(Modifier.fillMaxSize().background(p.page)) {
        Column(Modifier.fillMaxSize().systemBarsPadding()) {
            Box(Modifier.weight(1f).fillMaxWidth()) {
                // && binds tighter than ||, so results show in RESULT, and in BUSY only once some
                // output has arrived.
                if (m.phase == Phase.RESULT || m.phase == Phase.BUSY && m.output.isNotEmpty()) {
                    Results(m)
                }
                if (m.phase == Phase.IDLE && m.error.isNotEmpty()) {
                    Text(
                        m.error,
                        Modifier.align(Alignment.BottomCenter).padding(16.dp),
                        color = MaterialTheme.colorScheme.error
                    )
                }
                // While BUSY, the whole progress pill is the cancel target.
                if (m.phase == Phase.BUSY) {
                    Row(
                        Modifier
                            .align(Alignment.Center)
                            .clip(RoundedCornerShape(8.dp))
                            .background(Color(0xFF3D3D3D))
                            .clickable { m.cancel() }
                            .padding(horizontal = 18.dp, vertical = 10.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        CircularProgressIndicator(Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
                        Text(m.words.cancel, color = Color.White)
                    }
                }
            }

            // The typed-input button is offered only in IDLE or RESULT, never while listening or
            // busy.
            if (m.phase == Phase.IDLE || m.phase == Phase.RESULT) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                    TextButton({
                        typedText = ""
                        typing = true
                    }) {
                        Icon(Icons.Outlined.Keyboard, null, Modifier.size(20.dp), tint = p.sub)
                        Spacer(Modifier.width(6.dp))
                        Text("직접 입력", color = p.sub)
                    }
                    Spacer(Modifier.width(8.dp))
                }
            }

            // The long-press path sets swipeStarting before listen(), so the phase effect above
            // sees it when LISTENING begins and Bar draws the held state.
            Bar(m, listen, swipeStarting) {
                swipeStarting = true
                listen()
            }

            Row(Modifier.fillMaxWidth()) {
                Foot(Icons.Outlined.History, "기록", Modifier.weight(1f)) { m.showHistory = true }
                Foot(Icons.Outlined.Language, "상대 언어 · " + m.partner.ko, Modifier.weight(1f)) { m.picking = true }
            }
        }

        // The phase is checked as well as showRecording because showRecording changes only after
        // the effect runs, and the overlay must start fading as soon as the phase leaves
        // LISTENING.
        AnimatedVisibility(
            showRecording && m.phase == Phase.LISTENING,
            enter = fadeIn(tween(60)),
            exit = fadeOut(tween(120))
        ) {
            Recording(m)
        }

        if (typing) {
            AlertDialog(
                onDismissRequest = { typing = false },
                confirmButton = {
                    TextButton({
                        // The typed text goes to submit before the dialog closes; typedText is
                        // reset only when the dialog is opened again.
                        m.submit(typedText)
                        typing = false
                    }) { Text("번역") }
                },
                dismissButton = {
                    TextButton({ typing = false }) { Text("취소") }
                },
                title = { Text("직접 입력") },
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        // The label follows speakerKo, the same flag that picks which side speaks.
                        Text(if (m.speakerKo) "한국어" else m.partner.label, color = p.sub)
                        LanguageInput(typedText, { typedText = it }, m.fromCode, false, true, 4)
                    }
                },
            )
        }

        if (m.picking) Settings(m, setLockCard)
        if (m.showHistory) HistoryScreen(m)
    }
}

@Composable
private fun Bar(
    m: Model,
    listen: () -> Unit,
    held: Boolean,
    onStartTyping: () -> Unit,
) {
    val p = LocalPal.current

    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        LangChip("🇰🇷 한국어", m.speakerKo, Modifier.weight(1f)) { m.speakerKo = true }

        val idle = m.phase == Phase.IDLE
        // Colour priority is held, then idle accent, then dimmed. Gestures are attached only while
        // idle, so the button is inert in every other phase.
        Box(
            Modifier
                .padding(horizontal = 4.dp)
                .size(52.dp)
                .clip(CircleShape)
                .background(
                    if (held) p.accent.copy(alpha = 0.8f)
                    else if (idle) p.accent else p.sub.copy(alpha = 0.3f)
                )
                .then(
                    if (idle) Modifier
                        .pointerInput(Unit) {
                            // A long press calls onStartTyping and a plain click calls listen
                            // directly.
                            detectTapGestures(onLongPress = {
                                onStartTyping()
                            })
                        }
                        .clickable { listen() }
                    else Modifier
                ),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                if (held) Icons.Outlined.GraphicEq else Icons.Outlined.Mic, null,
                Modifier.size(22.dp), tint = Color.White
            )
        }

        // This chip is selected whenever speakerKo is false, and shows the Korean label when
        // partnerIsKo holds.
        LangChip(if (m.partnerIsKo) "🇰🇷 한국어" else "${m.partner.short} ⇄", !m.speakerKo, Modifier.weight(1f)) {
            m.speakerKo = false
        }
    }
}

@Composable
private fun HistoryScreen(m: Model) {
    val p = LocalPal.current
    // null shows the list; a Turn shows its detail page.
    var detail by remember { mutableStateOf<Turn?>(null) }

    Box(Modifier.fillMaxSize().background(p.page)) {
        Column(Modifier.fillMaxSize().systemBarsPadding()) {
            Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                // Back first leaves the detail page, and closes history only from the list.
                TextButton(onClick = {
                    if (detail != null) detail = null else m.showHistory = false
                }) { Text("‹ 뒤로") }
                Text("기록", fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                // Clear-all is offered only on the list and only when there is something to clear.
                if (detail == null && m.turns.isNotEmpty()) {
                    TextButton(onClick = { m.clearHistory() }) { Text("전체 삭제", color = p.accent) }
                }
            }

            if (detail != null) {
                val t = detail!!
                Column(Modifier.fillMaxWidth().weight(1f).padding(horizontal = 20.dp)) {
                    Text(dayLabel(t.time), fontWeight = FontWeight.Bold)
                    Text(timeLabel(t.time), color = p.sub)
                    Spacer(Modifier.height(8.dp))
                    Row(Modifier.horizontalScroll(rememberScrollState()), verticalAlignment = Alignment.CenterVertically) {
                        val from = if (t.speakerKo) "한국어" else t.partner.label
                        val to = if (t.speakerKo) t.partner.label else "한국어"
                        Chip(from)
                        Icon(Icons.Outlined.ArrowForward, null, Modifier.size(18.dp), tint = p.sub)
                        Chip(to)
                    }
                    Spacer(Modifier.height(12.dp))
                    Text("원문", color = p.sub)
                    Text(t.source, modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()))
                    Spacer(Modifier.height(12.dp))
                    Text("번역", color = p.sub)
                    // Tapping the translation card copies its output.
                    Text(
                        t.output,
                        Modifier.fillMaxWidth().weight(1f)
                            .clip(RoundedCornerShape(18.dp))
                            .background(p.card)
                            .padding(16.dp)
                            .clickable { copy(t.output) }
                            .verticalScroll(rememberScrollState()),
                        fontWeight = FontWeight.Medium, lineHeight = 24.sp
                    )
                    Column(Modifier.fillMaxWidth().padding(vertical = 12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        Box(
                            Modifier.size(60.dp).clip(CircleShape).background(p.accent).clickable { m.playback(detail!!) },
                            contentAlignment = Alignment.Center
                        ) { Icon(Icons.Outlined.PlayArrow, null, Modifier.size(26.dp), tint = Color.White) }
                        Text("다시 듣기", fontWeight = FontWeight.Medium)
                    }
                }
                // Returning here keeps the empty message and the list out of the detail page.
                return@Column
            }

            if (m.turns.isEmpty()) {
                Text("아직 대화가 없어요.", color = p.sub, modifier = Modifier.fillMaxSize().padding(top = 60.dp))
                return@Column
            }

            LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                items(m.turns) { t ->
                    Column(
                        Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(p.card)
                            .padding(12.dp).clickable { detail = t }
                    ) {
                        Text(
                            "${if (t.speakerKo) "한국어" else t.partner.label} → ${if (t.speakerKo) t.partner.label else "한국어"}",
                            color = p.accent, fontSize = 12.sp, fontWeight = FontWeight.Bold
                        )
                        // The preview shows hit and falls back to source when hit is empty.
                        Text(t.hit.ifEmpty { t.source }, maxLines = 2, overflow = TextOverflow.Ellipsis, fontWeight = FontWeight.Medium)
                        Text(timeLabel(t.time), color = p.sub, fontSize = 12.sp)
                    }
                }
            }
        }
    }
}

// ── 녹음 중 ─────────────────────────────────────────────────────────────────────

@Composable
private fun Recording(m: Model) {
    val view = LocalView.current
    // Keyed on Unit, this runs once each time the overlay enters composition. It drives
    // m.intentProgress from 0 to 1 over the system medium animation time.
    LaunchedEffect(Unit) {
        val dur = view.context.resources.getInteger(android.R.integer.config_mediumAnimTime).toLong()
        animate(0f, 1f, animationSpec = tween(dur.toInt()), block = { v, _ -> m.intentProgress = v })
    }

    var dy by remember { mutableStateOf(0f) }
    val cancelArmed: Boolean
    val half: Boolean
    // Thresholds are in pixels, and negative means above. Without a transcript the cancel point is
    // -110 and the half point -55. With a transcript both are tighter, at -46 and -26.
    if (m.liveTranscript.isEmpty()) {
        cancelArmed = dy < -110
        half = dy < -55
    } else {
        cancelArmed = dy < -46
        half = dy < -26
    }
    val lp = LocalPal.current

    val gesture = Modifier.pointerInput(Unit) {
        if (m.liveTranscript.isEmpty()) {
            awaitEachGesture {
                awaitFirstDown()
                do {
                    val e = awaitPointerEvent()
                    // In this mode dy is the pointer's y inside this Box, not a distance from the
                    // down point, so it goes below zero only above the Box's top edge.
                    dy = e.changes.first().position.y
                } while (e.changes.any { it.pressed })
                // Releasing every pointer only resets dy; this mode takes no other release action.
                dy = 0f
            }
        } else {
            awaitEachGesture {
                val down = awaitFirstDown()
                var cancelled = false

                var lastPosition = down.position
                while (true) {
                    val event = awaitPointerEvent()
                    lastPosition = event.changes.first().position
                    // Here dy is measured from the down point, so for example moving from y=500 to
                    // y=440 gives -60, which is past the cancel point of -46.
                    dy = (lastPosition.y - down.position.y)
                    // The release event still updates dy but exits before the arming check below.
                    if (!event.changes.any { it.pressed }) break
                    // Once armed, cancellation sticks for the rest of the gesture even if the
                    // finger slides back down.
                    if (cancelArmed) cancelled = true
                }

                // On cancel dy keeps its last value; only the trade-off path resets it to 0 before
                // calling tradeOff.
                if (cancelled) m.cancelClose()
                else {
                    dy = 0f
                    m.tradeOff()
                }
            }
        }
    }

    val interactionKey = remember { MutableInteractionSource() }
    Box(gesture) {
        if (m.liveTranscript.isEmpty()) {
            // This call runs during composition, so it repeats on every recomposition while half
            // holds, not once per gesture.
            if (half) m.startTradeOff()
        }
        Column {
            Row(Modifier.fillMaxWidth().padding(12.dp)) {
                Text("녹음 중…", color = lp.sub)
                Spacer(Modifier.weight(1f))
                // This is an invisible 56 dp placeholder. Its clickable is disabled and has no
                // indication, so it only takes up space in the row.
                Box(
                    Modifier.size(56.dp).clip(CircleShape).background(Color.Transparent)
                        .clickable(interactionKey, null, enabled = false) { }
                )
            }
            val pulse = rememberInfiniteTransition(label = "e")
            val r by pulse.animateFloat(18f, 30f, infiniteRepeatable(tween(1000), RepeatMode.Reverse), label = "r")

            // The rings are drawn outward-in with alpha rising toward the centre. Radii are in
            // pixels, and the white core has the same radius as the last ring, covering it.
            Box(Modifier.fillMaxSize().drawBehind {
                val cx = size.width / 2
                val cy = size.height / 2
                val center = Offset(cx, cy)
                drawCircle(lp.accent.copy(alpha = 0.07f), 60f, center)
                drawCircle(lp.accent.copy(alpha = 0.11f), 45f, center)
                drawCircle(lp.accent.copy(alpha = 0.16f), 30f, center)
                drawCircle(lp.accent.copy(alpha = 0.22f), 15f, center)
                drawCircle(lp.accent.copy(alpha = 0.28f), 10f, center)
                drawCircle(Color.White, 10f, center)
            })
            Column(
                Modifier.fillMaxWidth().weight(1f),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center
            ) {
                Text("말씀하세요…", color = Color.White, fontWeight = FontWeight.Medium)
                Text("손을 떼면 번역해요", color = Color(0xCCFFFFFF))
                Spacer(Modifier.height(6.dp))
                Text("☆  위로 꾹 눌러 번역 종료", color = Color(0xCCFFFFFF))
                Text("↕  위로 밀어 선호 언어 변경", color = Color.White, fontWeight = FontWeight.Bold)
                Text("↑  위로 밀어 번역 취소", color = Color(0xFFFF8A80))
                if (m.liveTranscript.isNotEmpty()) {
                    Spacer(Modifier.height(14.dp))
                    Text(
                        m.liveTranscript,
                        color = Color.White,
                        modifier = Modifier.padding(horizontal = 28.dp)
                            .clip(RoundedCornerShape(16.dp))
                            .background(Color.White.copy(alpha = 0.16f))
                            .padding(12.dp)
                    )
                }
                Spacer(Modifier.height(20.dp))
                // The red close state appears only in the no-transcript mode; the other mode shows
                // no armed state here.
                val cancelled = m.liveTranscript.isEmpty() && cancelArmed
                Box(
                    Modifier.size(84.dp).clip(CircleShape)
                        .background(if (cancelled) Color(0xFFFF8A80) else Color.White),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        if (cancelled) Icons.Outlined.Close else Icons.Outlined.Mic, null,
                        Modifier.size(28.dp), tint = Color.Black
                    )
                }
                Spacer(Modifier.height(14.dp))
                if (m.liveTranscript.isEmpty()) {
                    // Without a transcript the level is boosted by 3.2 and drawn with glow, so for
                    // example a level of 0.25 is drawn as 0.8.
                    WaveForm(level = m.level * 3.2f, glow = true, modifier = Modifier.padding(horizontal = 36.dp))
                } else {
                    WaveForm(level = m.level, modifier = Modifier.padding(horizontal = 36.dp))
                }
            }
        }
    }
}
