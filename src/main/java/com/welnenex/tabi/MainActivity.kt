/*
 * Builds the Compose interface of a Korean-to-partner-language speech translator and the activity
 * that hosts it. MainActivity provides a palette built from THEMES and the chosen look, hands App
 * the model plus two permission-checked callbacks, and routes widget and notification intents into
 * the model. App picks what to draw from the model's phase: the bottom speaker Bar starts
 * listening, the Recording overlay covers the screen while listening, and Results shows the
 * translation once there is output. Settings and HistoryScreen are full-screen overlays drawn
 * last, switched by the model's picking and showHistory flags. Most composables only read model
 * state and call model methods, and they read colours from LocalPal.
 */
package com.welnenex.tabi

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material.icons.outlined.VolumeUp
import androidx.compose.material3.SegmentedButtonColors
import androidx.compose.material3.SingleChoiceSegmentedButtonRowScope
import androidx.compose.runtime.CompositionLocalProvider
import android.animation.ValueAnimator
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.GenericShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.ArrowForward
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.ChevronLeft
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.EditNote
import androidx.compose.material.icons.outlined.GraphicEq
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.IosShare
import androidx.compose.material.icons.outlined.Keyboard
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material.icons.outlined.StarOutline
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.sin
import kotlinx.coroutines.delay

/**
 * The app's one activity: shows App under the palette that Settings chose, asks for the microphone
 * and notification permissions, and takes outside requests (widgets, the pinned notification).
 */
class MainActivity : ComponentActivity() {
    /**
     * Obtained through viewModels(), so the same Model survives configuration changes such as
     * rotation. App and every screen below receive this one instance.
     */
    private val m: Model by viewModels()

    /**
     * Launchers must be registered while the activity is constructed, which is why these are
     * property initialisers. On a grant, listening starts at once. On a denial no model call is
     * made, so the model stays as it was.
     */
    private val askMic = registerForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        if (ok) m.startListening()
    }
    /**
     * Only a grant turns the lock card on. A denial skips changeLockCard, so the model's lockCard
     * value is left unchanged.
     */
    private val askNotify = registerForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        if (ok) m.changeLockCard(true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // The look follows ThemeSegments: 0 the system, 1 light, 2 dark.
            val dark = when (m.look) { 1 -> false; 2 -> true; else -> isSystemInDarkTheme() }
            // Material's own parts (dialogs, text buttons, the error colour) follow the same look;
            // plain text keeps the text style it had without Material's theme.
            val text = LocalTextStyle.current
            MaterialTheme(if (dark) darkColorScheme() else lightColorScheme()) {
                // The palette and MaterialTheme's colour scheme take the same dark flag, so the
                // custom colours and Material's own parts never disagree about light or dark.
                CompositionLocalProvider(LocalPal provides buildPalette(m.theme, dark), LocalTextStyle provides text) {
                    // App gets references to listen and setLockCard, so every microphone start and
                    // every lock-card change from the UI passes through the permission checks
                    // below.
                    App(m, ::listen, ::setLockCard)
                }
            }
        }
        // Runs only on a fresh start. After a recreation such as rotation, savedInstanceState is
        // non-null and the launch intent is not handled again, so a widget request does not start
        // a second listening session.
        if (savedInstanceState == null) request(intent)
    }

    /**
     * A new intent delivered to the running activity goes through the same path as the launch
     * intent.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        request(intent)
    }

    /**
     * onStart runs each time the activity becomes visible, including a return from another app.
     * The language check runs every time, while the lock card is refreshed only when it is
     * switched on.
     */
    override fun onStart() {
        super.onStart()
        m.checkLanguage()
        if (m.lockCard) m.refreshLockCard()
    }

    /** 밖에서 온 요청(말하는 쪽·언어·글). 글이 없으면 그쪽에서 듣기를 시작한다. */
    private fun request(i: Intent) {
        // Only the lock card's LISTEN action, or an intent with at least one of the side, lang or
        // text extras, counts as a request. A plain launch returns here with the model untouched.
        if (i.action != LockCard.LISTEN && !i.hasExtra("side") && !i.hasExtra("lang") && !i.hasExtra("text")) return
        m.picking = false; m.showHistory = false   // the listening overlay or the result must not stay covered
        // Missing extras reach handle as null. Listening starts only when handle returns true, and
        // it goes through listen() so the microphone permission is checked first.
        if (m.handle(i.getStringExtra("side"), i.getStringExtra("lang"), i.getStringExtra("text"))) listen()
    }

    /**
     * Both branches end in m.startListening() only while RECORD_AUDIO is held: directly when it is
     * already granted, or through askMic's callback after a grant.
     */
    private fun listen() {
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) m.startListening()
        else askMic.launch(Manifest.permission.RECORD_AUDIO)
    }

    private fun setLockCard(on: Boolean) {
        // POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU). Turning the
        // card off, an older system, or an existing grant all go straight to the model. Turning it
        // on without the grant asks first and leaves the change to askNotify.
        if (on && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) askNotify.launch(Manifest.permission.POST_NOTIFICATIONS)
        else m.changeLockCard(on)
    }
}

@Composable
fun App(m: Model, listen: () -> Unit, setLockCard: (Boolean) -> Unit) {
    // Root screen. Its layers are stacked in Box order: main column, recording overlay, typing
    // dialog, Settings, then HistoryScreen. A later layer draws over the earlier ones.
    val p = LocalPal.current
    // typing opens the typed-input dialog, and typedText holds what has been typed into it.
    var typing by remember { mutableStateOf(false) }
    var typedText by remember { mutableStateOf("") }
    // Set only when a swipe starts listening. It is passed to Bar as exiting, which forces the
    // arrow to fill the narrow half, and it delays the recording overlay. It is cleared whenever
    // the phase leaves LISTENING.
    var swipeStarting by remember { mutableStateOf(false) }
    // Follows the phase with a short lag, so a swipe's arrow animation can finish before the
    // overlay covers the bar.
    var showRecording by remember { mutableStateOf(false) }

    // The recording overlay follows the listening phase; a swipe start waits briefly before showing it.
    LaunchedEffect(m.phase) {
        // The 100 ms wait matches Bar's 100 ms fill tween when exiting. It is skipped when system
        // animations are off. The effect is keyed on phase, so if the phase changes during the
        // wait, the coroutine is cancelled before it can set showRecording.
        if (m.phase == Phase.LISTENING) {
            if (swipeStarting && ValueAnimator.areAnimatorsEnabled()) delay(100)
            showRecording = true
        } else {
            // Clearing both flags means a later tap start shows the overlay with no delay, and
            // Bar's arrow goes back to following the drag.
            showRecording = false
            swipeStarting = false
        }
    }

    Box(Modifier.fillMaxSize().background(p.page)) {
        Column(Modifier.fillMaxSize().systemBarsPadding()) {
            Box(Modifier.weight(1f).fillMaxWidth()) {
                // Because && binds tighter than ||, this reads RESULT or (BUSY with output). A
                // retranslation keeps the previous result on screen under the busy chip. A first
                // translation, whose output is empty, shows only the chip.
                if (m.phase == Phase.RESULT || m.phase == Phase.BUSY && m.output.isNotEmpty()) {
                    Results(m)
                }
                // The error text appears only while idle. A result or the busy state hides it even
                // if error is non-empty.
                if (m.phase == Phase.IDLE && m.error.isNotEmpty()) {
                    Text(
                        m.error,
                        Modifier.align(Alignment.BottomCenter).padding(16.dp),
                        color = MaterialTheme.colorScheme.error
                    )
                }
                // The busy chip is drawn after Results in the same Box, so it sits on top. The
                // whole chip, spinner included, is one click target that calls m.cancel().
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

            // The typed-input button is offered only in IDLE and RESULT. Each opening starts from
            // an empty field.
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

            // Taps and the mic knob call listen directly. A swipe start first sets swipeStarting,
            // so Bar sees exiting as true and the overlay waits for the arrow fill.
            Bar(m, listen, swipeStarting) {
                swipeStarting = true
                listen()
            }

            Row(Modifier.fillMaxWidth()) {
                // The two Foot rows share the width equally through weight(1f). One opens history
                // and the other opens Settings through picking.
                Foot(Icons.Outlined.History, "기록", Modifier.weight(1f)) { m.showHistory = true }
                Foot(Icons.Outlined.Language, "상대 언어 · " + m.partner.ko, Modifier.weight(1f)) { m.picking = true }
            }
        }

        // Both conditions are needed. The phase check hides the overlay in the same frame the
        // phase leaves LISTENING, before the effect above clears showRecording. It fades in over
        // 60 ms and out over 120 ms.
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
                        // The typed text goes to translateTyped before the dialog closes; typedText is
                        // reset only when the dialog is opened again.
                        m.translateTyped(typedText)
                        // Closes the dialog after handing the text to translateTyped. Dismissing
                        // or cancelling closes it without translating.
                        typing = false
                    }) { Text("번역") }
                },
                dismissButton = {
                    TextButton({ typing = false }) { Text("취소") }
                },
                title = { Text("직접 입력") },
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        // The caption names the speaking side's language, Korean or the partner's
                        // label, matching the fromCode given to the input.
                        Text(if (m.speakerKo) "한국어" else m.partner.label, color = p.sub)
                        LanguageInput(typedText, { typedText = it }, m.fromCode, true, true, 4)
                    }
                },
            )
        }

        // Settings and HistoryScreen come last in the Box, so either one covers the bar, the
        // results and the recording overlay.
        if (m.picking) Settings(m, setLockCard)
        if (m.showHistory) HistoryScreen(m)
    }
}

// ── 테마 ───────────────────────────────────────────────────────────────────────

// The list of colour themes and the helpers that turn a theme into a light or dark palette.

private fun rgbColor(r: Double, g: Double, b: Double): Color = Color(r.toFloat(), g.toFloat(), b.toFloat())

/** 선택할 수 있는 색 테마 목록. 첫 번째가 기본. */
private val THEMES: List<ColorTheme> = listOf(
    // 1) 노랑·검정 (기본)
    ColorTheme(
        "노랑·검정",
        a = rgbColor(0.96, 0.77, 0.13),
        onA = rgbColor(0.13, 0.11, 0.04),
        aText = rgbColor(0.62, 0.45, 0.0) to rgbColor(0.98, 0.8, 0.28),
        b = rgbColor(0.1, 0.1, 0.1) to rgbColor(0.33, 0.33, 0.35),
        onB = Color.White to Color.White,
        inBg = rgbColor(1.0, 0.96, 0.82) to rgbColor(0.28, 0.23, 0.06),
        inFg = rgbColor(0.55, 0.4, 0.0) to rgbColor(0.98, 0.83, 0.35),
        outBg = rgbColor(0.93, 0.93, 0.92) to rgbColor(0.19, 0.19, 0.19),
        outFg = rgbColor(0.1, 0.1, 0.1) to rgbColor(0.95, 0.95, 0.95)
    ),
    // 2) 산호·남색
    ColorTheme(
        "산호·남색",
        a = rgbColor(0.9, 0.38, 0.31),
        onA = Color.White,
        aText = rgbColor(0.75, 0.29, 0.21) to rgbColor(0.98, 0.6, 0.52),
        b = rgbColor(0.18, 0.29, 0.54) to rgbColor(0.62, 0.72, 0.95),
        onB = Color.White to rgbColor(0.08, 0.12, 0.25),
        inBg = rgbColor(0.99, 0.93, 0.91) to rgbColor(0.32, 0.15, 0.12),
        inFg = rgbColor(0.54, 0.18, 0.13) to rgbColor(0.98, 0.7, 0.62),
        outBg = rgbColor(0.91, 0.93, 0.97) to rgbColor(0.13, 0.17, 0.28),
        outFg = rgbColor(0.12, 0.2, 0.4) to rgbColor(0.78, 0.84, 0.98)
    ),
    // 3) 보라·하늘
    ColorTheme(
        "보라·하늘",
        a = rgbColor(0.48, 0.38, 1.0),
        onA = Color.White,
        aText = rgbColor(0.36, 0.26, 0.85) to rgbColor(0.72, 0.65, 1.0),
        b = rgbColor(0.18, 0.66, 0.88) to rgbColor(0.45, 0.78, 0.95),
        onB = Color.White to rgbColor(0.04, 0.18, 0.26),
        inBg = rgbColor(0.94, 0.92, 1.0) to rgbColor(0.2, 0.16, 0.38),
        inFg = rgbColor(0.29, 0.21, 0.69) to rgbColor(0.8, 0.75, 1.0),
        outBg = rgbColor(0.89, 0.95, 0.98) to rgbColor(0.08, 0.22, 0.3),
        outFg = rgbColor(0.07, 0.37, 0.51) to rgbColor(0.7, 0.88, 0.98)
    ),
    // 4) 와인·올리브
    ColorTheme(
        "와인·올리브",
        a = rgbColor(0.7, 0.23, 0.36),
        onA = Color.White,
        aText = rgbColor(0.6, 0.18, 0.3) to rgbColor(0.95, 0.6, 0.7),
        b = rgbColor(0.43, 0.55, 0.24) to rgbColor(0.65, 0.78, 0.45),
        onB = Color.White to rgbColor(0.12, 0.18, 0.05),
        inBg = rgbColor(0.97, 0.9, 0.93) to rgbColor(0.3, 0.12, 0.18),
        inFg = rgbColor(0.48, 0.14, 0.25) to rgbColor(0.96, 0.7, 0.78),
        outBg = rgbColor(0.93, 0.95, 0.89) to rgbColor(0.17, 0.22, 0.1),
        outFg = rgbColor(0.28, 0.38, 0.16) to rgbColor(0.8, 0.88, 0.65)
    )
)

/** custom Compose palette entry point. */
val LocalPal: ProvidableCompositionLocal<Pal> = staticCompositionLocalOf { buildPalette(0, false) }

/** 테마 인덱스 + 다크 모드 여부로 실제 팔레트를 만든다. */
private fun buildPalette(themeIndex: Int, dark: Boolean): Pal {
    // The stored index is clamped, so a value out of range still yields a theme. For example, 7
    // maps to index 3 and -1 maps to 0.
    val t = THEMES[themeIndex.coerceIn(0, THEMES.lastIndex)]
    // Returns a pair's second colour in dark mode and its first in light mode. The a and onA
    // colours are single values, so they stay the same in both modes.
    fun p(pair: Pair<Color, Color>) = if (dark) pair.second else pair.first
    // 표면/배경처럼 라이트·다크에서 자연스러운 중립색
    val page = if (dark) rgbColor(0.11, 0.11, 0.12) else rgbColor(1.0, 1.0, 1.0)
    // Only light mode uses the theme's b colour for Korean-side text. Dark mode always uses the same
    // near-white, whatever the theme.
    val koText = if (dark) rgbColor(0.95, 0.95, 0.95) else p(t.b)
    // grey is used for the bar background, box borders and the unselected politeness arrow.
    val grey = if (dark) rgbColor(0.2, 0.2, 0.21) else rgbColor(0.91, 0.91, 0.9)
    // In dark mode the knob (0.24) is lighter than the bar under it (grey, 0.2), so it stands out
    // by brightness as well as by its shadow.
    val knob = if (dark) rgbColor(0.24, 0.25, 0.25) else rgbColor(1.0, 1.0, 1.0)
    // mBg and mFg colour the meaning box in Results, and rec is the background of the recording
    // overlay.
    val mBg = if (dark) rgbColor(0.14, 0.14, 0.13) else rgbColor(0.97, 0.97, 0.95)
    val mFg = if (dark) rgbColor(0.8, 0.8, 0.78) else rgbColor(0.35, 0.35, 0.33)
    val rec = if (dark) rgbColor(0.11, 0.1, 0.07) else rgbColor(1.0, 0.98, 0.91)
    // 중립 글자색
    val text = if (dark) rgbColor(0.95, 0.95, 0.95) else rgbColor(0.1, 0.1, 0.1)
    val sub = if (dark) rgbColor(0.65, 0.65, 0.67) else rgbColor(0.42, 0.42, 0.45)    // 회색 글자
    val line = if (dark) rgbColor(0.28, 0.28, 0.3) else rgbColor(0.86, 0.86, 0.85)
    // The arguments are positional. Their order must follow Pal's parameter order, because
    // swapping two neighbouring Color arguments would still compile and would silently exchange
    // those colours.
    return Pal(
        t.a,
        t.onA,
        p(t.aText),
        p(t.b),
        p(t.onB),
        p(t.inBg), p(t.inFg),
        p(t.outBg), p(t.outFg),
        page,
        koText,
        grey,
        knob,
        mBg,
        mFg,
        rec,
        text,
        sub,
        line
    )
}

@Composable
// A clickable row with an icon and a label.
private fun Foot(icon: ImageVector, text: String, modifier: Modifier, action: () -> Unit) {
    val pal = LocalPal.current
    // The caller's modifier, including its weight, comes before clickable, so the click target
    // covers the row's whole share of the width plus the 12 dp vertical padding.
    Row(
        modifier = modifier
            .clickable(onClick = action)
            .padding(vertical = 12.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, Modifier.size(16.dp), tint = pal.sub)
        Spacer(Modifier.width(6.dp))
        Text(text, color = pal.sub, fontSize = 13.sp)
    }
}

@Composable
// A bordered box with the prompt, or with the error if there is one.
private fun Bubble(model: Model, modifier: Modifier) {
    val pal = LocalPal.current
    val dark = isDark()
    val hasError = model.error.isNotEmpty()
    // Picks the error colour from isDark(), not from the palette, so it is the same for every
    // theme.
    val errColor =
        if (dark) rgbColor(1.0, 0.55, 0.5) else rgbColor(0.75, 0.18, 0.15)
    // With no error, the prompt is drawn in the palette's text colour at 85% alpha. The box is at
    // least 150 dp tall either way.
    Text(
        text = if (hasError) model.error else model.words.prompt,
        color = if (hasError) errColor else pal.text.copy(alpha = 0.85f),
        fontSize = 19.sp,
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 150.dp)
            .border(
                1.5.dp,
                if (hasError) errColor.copy(alpha = 0.5f) else pal.line,
                RoundedCornerShape(10.dp)
            )
            .padding(16.dp),
    )
}

// The dark look is told by a page colour that is not white.
@Composable
private fun isDark(): Boolean = LocalPal.current.page != Color.White

// 라벨이 붙은 테두리 박스.
@Composable
private fun LabeledBox(
    title: String,
    headBg: Color,
    headFg: Color,
    content: @Composable ColumnScope.() -> Unit
) {
    val pal = LocalPal.current
    // Clipping comes before border and background, so the header's background is cut to the same
    // 10 dp rounded corners.
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .border(1.dp, pal.grey, RoundedCornerShape(10.dp))
            .background(pal.page)
    ) {
        // The header fills the full width with its own background and foreground colours, above a
        // content column padded 14 dp on every side.
        Text(
            title,
            Modifier
                .fillMaxWidth()
                .background(headBg)
                .padding(horizontal = 14.dp, vertical = 6.dp),
            color = headFg,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold
        )
        Column(Modifier.fillMaxWidth().padding(14.dp), content = content)
    }
}

// 가용 폭에 들어가는 첫 글자 크기를 base부터 minimum까지 줄여 가며 고르고,
// 어느 크기도 맞지 않으면 base를 씁니다. edit가 있으면 끝에 수정 버튼을 붙입니다.
@Composable
private fun FittedResultText(
    text: String,
    base: Int,
    minimum: Int,
    bold: Boolean = false,
    edit: (() -> Unit)? = null
) {
    val p = LocalPal.current
    val measure = rememberTextMeasurer()
    val density = LocalDensity.current
    // letterSpacing is forced to 0 for both measuring and drawing, so the measured width matches
    // the width actually drawn.
    val textStyle = LocalTextStyle.current.copy(letterSpacing = 0.sp)
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        val maxPx = with(density) { maxWidth.toPx() }
        val weight = if (bold) FontWeight.SemiBold else FontWeight.Normal
        // Tries each whole size from base down to minimum and keeps the first one that fits on one
        // line. For FittedResultText(text, 26, 16), that means 26, 25 and so on down to 16. If
        // even 16 is too wide, it falls back to 26 and the text wraps at full size.
        val size = (base downTo minimum).firstOrNull { candidate ->
            // 수정 버튼이 차지할 폭을 미리 뺍니다.
            val editReservePx = if (edit != null) with(density) { (candidate + 12).sp.toPx() } else 0f
            // The measurement has no width limit, so it gives the text's width on a single line to
            // compare with maxPx.
            measure.measure(
                AnnotatedString(text),
                textStyle.copy(fontSize = candidate.sp, fontWeight = weight)
            ).size.width + editReservePx <= maxPx
        } ?: base
        val annotated = buildAnnotatedString {
            append(text)
            if (edit != null) {
                append(" ")
                // The edit button is an inline placeholder after a space. Its alternate text
                // stands in for it where inline content is not drawn.
                appendInlineContent("edit", "수정")
            }
        }
        val inlineContent = if (edit != null) {
            // The placeholder is size by size sp, the same as the chosen font size, so the button
            // grows and shrinks with the fitted text.
            mapOf(
                "edit" to InlineTextContent(
                    Placeholder(size.sp, size.sp, PlaceholderVerticalAlign.Center)
                ) { _ ->
                    Button(
                        edit,
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(0.dp),
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = p.b)
                    ) { Text("수정", color = p.onB, fontSize = 10.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center) }
                }
            )
        } else {
            emptyMap()
        }
        // When edit is given, the whole text is a click target as well as the button. Both call
        // the same edit lambda.
        Text(
            annotated,
            Modifier.then(if (edit != null) Modifier.clickable(onClick = edit) else Modifier),
            color = p.text,
            fontSize = size.sp,
            fontWeight = weight,
            // 줄 높이는 글자 크기의 1.35배입니다.
            lineHeight = (size * 1.35).sp,
            inlineContent = inlineContent,
            style = textStyle
        )
    }
}

@Composable
private fun Results(model: Model) {
    val pal = LocalPal.current
    // The draft is edited here and only handed to the model on retranslate.
    var draft by remember(model.input) { mutableStateOf(model.input) }
    val ctx = LocalContext.current
    // speaking and resultCopied are keyed on model.output, so both reset when a new translation
    // arrives.
    var speaking by remember(model.output) { mutableIntStateOf(0) }
    var resultCopied by remember(model.output) { mutableStateOf(false) }

    // Clears the "copied" flag after a short pause.
    LaunchedEffect(speaking, model.output) {
        if (resultCopied) {
            delay(1500)
            resultCopied = false
        }
    }
    val focus = LocalFocusManager.current

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // Entered text: editable before translating, locked while busy.
        LabeledBox(
            model.words.input,
            pal.inBg, pal.inFg
        ) {
            LanguageInput(
                value = draft,
                change = { draft = it },
                code = model.fromCode,
                enabled = model.phase != Phase.BUSY
            )
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // clearFocus runs before retranslate and drops keyboard focus from the input.
                TextButton(
                    onClick = {
                        focus.clearFocus()
                        model.retranslate(draft)
                    },
                    enabled = model.phase != Phase.BUSY
                            && draft.isNotBlank()
                            && draft.trim() != model.input
                ) { Text(stringResource(R.string.retranslate)) }
                Spacer(Modifier.weight(1f))
                // Disabled while the draft differs from the original.
                TextButton(
                    onClick = { model.toggleQuestion() },
                    enabled = model.phase != Phase.BUSY
                            && draft == model.input
                ) {
                    // The arrow points left while the question option is on, and the label turns
                    // bold.
                    val selected = model.isQuestion
                    val arrow = when {
                        selected -> "◀"
                        else -> "▶"
                    }
                    Text(
                        stringResource(R.string.ask_travel_question) + " $arrow",
                        fontWeight =
                            if (selected) FontWeight.Bold
                            else FontWeight.Normal
                    )
                }
            }
        }
        // Result, labelled with the engine when one is known.
        val stamp = model.engine.let {
            // An empty engine leaves the title as it is. An engine value "x" makes the title
            // output + " · x".
            if (it.isEmpty()) ""
            else " · $it"
        }
        LabeledBox(
            model.words.output + stamp,
            pal.outBg,
            pal.outFg
        ) {
            // Setters are passed down so the output card can raise Results' copied flag and
            // speaking counter, which drive the effect above.
            ResultsOutput(pal, model, ctx, { resultCopied = it }, { speaking = it })
        }

        // Korean meaning, shown only for a Korean speaker.
        if (model.speakerKo && model.meaning.isNotEmpty()) {
            LabeledBox(model.words.meaning, pal.mBg, pal.mFg) {
                Text(
                    model.meaning, color = pal.text
                )
            }
        }

        // The header row and the reply rows appear only when the model has replies.
        if (model.replies.isNotEmpty()) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(top = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    "이렇게 답해 보세요",
                    fontWeight = FontWeight.SemiBold,
                    fontSize = 15.sp, color = pal.text
                )
                Spacer(Modifier.weight(1f))
                ProBadge()
            }
            // Each reply row is a single click target that hands that reply to model.use.
            model.replies.forEach { r ->
                Column(
                    Modifier
                        .fillMaxWidth()
                        .border(
                            1.dp, pal.grey,
                            RoundedCornerShape(10.dp)
                        )
                        .clickable { model.use(r) }
                        .padding(12.dp)
                ) {
                    Text(r.ko, color = pal.text)
                    Text(r.text, fontSize = 13.sp, color = pal.sub)
                }
            }
        }
    }
}

@Composable
private fun RoundIcon(vector: ImageVector, tint: Color, background: Color, onClick: () -> Unit) {
    // Clipping to a circle comes before background and clickable, so the click ripple stays inside
    // the 44 dp circle. The icon has no description, so callers add one through semantics.
    Box(
        modifier = Modifier
            .size(44.dp)
            .clip(CircleShape)
            .background(background)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(imageVector = vector, contentDescription = null, tint = tint)
    }
}

// Rectangle with one pointed end; tip is the horizontal depth of the point.
private fun arrow(pointLeft: Boolean, tip: Float): GenericShape = GenericShape { size, _ ->
    if (pointLeft) {
        // Left-pointing: the body spans x = tip to width, and the point is at (0, height/2). With
        // width 60 and tip 18, the top edge runs from 18 to 60.
        moveTo(tip, 0f); lineTo(size.width, 0f); lineTo(size.width, size.height)
        lineTo(tip, size.height); lineTo(0f, size.height / 2)
    } else {
        // Right-pointing, mirrored: the body spans 0 to width - tip, and the point is at (width,
        // height/2).
        moveTo(0f, 0f); lineTo(size.width - tip, 0f); lineTo(size.width, size.height / 2)
        lineTo(size.width - tip, size.height); lineTo(0f, size.height)
    }
    close()
}

@Composable
private fun Bar(model: Model, listen: () -> Unit, exiting: Boolean, swipeListen: () -> Unit) {
    val pal = LocalPal.current
    // The drag distance shown as arrow stretch, in pixels. It is reset to 0 when a drag ends or is
    // cancelled.
    var stretchPx by remember { mutableStateOf(0f) }
    with(LocalDensity.current) {
        BoxWithConstraints(
            modifier = Modifier.fillMaxWidth().height(104.dp).clipToBounds().background(pal.grey)
                .pointerInput(model.speakerKo) {
                    // A tap on the current speaker's side starts listening; a tap on the other side switches speaker.
                    detectTapGestures { off ->
                        val tab = off.x > size.width * (if (model.speakerKo) 0.38f else 0.62f)
                        if (tab == model.speakerKo) listen() else model.choose(tab)
                    }
                }
                .pointerInput(Unit) {
                    // A swipe of more than 60px switches speaker, or starts listening if it points to the current side.
                    var dx = 0f
                    // Keyed on Unit, so the detector is not restarted. It reads model.speakerKo at
                    // each event instead. The stretch is shown only when the drag points the way
                    // that would start listening, at 45% of the distance: a 100 px drag shows 45
                    // px.
                    detectHorizontalDragGestures(
                        onDragStart = { dx = 0f },
                        onDragEnd = {
                            if (abs(dx) > 60f) {
                                // A leftward swipe gives true. With a Korean speaker, a -80 px
                                // drag starts listening, while -40 px does nothing beyond clearing
                                // the stretch. The 60 threshold is in pixels, not dp.
                                val tab = dx < 0f
                                if (tab == model.speakerKo) swipeListen() else model.choose(tab)
                            }
                            stretchPx = 0f
                        },
                        onDragCancel = { stretchPx = 0f },
                        onHorizontalDrag = { _, drag ->
                            dx += drag
                            val leftward = dx < 0f
                            stretchPx = if (leftward == model.speakerKo) abs(dx) * 0.45f else 0f
                        }
                    )
                }
        ) {
            // The wide half takes 62% of the width and the narrow half 38%. The arrow's point
            // reaches 24 dp beyond its body.
            val w62 = maxWidth * 0.62f; val w38 = maxWidth * 0.38f; val tip = 24.dp
            val speakerKo = model.speakerKo
            // Narrow half, drawn below the arrow so the arrow can grow over it.
            if (!speakerKo) Half("한국어", "Korean", false, false, Modifier.width(w38).fillMaxHeight().offset(x = w62))
            else Half(model.partner.label, model.partner.ko, false, true, Modifier.width(w38).fillMaxHeight())
            // The arrow follows the drag stretch, capped at the narrow half, and fills it when exiting.
            val fillTarget = if (exiting) w38.value
                else min(w38.value, stretchPx.toDp().value)
            // Without exiting, the zero-length tween follows the finger at once. The target is the
            // stretch in dp, capped at the narrow half's width, so 45 px at density 2.5 is 18 dp.
            // With exiting, the target is the whole narrow half over 100 ms.
            val arrowFill by animateFloatAsState(
                targetValue = fillTarget,
                animationSpec = tween(durationMillis = if (exiting) 100 else 0, easing = LinearEasing),
                label = "arrowFill"
            )
            Box(Modifier.fillMaxSize()) {
                Canvas(
                    modifier = Modifier.fillMaxSize(),
                    onDraw = {
                        // Arrow-shaped fill over the wide half, its tip pointing into the narrow half.
                        val tipPx = tip.toPx()
                        val startPx = (if (speakerKo) w38 - arrowFill.dp else w62 + arrowFill.dp).toPx()
                        val path = Path().apply {
                            // The path's top, bottom and vertical middle, in canvas pixels.
                            val y = 0f; val bottom = size.height; val mid = size.height / 2
                            if (speakerKo) {
                                // The tip sits 24dp (tip) to the left of startPx. At maxWidth 400dp
                                // with no stretch, startPx is at 152dp and the tip at 128dp,
                                // inside the narrow half.
                                moveTo(startPx, y); lineTo(size.width, y); lineTo(size.width, bottom); lineTo(startPx, bottom); lineTo(startPx - tipPx, mid)
                            } else {
                                // The partner layout: the body runs from 0 to startPx, and the
                                // point is 24 dp to the right. At maxWidth 400 dp with no stretch,
                                // startPx is 248 dp and the point is at 272 dp.
                                moveTo(0f, y); lineTo(startPx, y); lineTo(startPx + tipPx, mid); lineTo(startPx, bottom); lineTo(0f, bottom)
                            }
                            close()
                        }
                        drawPath(path, color = if (speakerKo) pal.b else pal.a)
                    }
                )
                // The wide half's labels are drawn after the Canvas, so they sit over the arrow
                // fill. They use the onB or onA colour that matches the fill.
                if (speakerKo) Half("한국어", "Korean", true, false, Modifier.offset(x = w38).width(w62).fillMaxHeight())
                else Half(model.partner.label, model.partner.ko, true, true, Modifier.width(w62).fillMaxHeight())
                // For a Korean speaker, the knob sits 34 dp into the wide right half. Otherwise it
                // sits 34 dp from the wide left half's end. At maxWidth 400 dp, that is 186 dp or
                // 138 dp, and it slides over 280 ms when the speaker changes.
                val knobX by animateFloatAsState(if (speakerKo) (w38 + 34.dp).value else (w62 - 76.dp - 34.dp).value, animationSpec = tween(280), label = "mic")
                // A 76 dp knob with a 14 dp top offset is vertically centred in the 104 dp bar.
                Box(
                    modifier = Modifier.offset(x = knobX.dp, y = 14.dp).size(76.dp).shadow(5.dp, CircleShape).clip(CircleShape).background(pal.knob).clickable(onClick = listen),
                    contentAlignment = Alignment.Center
                ) { Icon(Icons.Outlined.Mic, "말하기", Modifier.size(32.dp), tint = if (speakerKo) pal.koText else pal.aText) }
            }
        }
    }
}

/**
 * A text with a smaller second line below it. The colour is the palette's sub
 * colour unless [isWide] is set, in which case it depends on whether this is the
 * partner's half. The partner's half is aligned to the start and the other to the end.
 */
@Composable
private fun Half(text: String, reading: String, isWide: Boolean, isPartner: Boolean, modifier: Modifier) {
    val pal = LocalPal.current
    // For example, a wide partner half uses onA, and a narrow half of either side uses sub.
    val c = if (!isWide) pal.sub else if (isPartner) pal.onA else pal.onB
    Column(
        modifier = modifier.padding(horizontal = 20.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = if (isPartner) Alignment.Start else Alignment.End,
    ) {
        // One label text gets 16 sp instead of 22 sp. Both lines are limited to one line each.
        Text(text, color = c, fontSize = if (text == "Tiếng Việt") 16.sp else 22.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
        Text(reading, color = c.copy(alpha = 0.85f), fontSize = 13.sp, maxLines = 1)
    }
}

// ═════════════════════════════════════════════════════════════════════════
//  Recording
// ═════════════════════════════════════════════════════════════════════════

@Composable
private fun Recording(m: Model) {
    val p = LocalPal.current
    val speakerKo = m.speakerKo
    // t is the running wave time in seconds. smoothLevel is a smoothed copy of the model's
    // microphone level.
    var t by remember { mutableStateOf(0f) }
    var smoothLevel by remember { mutableStateOf(0f) }
    // Roughly every 16 ms, time moves on 0.016 and the level closes 30% of its gap to m.micLevel.
    // A jump from 0 to 1 gives 0.3, 0.51, 0.657 and so on. The loop ends when Recording leaves the
    // composition.
    LaunchedEffect(Unit) {
        while (true) {
            delay(16)
            t += 0.016f
            smoothLevel += (m.micLevel - smoothLevel) * 0.3f
        }
    }

    // While listening, Back stops listening instead of reaching the activity.
    BackHandler(enabled = m.phase == Phase.LISTENING) { m.stopListening() }

    val recColor = if (speakerKo) p.b else p.a
    // The empty tap detector takes taps on the overlay so they do not reach the Bar underneath.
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
            m.words.speakNow,
            modifier = Modifier.padding(horizontal = 20.dp),
            color = if (speakerKo) p.koText else p.aText,
            fontSize = 30.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            lineHeight = 40.sp,
        )
        Text(m.words.listening, color = p.text, fontSize = 20.sp)

        Row(
            Modifier
                .height(44.dp)
                .padding(top = 22.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Seven bars, each 0.8 rad later in phase than the last, so the wave seems to travel
            // across them.
            for (i in 0 until 7) {
                val ph = sin(t * 5 + i * 0.8f)
                // Height is 8 dp plus amplitude (level × 30 + 6) times the wave, which runs 0 to
                // 1, times a centre weight of 1.5 for bar 3 down to 0.75 for bars 0 and 6. At
                // level 0.5 and a wave peak, the centre bar is 8 + 21 × 1.5 = 39.5 dp.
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
            m.live,
            modifier = Modifier.padding(horizontal = 24.dp),
            color = p.text, fontSize = 24.sp, fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center
        )

        // The weighted spacer pushes the stop button to the bottom, whatever the length of the
        // live text.
        Spacer(Modifier.weight(1f))

        // ── Stop button ──
        Box(
            Modifier
                .size(130.dp)
                .clickable { m.stopListening() },
            contentAlignment = Alignment.Center
        ) {
            // The halo grows with the level, from 84 dp at level 0 (just outside the 80 dp button)
            // to 124 dp at level 1. The whole 130 dp box is the stop target.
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
            // The stop square uses onB or onA, matching whichever of b or a the button uses.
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

@Composable
fun PlayerPill(m: Model) {
    val pal = LocalPal.current
    val lang = m.voiceLang
    var openVoice by remember { mutableStateOf(false) }
    var openSpeed by remember { mutableStateOf(false) }
    // Keyed on voiceTick so the whole pill re-renders when the voice changes.
    key(m.voiceTick) {
        // Reads the stored voice id for the current language. It looks up that voice's label and
        // shows only the part before " · ". A label "X · Y" shows "X", and no match shows an empty
        // string.
        val chosenId = Voices.chosen(lang)
        val cur = Voices.items(lang).firstOrNull { it.first == chosenId }?.second.orEmpty()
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
                    // Drops a trailing ".0", so 1.0 shows as "1" and 1.5 as "1.5". The menu items
                    // below use the same rule.
                    val s = m.speed.toString().removeSuffix(".0")
                    Text("${s}배속", color = pal.outFg, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                }
                DropdownMenu(expanded = openSpeed, onDismissRequest = { openSpeed = false }) {
                    Model.speeds.forEach { v ->
                        val label = "${v.toString().removeSuffix(".0")}배속"
                        // The menu closes before pickSpeed runs. The tick marks the speed equal to
                        // the model's current speed.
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
                    // Picking a voice stores it, closes the menu and bumps voiceTick. That
                    // rebuilds the key blocks here and in VoiceRow so they read the new choice,
                    // and then the current output is spoken again.
                    Voices.items(lang).forEach { (id, label) ->
                        PickItem(label, chosen = id == chosenId) {
                            Voices.choose(lang, id)
                            openVoice = false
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

@Composable
private fun Settings(
    model: Model,
    setLockCard: (Boolean) -> Unit,
) {
    val pal = LocalPal.current
    // Back closes Settings. Back callbacks added later take priority, so an overlay added after
    // this one gets the press first.
    BackHandler { model.picking = false }
    val dark = isDark()
    // A near-neutral page background chosen by isDark(), separate from the palette, so the white
    // or dark Section cards stand out from it.
    val bg = if (dark) rgbColor(0.08, 0.08, 0.09) else rgbColor(0.95, 0.95, 0.96)
    // 배경 탭을 여기서 받아 아래 화면으로 넘기지 않는다
    Column(Modifier.fillMaxSize().background(bg).pointerInput(Unit) { detectTapGestures { } }.systemBarsPadding()) {
        // The close button does the same as Back: it clears picking.
        Top("설정") { model.picking = false }
        Column(Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Section("상대 언어") {
                // One row per Partner entry. Tapping a row hands it to pickPartner, and the
                // current partner gets a check mark.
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
                    // The download row can be clicked only when the pack is neither installed nor
                    // downloading. Installed is tested first, so it wins if both are set.
                    Icon(
                        if (model.installed) Icons.Outlined.CheckCircle else Icons.Outlined.Download,
                        null,
                        Modifier.size(20.dp),
                        tint = if (model.installed) pal.sub else pal.aText
                    )
                    Spacer(Modifier.width(8.dp))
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
                // Two voice rows: one for the partner's language code and one for Korean. Each has
                // its own menu.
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
                    // The switch goes through setLockCard, not the model, so turning it on can
                    // first ask for notification permission.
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
                    // The list position is what gets stored through pickTheme. It is the same
                    // index buildPalette clamps and looks up.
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
                                Row(
                                    Modifier.size(44.dp).clip(CircleShape),
                                    horizontalArrangement = Arrangement.Start,
                                    verticalAlignment = Alignment.Top
                                ) {
                                    // Each swatch shows the theme's a colour on the left and the
                                    // current mode's b colour on the right, so the preview follows
                                    // light or dark.
                                    Box(Modifier.weight(1f).fillMaxHeight().background(t.a))
                                    Box(
                                        Modifier.weight(1f).fillMaxHeight().background(
                                            if (isDark()) t.b.second else t.b.first
                                        )
                                    )
                                }
                            }
                            Spacer(Modifier.height(6.dp))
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
                    // The brightness choices sit under the swatches in the same colour section.
                    ThemeSegments(model)
                }
            }
        }
    }
}

private fun historyLabel(format: SimpleDateFormat, millis: Long): String {
    // Both calendars use the device's default time zone. A record counts as today only when both
    // its year and day of year match now. Without the year, the same date a year earlier would
    // also show as today.
    val date = Calendar.getInstance().apply { timeInMillis = millis }
    val today = Calendar.getInstance()
    return if (date.get(Calendar.YEAR) == today.get(Calendar.YEAR) && date.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)) {
        "오늘"
    } else {
        // Any other day is formatted with the formatter passed in by HistoryScreen.
        format.format(Date(millis))
    }
}

@Composable
private fun ProBadge() {
    // The badge has fixed colours, independent of the palette, so it looks the same in every theme
    // and mode.
    Row(
        Modifier
            .background(Color(0xFFE9A23B), RoundedCornerShape(10.dp))
            .height(20.dp)
            .padding(horizontal = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(3.dp)
    ) {
        Canvas(Modifier.size(13.dp)) {
            // A zigzag top with three peaks, at 8%, 50% and 92% of the width, closed by a flat
            // base at 85% of the height, filled white.
            val path = Path().apply {
                moveTo(size.width * 0.08f, size.height * 0.25f)
                lineTo(size.width * 0.30f, size.height * 0.45f)
                lineTo(size.width * 0.50f, size.height * 0.12f)
                lineTo(size.width * 0.70f, size.height * 0.45f)
                lineTo(size.width * 0.92f, size.height * 0.25f)
                lineTo(size.width * 0.82f, size.height * 0.85f)
                lineTo(size.width * 0.18f, size.height * 0.85f)
                close()
            }
            drawPath(path, Color.White)
        }
        Text("PRO", color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = 0.3.sp)
    }
}

@Composable
internal fun HistoryReading(history: History, rec: Record) {
    val p = LocalPal.current
    // All three flags are keyed on the record id, so each record starts closed, not loading and
    // not failed.
    val key = rec.id
    var open by remember(key) { mutableStateOf(false) }
    var loading by remember(key) { mutableStateOf(false) }
    var failed by remember(key) { mutableStateOf(false) }
    TextButton(onClick = { open = !open }, contentPadding = PaddingValues(0.dp)) {
        Text(
            when {
                // While a reading is built, the button shows a loading text. Otherwise it shows a
                // pinyin or Korean-reading label, depending on the record's language, with show or
                // hide.
                loading -> "읽기 준비 중…"
                else -> "${if (rec.lang == "zh") "병음" else "한글 읽기"} ${if (open) "접기" else "보기"}"
            },
            fontSize = 13.sp, color = p.outFg,
        )
    }
    if (open) {
        // Text appears only from the record as passed in. A reading stored by the effect shows
        // once a record with that reading is passed back.
        if (rec.reading.isNotBlank()) Text(rec.reading, fontSize = 14.sp, color = p.sub)
        else if (failed) TextButton(onClick = { open = false; failed = false }) {
            Text("알 수 없는 글자가 있어 읽기를 만들지 못했습니다 · 닫기", fontSize = 12.sp)
        }
    }
    // Builds the reading on first expand when the record has none yet.
    LaunchedEffect(key, open) {
        // Runs when the section opens and the record has no reading yet. Closing changes a key, so
        // a running build is cancelled.
        if (!open || rec.reading.isNotBlank()) return@LaunchedEffect
        loading = true; failed = false
        try {
            // Chinese, Japanese and Spanish readings come from local helpers, with Japanese going
            // through hiragana first. Every other language asks Api.extra for a reading.
            val reading = when (rec.lang) {
                "zh" -> ChineseReading.pinyin(rec.foreign)
                "ja" -> {
                    val hira = JapaneseReading.hiragana(rec.foreign)
                    JapaneseReading.koreanSentence(hira)
                }
                "es" -> SpanishReading.reading(rec.foreign)
                else -> Api.extra(rec.foreign, rec.lang, "reading", emptyList()).reading
            }
            if (reading.isNotBlank()) {
                // The reading is saved only if a record with the same id and the same foreign text
                // is still in the history. If the record was removed or its text changed
                // meanwhile, the result is dropped.
                history.items.firstOrNull { it.id == rec.id && it.foreign == rec.foreign }
                    ?.let { history.update(it.copy(reading = reading)) }
            } else {
                failed = true
            }
        } catch (e: Exception) {
            // Cancellation is rethrown so that closing or leaving the screen ends the coroutine
            // instead of being shown as a failure. The finally block still clears loading.
            if (e is CancellationException) throw e
            failed = true
        } finally {
            loading = false
        }
    }
}

@Composable
private fun Top(title: String, onClose: () -> Unit) {
    val pal = LocalPal.current
    // The title is centred across the full width. The close icon is aligned to the end, with 12 dp
    // end padding.
    Box(Modifier.fillMaxWidth().height(52.dp)) {
        Text(
            title,
            modifier = Modifier.align(Alignment.Center),
            color = pal.text,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Icon(
            Icons.Outlined.Close,
            contentDescription = "닫기",
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .padding(end = 12.dp)
                .size(40.dp)
                .clip(CircleShape)
                .clickable(onClick = onClose)
                .padding(8.dp),
            tint = pal.text,
        )
    }
}

@Composable
private fun Section(title: String, content: @Composable ColumnScope.() -> Unit) {
    val pal = LocalPal.current
    Text(
        title,
        modifier = Modifier.padding(start = 6.dp, top = 12.dp, bottom = 2.dp),
        color = pal.sub,
        fontSize = 13.sp,
    )
    // Section cards use the palette's page colour, so they stand out against Settings' own
    // background.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(pal.page)
            .padding(horizontal = 16.dp, vertical = 4.dp),
        content = content,
    )
}

@Composable
private fun VoiceRow(model: Model, lang: String, label: String) {
    val pal = LocalPal.current
    // Both states are remembered outside the key block, so the menu's open state survives the
    // rebuild when voiceTick changes.
    val open = remember { mutableStateOf(false) }
    val toggled = remember { mutableStateOf(false) }
    // Rebuild the row whenever the chosen voice changes
    key(model.voiceTick) {
        val chosen = Voices.chosen(lang)
        Row(
            Modifier.fillMaxWidth().clickable { open.value = true }.padding(vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(label, fontSize = 15.sp, color = pal.text)
            Spacer(Modifier.width(12.dp))
            Box(Modifier.weight(1f), contentAlignment = Alignment.CenterEnd) {
                // Shows the label of the stored voice, or nothing when no listed voice matches.
                Text(Voices.items(lang).find { it.first == chosen }?.second ?: "",
                    fontSize = 14.sp, color = pal.aText, maxLines = 1, overflow = TextOverflow.Ellipsis)
                DropdownMenu(open.value, { open.value = false }) {
                    // Each choice stores the voice, closes the menu and bumps voiceTick, then
                    // plays a sample in that language. Korean uses a fixed phrase, and other
                    // languages use sample(lang).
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
 * A language missing from the map gets "Hello".
 */
private fun sample(lang: String): String = mapOf(
    "en" to "Hello, nice to meet you.",
    "ja" to "こんにちは、よろしくお願いします。",
    "zh" to "你好，很高兴认识你。",
    "es" to "Hola, mucho gusto.",
    "vi" to "Xin chào, rất vui được gặp bạn.",
)[lang] ?: "Hello"

@Composable
private fun HistoryScreen(m: Model) {
    val p = LocalPal.current
    val ctx = LocalContext.current
    // Back closes history, just like the close icon.
    BackHandler { m.showHistory = false }

    // "저장한 표현" toggle and language-chip filter.
    var savedOnly by remember { mutableStateOf(false) }
    // null means no language filter. A code limits the list to records in that language.
    var langFilter by remember { mutableStateOf<String?>(null) }
    // The record whose note is being edited, if any.
    val editing = remember { mutableStateOf<Record?>(null) }
    // The record whose text was last copied, if any.
    val copied = remember { mutableStateOf<String?>(null) }
    val names = mapOf("en" to "영어", "ja" to "일본어", "zh" to "중국어", "es" to "스페인어", "vi" to "베트남어")
    // Keeps this fixed order and lists only the languages that appear in the records.
    val languages = listOf("en", "ja", "zh", "es", "vi").filter { lang -> m.history.items.any { it.lang == lang } }
    // Both filters apply together. savedOnly with "ja" shows only saved Japanese records.
    val shown = m.history.items.filter { (!savedOnly || it.saved) && (langFilter == null || it.lang == langFilter) }
    val dateFmt = SimpleDateFormat("yyyy. M. d.", Locale.KOREA)
    val timeFmt = SimpleDateFormat("a h:mm", Locale.KOREA)
    // Swallows taps so they don't reach the screen beneath.
    Column(Modifier.fillMaxSize().background(p.page).pointerInput(Unit) { detectTapGestures { } }.systemBarsPadding()) {
        Box(Modifier.fillMaxWidth().height(52.dp)) {
            Icon(Icons.Outlined.IosShare, "파일 보내기",
                Modifier.align(Alignment.CenterStart).padding(start = 12.dp).size(40.dp).clip(CircleShape).clickable {
                    // Each export writes the whole history to the same file in the cache's share
                    // folder, overwriting the previous one. A leading U+FEFF byte order mark comes
                    // before the CSV text.
                    val dir = File(ctx.cacheDir, "share").apply { mkdirs() }
                    val file = File(dir, "tabi 기록.csv").apply {
                        writeText("\uFEFF" + m.history.csv())
                    }
                    // The authority must match a FileProvider declared with that name. The
                    // read-grant flag lets the app chosen in the chooser open the content URI.
                    val uri = FileProvider.getUriForFile(ctx, "com.welnenex.tabi.files", file)
                    ctx.startActivity(
                        Intent.createChooser(
                            Intent(Intent.ACTION_SEND).setType("text/csv")
                                .putExtra(Intent.EXTRA_STREAM, uri)
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                            "파일 보내기",
                        )
                    )
                }.padding(8.dp), tint = p.text)
            Text("기록", Modifier.align(Alignment.Center), color = p.text, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            Icon(Icons.Outlined.Close, "닫기", Modifier.align(Alignment.CenterEnd).padding(end = 12.dp).size(40.dp)
                .clip(CircleShape).clickable { m.showHistory = false }.padding(8.dp), tint = p.text)
        }

        SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
            // Index 0 shows everything and index 1 shows only saved records. A button is selected
            // when its index agrees with savedOnly.
            listOf("전체", "저장한 표현").forEachIndexed { i, label ->
                SegmentedButton(
                    selected = (i == 1) == savedOnly,
                    onClick = { savedOnly = i == 1 },
                    shape = SegmentedButtonDefaults.itemShape(i, 2),
                    colors = segColors(),
                    icon = {},
                    label = { Text(label) },
                )
            }
        }

        // Only offered when the records span more than one language.
        if (languages.size > 1) {
            // The chips start with null, meaning all languages, then the languages present. Each
            // chip shows its name from names, or the raw code when there is none.
            LazyRow(contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp),
                modifier = Modifier.padding(top = 10.dp)) {
                items(listOf(null) + languages) { lang ->
                    val selected = lang == langFilter
                    Text(
                        if (lang == null) "전체" else names[lang] ?: lang,
                        color = if (selected) p.page else p.text,
                        fontSize = 13.sp,
                        modifier = Modifier.clip(CircleShape)
                            .background(if (selected) p.text else p.sub.copy(alpha = 0.12f))
                            .clickable { langFilter = lang }.padding(horizontal = 14.dp, vertical = 6.dp),
                    )
                }
            }
        }

        // With nothing to show, the message changes with the saved filter. The empty list is still
        // placed below it.
        if (shown.isEmpty()) {
            Text(
                if (savedOnly) "저장한 표현이 없어요." else "번역한 문장이 여기에 쌓여요.",
                Modifier.padding(20.dp),
                color = p.sub,
            )
        }
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp)) {
            // lastDate lives only while the list is built. A date header is added before a record
            // whenever its label differs from the previous record's. Headers are keyed "d" + label
            // and rows by record id.
            var lastDate = ""
            shown.forEach { r ->
                val d = historyLabel(dateFmt, r.time)
                val sameDay = d == lastDate
                if (d != lastDate) { lastDate = d
                    item(key = "d$d") { DateHeader(p, d) }
                }
                // Removing in confirmValueChange and returning true lets the box finish the swipe
                // while the record leaves the history.
                item(key = r.id) {
                    // A swipe either way removes the record, like its delete icon.
                    val swipe = rememberSwipeToDismissBoxState(confirmValueChange = {
                        if (it != SwipeToDismissBoxValue.Settled) m.history.remove(r)
                        true
                    })
                    SwipeToDismissBox(swipe, { Box(Modifier.fillMaxSize().background(p.sub.copy(alpha = 0.12f))) }) {
                        // HistoryRowContent's result is called with the SwipeToDismissBox content
                        // scope. The shared editing and copied holders let a row open the note
                        // dialog or mark itself copied.
                        HistoryRowContent(p, sameDay, m, r, timeFmt, ctx, editing, copied)(this)
                    }
                }
            }
        }
    }

    // The dialog shows while a record is being edited. The note starts from the record's note and
    // resets when another record is chosen. Save writes a copy with the new note, and dismiss or
    // cancel discards the change.
    editing.value?.let { rec ->
        var note by remember(rec.id) { mutableStateOf(rec.note) }
        AlertDialog(
            onDismissRequest = { editing.value = null },
            title = { Text("노트") },
            text = {
                OutlinedTextField(
                    value = note, onValueChange = { note = it },
                    singleLine = false,
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    m.history.update(rec.copy(note = note))
                    editing.value = null
                }) { Text("저장") }
            },
            dismissButton = { TextButton(onClick = { editing.value = null }) { Text("취소") } },
        )
    }
}

// ── 결과 카드 ───────────────────────────────────────────────────────────────────

/**
 * The output card of Results: the translation fitted to the width, its reading sentence by
 * sentence (words can be selected for the dictionary), then speak again, copy, polite or plain,
 * and the save star.
 */
@Composable
private fun ResultsOutput(
    pal: Pal,
    model: Model,
    ctx: Context,
    setCopied: (Boolean) -> Unit,
    setSpeaking: (Int) -> Unit,
) {
    // tick counts speak and copy taps. Each increment restarts the effect below and is reported to
    // Results.
    var tick by remember { mutableIntStateOf(0) }
    // Keyed on model.output, so the copied tick disappears when a new translation arrives.
    var copied by remember(model.output) { mutableStateOf(false) }
    // After a copy, the check mark stays for 1.5 s. A later tap within that time restarts the
    // wait.
    LaunchedEffect(tick) {
        if (copied) { delay(1500); copied = false }
    }
    val code = model.outputCode
    // Japanese, Chinese and Spanish get a reading per sentence; other languages the model's reading.
    val lines = remember(model.output, code, model.kana, model.reading) {
        if (code == "ko") emptyList()
        else Lines.make(model.output, code)
            ?: listOf(Lines.Line(model.output, listOfNotNull(model.kana.ifEmpty { null }, model.reading.ifEmpty { null })))
    }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The main output is fitted between 26 sp and 16 sp and is bold, with no edit button.
        FittedResultText(model.output, 26, 16, bold = true)
        lines.forEach { line ->
            SearchableText(line.text, code, 15f)
            line.sub.forEach { Text(it, color = pal.sub, fontSize = 14.sp) }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.semantics { contentDescription = "다시 듣기" }) {
                // Speaks the output again, then passes the new tick value up to Results.
                RoundIcon(Icons.Outlined.VolumeUp, pal.onA, pal.a) { model.sayAgain(); setSpeaking(++tick) }
            }
            Box(Modifier.semantics { contentDescription = if (copied) "복사됨" else "복사" }) {
                // Copies the output as plain text, shows the local check mark, raises Results'
                // copied flag, and bumps tick so both clearing effects restart.
                RoundIcon(if (copied) Icons.Outlined.Check else Icons.Outlined.ContentCopy, pal.outFg, pal.outBg) {
                    (ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
                        .setPrimaryClip(ClipData.newPlainText("tabi", model.output))
                    copied = true
                    setCopied(true)
                    setSpeaking(++tick)
                }
            }
            Spacer(Modifier.weight(1f))
            // 높임말 ◀ ▶ 반말
            listOf("high" to "높임", "low" to "반말").forEachIndexed { i, (value, label) ->
                val on = model.polite == value
                // The first label is a left-pointing arrow and the second a right-pointing one,
                // each with an 18 px point. The pointed side gets 16 dp of padding instead of 10
                // dp so the text clears the point. A label is highlighted when model.polite equals
                // its value.
                Text(
                    label,
                    Modifier.clip(arrow(i == 0, 18f)).background(if (on) pal.b else pal.grey)
                        .clickable { model.changePolite(value) }
                        .padding(start = if (i == 0) 16.dp else 10.dp, end = if (i == 0) 10.dp else 16.dp, top = 8.dp, bottom = 8.dp),
                    color = if (on) pal.onB else pal.text, fontSize = 13.sp,
                )
            }
            Box(Modifier.semantics { contentDescription = if (model.isSaved) "저장됨" else "저장" }) {
                // The filled or outlined star and the semantics label both follow model.isSaved.
                RoundIcon(if (model.isSaved) Icons.Filled.Star else Icons.Outlined.StarOutline, pal.aText, pal.outBg) {
                    model.toggleSave()
                }
            }
        }
        // The player controls appear under the action row only while the model asks for them.
        if (model.showPlayer) PlayerPill(model)
    }
}

/** 메뉴 항목 하나 — 고른 것에는 표시가 붙는다. */
@Composable
private fun PickItem(label: String, chosen: Boolean, onClick: () -> Unit) {
    // The tick is a text trailing icon, shown only on the chosen item.
    DropdownMenuItem(text = { Text(label) }, onClick = onClick, trailingIcon = { if (chosen) Text("\u2713") })
}

// ── 설정: 밝기 ──────────────────────────────────────────────────────────────────

/** Model.look 값 순서: 0 시스템을 따름, 1 밝게, 2 어둡게. MainActivity도 같은 값으로 고른다. */
private val LOOKS = listOf("시스템", "밝게", "어둡게")

@Composable
private fun SingleChoiceSegmentedButtonRowScope.ThemeSegments(model: Model) {
    // Each segment's index is the look value passed to pickLook, and it is selected when
    // model.look equals that index.
    LOOKS.forEachIndexed { i, label ->
        SegmentedButton(
            selected = model.look == i,
            onClick = { model.pickLook(i) },
            shape = SegmentedButtonDefaults.itemShape(i, LOOKS.size),
            colors = segColors(),
            icon = {},
            label = { Text(label) },
        )
    }
}

/** 두 분할 버튼 줄(기록 필터, 밝기)이 함께 쓰는 팔레트 색. */
@Composable
private fun segColors(): SegmentedButtonColors {
    // The selected segment uses the theme's a and onA colours, and both states share the
    // line-coloured border.
    val p = LocalPal.current
    return SegmentedButtonDefaults.colors(
        activeContainerColor = p.a, activeContentColor = p.onA, activeBorderColor = p.line,
        inactiveContainerColor = p.page, inactiveContentColor = p.text, inactiveBorderColor = p.line,
    )
}

// ── 기록: 날짜 머리 ─────────────────────────────────────────────────────────────

@Composable
private fun DateHeader(p: Pal, d: String) {
    // The date label is drawn in the sub colour with extra space above, separating one day's
    // records from the next.
    Text(d, Modifier.padding(top = 16.dp, bottom = 4.dp), color = p.sub, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
}
