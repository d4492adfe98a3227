package com.welnenex.tabi

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material3.Icon
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * This default applies only where no palette is provided higher in the tree. Being static, a new
 * provided value recomposes everything under the provider rather than only the readers.
 */
private val LocalPal = staticCompositionLocalOf { pal(0, false) }

@Composable
private fun Settings(
    model: Model,
    setLockCard: (Boolean) -> Unit,
) {
    val pal = LocalPal.current
    // While this screen is shown, back only clears picking, closing settings instead of leaving
    // the activity.
    BackHandler { model.picking = false }
    val dark = isDark()
    // The background depends only on dark mode, not on the chosen palette, so it stays grey under
    // every theme.
    val bg = if (dark) c(0.08, 0.08, 0.09) else c(0.95, 0.95, 0.96)
    // 배경 탭을 여기서 받아 아래 화면으로 넘기지 않는다
    Column(Modifier.fillMaxSize().background(bg).pointerInput(Unit) { detectTapGestures { } }.systemBarsPadding()) {
        // The top bar action closes the screen the same way back does.
        Top("설정") { model.picking = false }
        // Padding is applied after verticalScroll, so it scrolls with the content instead of
        // staying fixed at the edges.
        Column(Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Section("상대 언어") {
                // Rows follow the declaration order of Partner.entries, and the check mark marks
                // only the current partner.
                for (p in Partner.entries) {
                    Row(Modifier.fillMaxWidth().clickable { model.pickPartner(p) }.padding(vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(
                                p.label,
                                color = pal.text,
                                fontSize = 20.sp,
                                fontWeight = FontWeight.SemiBold
                            )
                            Text(p.ko, color = pal.sub, fontSize = 13.sp)
                        }
                        if (p == model.partner) Icon(
                            Icons.Outlined.Check,
                            null,
                            tint = pal.aText
                        )
                    }
                }
                // 오프라인 팩 수동 다운로드
                Row(
                    Modifier.fillMaxWidth()
                        .clickable(enabled = !model.installed && !model.downloading) { model.downloadLanguage() }
                        .padding(vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        if (model.installed) Icons.Outlined.CheckCircle else Icons.Outlined.Download,
                        null,
                        Modifier.size(20.dp),
                        tint = if (model.installed) pal.sub else pal.aText
                    )
                    Spacer(Modifier.width(8.dp))
                    // This label and the download row use the current partner, so changing the
                    // partner above changes which pack they refer to.
                    val ko = model.partner.ko
                    Text(
                        when {
                            model.installed -> "$ko 오프라인 팩 받음"
                            model.downloading -> "$ko 오프라인 팩 받는 중…"
                            else -> "$ko 오프라인 팩 받기"
                        },
                        color = if (model.installed) pal.sub else pal.aText,
                        fontSize = 15.sp
                    )
                }
            }
            Section("읽어 주는 목소리") {
                // The first row follows the current partner's code; the second is always Korean.
                VoiceRow(model, model.partner.code, model.partner.ko)
                VoiceRow(model, "ko", "한국어")
            }
            Section("기능") {
                Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("높임말 기본 사용", color = pal.text)
                        Text("새 번역을 높임말로 시작해요", fontSize = 12.sp, color = pal.sub)
                    }
                    Switch(
                        checked = model.defaultPolite,
                        onCheckedChange = { model.changeDefaultPolite(it) },
                        modifier = Modifier.semantics { contentDescription = "높임말 기본 사용" },
                        colors = SwitchDefaults.colors(checkedTrackColor = pal.aText)
                    )
                }
                Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            Text("대답 추천", color = pal.text)
                            ProBadge()
                        }
                        Text("상대방 말에 이렇게 답해 보라고 세 개 보여 줘요", fontSize = 12.sp, color = pal.sub)
                    }
                    Switch(
                        checked = model.suggest,
                        onCheckedChange = { model.changeSuggest(it) },
                        colors = SwitchDefaults.colors(checkedTrackColor = pal.aText)
                    )
                }
                // 알림창 고정 — 내가 말하기/상대가 말하기가 이 알림에서 바로 시작된다.
                Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("고정 알림에 띄우기", color = pal.text)
                        Text(
                            "알림창에서 내가 말하기·상대가 말하기를 눌러 시작해요. 잠겨 있으면 먼저 잠금을 풀어 주세요.",
                            fontSize = 12.sp,
                            color = pal.sub
                        )
                    }
                    // Toggling goes to the caller's setLockCard, not the model, and the switch
                    // only moves once model.lockCard itself changes.
                    Switch(
                        checked = model.lockCard,
                        onCheckedChange = setLockCard,
                        colors = SwitchDefaults.colors(checkedTrackColor = pal.aText)
                    )
                }
            }
            Section("색") {
                // 팔레트. i: Int 직접 인덱스
                Row(
                    Modifier.fillMaxWidth().padding(vertical = 6.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    // model.theme holds an index into THEMES, so reordering THEMES changes which
                    // palette a stored index picks. Every swatch takes an equal share of the row,
                    // so adding themes makes each column narrower.
                    for ((i, t) in THEMES.withIndex()) {
                        Column(
                            Modifier.weight(1f).clickable { model.pickTheme(i) },
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            val sel = i == model.theme
                            // 원 안에 두 색을 나눠 보이고, 선택된 팔레트는 글자색 테두리로 표시
                            Box(
                                Modifier.size(52.dp).border(
                                    if (sel) 2.5.dp else 1.dp,
                                    if (sel) pal.text else pal.line,
                                    CircleShape
                                ),
                                contentAlignment = Alignment.Center
                            ) {
                                // A 44dp circle inside the 52dp ring leaves 4dp on each side, so
                                // even the 2.5dp selected border never touches the colours.
                                Row(
                                    Modifier.size(44.dp).clip(CircleShape),
                                    horizontalArrangement = Arrangement.Start,
                                    verticalAlignment = Alignment.Top
                                ) {
                                    Box(Modifier.weight(1f).fillMaxHeight().background(t.a))
                                    // In light mode the right half uses the first colour of the
                                    // pair, in dark mode the second.
                                    Box(
                                        Modifier.weight(1f).fillMaxHeight().background(
                                            if (isDark()) t.b.second else t.b.first
                                        )
                                    )
                                }
                            }
                            Spacer(Modifier.height(6.dp))
                            // One line keeps the swatch columns level when a name is long.
                            Text(
                                t.name,
                                color = if (sel) pal.text else pal.sub,
                                fontSize = 11.sp,
                                maxLines = 1
                            )
                        }
                    }
                }
                Spacer(Modifier.height(8.dp))
                SingleChoiceSegmentedButtonRow(
                    modifier = Modifier.fillMaxWidth()
                ) {
                    ThemeSegments(model)
                }
            }
        }
    }
}
