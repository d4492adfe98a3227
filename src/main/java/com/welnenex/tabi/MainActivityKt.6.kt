package com.welnenex.tabi

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import kotlin.math.min

/**
 * A static local: changing the provided value recomposes everything under its provider.
 */
private val LocalPal = staticCompositionLocalOf { pal(0, false) }

@Composable
private fun Bar(model: Model, listen: () -> Unit, exiting: Boolean, swipeListen: () -> Unit) {
    val pal = LocalPal.current
    var stretchPx by remember { mutableStateOf(0f) }
    with(LocalDensity.current) {
        BoxWithConstraints(
            modifier = Modifier.fillMaxWidth().height(104.dp).clipToBounds().background(pal.grey)
                .pointerInput(model.speakerKo) {
                    // A tap on the current speaker's side starts listening; a tap on the other side switches speaker.
                    detectTapGestures { off ->
                        val tab = off.x > size.width * (if (model.speakerKo) 0.38f else 0.62f)
                        // tab is true for a tap right of the split, and the Korean half is always
                        // on the right.
                        if (tab == model.speakerKo) listen() else model.choose(tab)
                    }
                }
                .pointerInput(Unit) {
                    // A swipe of more than 60px switches speaker, or starts listening if it points to the current side.
                    var dx = 0f
                    // Keyed on Unit, so this block is not restarted on recomposition and keeps the
                    // model and swipeListen it first received. speakerKo is read when each event
                    // arrives.
                    detectHorizontalDragGestures(
                        onDragStart = { dx = 0f },
                        onDragEnd = {
                            if (abs(dx) > 60f) {
                                // A leftward swipe maps to true, like a tap on the right side. For
                                // example, dx = -80 with speakerKo true calls swipeListen, and
                                // with speakerKo false it switches speaker.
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
            val w62 = maxWidth * 0.62f; val w38 = maxWidth * 0.38f; val swirl = 24.dp
            val speakerKo = model.speakerKo
            // Narrow half, drawn below the arrow so the arrow can grow over it.
            if (!speakerKo) Half("한국어", "Korean", false, false, Modifier.width(w38).fillMaxHeight().offset(x = w62))
            else Half(model.partner.label, model.partner.ko, false, true, Modifier.width(w38).fillMaxHeight())
            // The arrow follows the drag stretch, capped at the narrow half, and fills it when exiting.
            val fillTarget = if (exiting) w38.value
                else min(w38.value, stretchPx.toDp().value)
            // A 0 ms tween makes the arrow follow the finger directly. Only the exit fill
            // animates, over 100 ms.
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
                        val swirlPx = swirl.toPx()
                        val startPx = (if (speakerKo) w38 - arrowFill.dp else w62 + arrowFill.dp).toPx()
                        val path = Path().apply {
                            val y = 0f; val bottom = size.height; val mid = size.height / 2
                            if (speakerKo) {
                                // The tip sits swirl to the left of startPx. At maxWidth 400dp
                                // with no stretch, startPx is at 152dp and the tip at 128dp,
                                // inside the narrow half.
                                moveTo(startPx, y); lineTo(size.width, y); lineTo(size.width, bottom); lineTo(startPx, bottom); lineTo(startPx - swirlPx, mid)
                            } else {
                                moveTo(0f, y); lineTo(startPx, y); lineTo(startPx + swirlPx, mid); lineTo(startPx, bottom); lineTo(0f, bottom)
                            }
                            close()
                        }
                        drawPath(path, color = if (speakerKo) pal.b else pal.a)
                    }
                )
                // The wide half is drawn after the Canvas so its label stays above the arrow fill.
                if (speakerKo) Half("한국어", "Korean", true, false, Modifier.offset(x = w38).width(w62).fillMaxHeight())
                else Half(model.partner.label, model.partner.ko, true, true, Modifier.width(w62).fillMaxHeight())
                // The knob is 76dp wide and sits 34dp inside the wide half, on the side next to
                // the split. At 400dp wide without Korean, knobX is 138dp, so its right edge is at
                // 214dp and the split at 248dp.
                val knobX by animateFloatAsState(if (speakerKo) (w38 + 34.dp).value else (w62 - 76.dp - 34.dp).value, animationSpec = tween(280), label = "mic")
                Box(
                    modifier = Modifier.offset(x = knobX.dp, y = 14.dp).size(76.dp).shadow(5.dp, CircleShape).clip(CircleShape).background(pal.knob).clickable(onClick = listen),
                    contentAlignment = Alignment.Center
                ) { Icon(Icons.Outlined.Mic, "말하기", Modifier.size(32.dp), tint = if (speakerKo) pal.koText else pal.aText) }
            }
        }
    }
}
