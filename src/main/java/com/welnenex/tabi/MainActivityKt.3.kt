package com.welnenex.tabi

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * This palette is used by any composable read outside a provider.
 */
private val LocalPal = staticCompositionLocalOf { pal(0, false) }

// 라벨이 붙은 테두리 박스.
@Composable
private fun Box3(
    title: String,
    headBg: Color,
    headFg: Color,
    content: @Composable ColumnScope.() -> Unit
) {
    val pal = LocalPal.current
    // Clipping comes before the backgrounds, so the header fill is cut to the rounded corners.
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .border(1.dp, pal.grey, RoundedCornerShape(10.dp))
            .background(pal.page)
    ) {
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
    // This same style is passed to the final Text, so measuring and drawing use identical spacing.
    // Changing one without the other breaks the fit.
    val textStyle = LocalTextStyle.current.copy(letterSpacing = 0.sp)
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // The measurer reports widths in px, so the dp constraint is converted before comparing.
        val maxPx = with(density) { maxWidth.toPx() }
        val weight = if (bold) FontWeight.SemiBold else FontWeight.Normal
        // Sizes run from base down to minimum, so the largest fitting size wins. If base is below
        // minimum the range is empty and base is always used. With an edit button, a candidate of
        // 16 reserves 28 sp in px, while the placeholder itself is only 16 sp wide.
        val size = (base downTo minimum).firstOrNull { candidate ->
            // 수정 버튼이 차지할 폭을 미리 뺍니다.
            val editReservePx = if (edit != null) with(density) { (candidate + 12).sp.toPx() } else 0f
            measure.measure(
                AnnotatedString(text),
                textStyle.copy(fontSize = candidate.sp, fontWeight = weight)
            ).size.width + editReservePx <= maxPx
        } ?: base
        val annotated = buildAnnotatedString {
            append(text)
            if (edit != null) {
                append(" ")
                appendInlineContent("edit", "수정")
            }
        }
        val inlineContent = if (edit != null) {
            mapOf(
                "edit" to InlineTextContent(
                    Placeholder(size.sp, size.sp, PlaceholderVerticalAlign.Center)
                ) { _ ->
                    Button(
                        edit,
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(0.dp),
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = p.blue)
                    ) { Text("수정", color = p.onBlue, fontSize = 10.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center) }
                }
            )
        } else {
            emptyMap()
        }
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
