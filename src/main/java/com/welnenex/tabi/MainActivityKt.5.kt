package com.welnenex.tabi

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.GenericShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

private fun readResultsText(state: MutableState<String>): String = state.value

private fun readResultsCount(state: MutableIntState): Int = state.intValue

private fun readResultsFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeResultsFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

@Composable
private fun RoundIcon(vector: ImageVector, tint: Color, background: Color, onClick: () -> Unit) {
    // Clip comes before background and clickable so the fill and the press ripple are both
    // confined to the circle.
    Box(
        modifier = Modifier
            .size(44.dp)
            .clip(CircleShape)
            .background(background)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // A null description keeps the icon out of accessibility services, so the clickable Box
        // carries no spoken label from it.
        Icon(imageVector = vector, contentDescription = null, tint = tint)
    }
}

// Rectangle with one pointed end; tip is the horizontal depth of the point.
private fun arrow(pointLeft: Boolean, tip: Float): GenericShape = GenericShape { size, _ ->
    if (pointLeft) {
        // Coordinates are pixels, like size. With width 100 and tip 20, the top edge runs from x
        // 20 to 100 and the point sits at (0, height/2).
        moveTo(tip, 0f); lineTo(size.width, 0f); lineTo(size.width, size.height)
        lineTo(tip, size.height); lineTo(0f, size.height / 2)
    } else {
        moveTo(0f, 0f); lineTo(size.width - tip, 0f); lineTo(size.width, size.height / 2)
        lineTo(size.width - tip, size.height); lineTo(0f, size.height)
    }
    // Closes the last edge back to the start point, from the tip or bottom-left corner.
    close()
}
