package com.welnenex.tabi

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val LocalPal = staticCompositionLocalOf { pal(0, false) }
fun readAppText5(state: MutableState<String>): String = state.value

private fun readAppFlag2(state: MutableState<Boolean>): Boolean = state.value

fun setAppFlag3(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun onAppAction22(action: () -> Unit, readyState: MutableState<Boolean>) {
    // The ready flag is set before the action runs, so the action already sees readyState as true.
    setAppFlag10(readyState, true)
    action()
}

private fun readAppFlag9(state: MutableState<Boolean>): Boolean = state.value

private fun setAppFlag10(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readAppFlag12(state: MutableState<Boolean>): Boolean = state.value

private fun setAppFlag13(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

@Composable
// Klikací řádek s ikonou a popisem.
private fun Foot(icon: ImageVector, text: String, modifier: Modifier, action: () -> Unit) {
    val pal = LocalPal.current
    Row(
        modifier = modifier
            .clickable(onClick = action)
            .padding(vertical = 12.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no content description because the text beside it labels the row.
        Icon(icon, null, Modifier.size(16.dp), tint = pal.sub)
        Spacer(Modifier.width(6.dp))
        Text(text, color = pal.sub, fontSize = 13.sp)
    }
}

@Composable
// Orámované pole s výzvou, nebo s chybou, pokud nějaká je.
private fun Bubble(model: Model, modifier: Modifier) {
    val pal = LocalPal.current
    // A page colour other than exactly white counts as dark, so a light palette with an off-white
    // page gets the dark error colour.
    val dark = isDark()
    // An empty error string means no error. Any other string replaces the prompt and recolours
    // both the text and the border.
    val hasError = model.error.isNotEmpty()
    val errColor =
        if (dark) c(1.0, 0.55, 0.5) else c(0.75, 0.18, 0.15)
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

// Tmavý motiv se pozná podle toho, že stránka není bílá.
@Composable
private fun isDark(): Boolean = LocalPal.current.page != Color.White
