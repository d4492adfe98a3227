package com.welnenex.tabi

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/**
 * Used only when no provider sets a palette. Replacing a static local recomposes the whole subtree
 * below it.
 */
private val LocalPal = staticCompositionLocalOf { pal(0, false) }

@Composable
private fun Results(model: Model) {
    val pal = LocalPal.current
    // The draft is edited here and only handed to the model on retranslate.
    var draft by remember(model.input) { mutableStateOf(model.input) }
    val ctx = LocalContext.current
    // Keyed on model.output, so a new result resets this to 0 and clears resultCopied below.
    var speaking by remember(model.output) { mutableIntStateOf(0) }
    var resultCopied by remember(model.output) { mutableStateOf(false) }

    // Clears the "copied" flag after a short pause.
    LaunchedEffect(speaking, model.output) {
        // The effect restarts only when speaking or model.output changes, and a restart cancels
        // any pending delay.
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
        Box3(
            model.words.input,
            pal.inBg, pal.inFg
        ) {
            LanguageInput(
                value = draft,
                onValueChange = { draft = it },
                label = model.fromCode,
                enabled = model.phase != Phase.BUSY
            )
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Trimmed comparison, so edits that only add or remove outer whitespace leave this
                // disabled and a blank draft is never sent.
                TextButton(
                    onClick = {
                        focus.clearFocus()
                        model.retranslate(draft)
                    },
                    enabled = model.phase != Phase.BUSY
                            && draft.isNotBlank()
                            && draft.trim() != model.input
                ) { Text(stringResource(R.string.retranslate)) }
                // Pushes the question toggle to the trailing edge of the row.
                Spacer(Modifier.weight(1f))
                // Disabled while the draft differs from the original.
                TextButton(
                    onClick = { model.toggleQuestion() },
                    enabled = model.phase != Phase.BUSY
                            && draft == model.input
                ) {
                    val selected = model.mode == Mode.QUESTION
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
            // An empty engine adds no suffix. For example, output label "Result" with engine "abc"
            // gives "Result · abc".
            if (it.isEmpty()) ""
            else " · $it"
        }
        Box3(
            model.words.output + stamp,
            pal.outBg,
            pal.outFg
        ) {
            // ResultsOutput reports copy and speech state through these setters, and both reset
            // when model.output changes.
            ResultsOutput(pal, model, ctx, { resultCopied = it }, { speaking = it })
        }

        // Korean meaning, shown only for a Korean speaker.
        if (model.speakerKo && model.meaning.isNotEmpty()) {
            Box3(model.words.meaning, pal.mBg, pal.mFg) {
                Text(
                    model.meaning, color = pal.text
                )
            }
        }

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
            // Each card shows r.ko above r.text, and tapping it passes the whole reply to
            // model.use.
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
