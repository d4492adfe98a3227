/*
 * Wraps a platform EditText in Compose so the soft keyboard can be hinted toward the target
 * language's locale. The factory builds the view once and forwards every edit to the latest
 * callback, while update pushes the current value, enabled state, text colour and locale hint on
 * each recomposition. Text is reset only when it differs from value, which avoids a loop with the
 * change listener and leaves the cursor alone during normal typing.
 */
package com.welnenex.tabi

import android.content.Context
import android.os.LocaleList
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.viewinterop.AndroidView
import java.util.Locale

/** 대상 언어에 맞는 자판(IME) 로캘을 지정하는 입력창. */
@Composable
fun LanguageInput(
    value: String,
    change: (String) -> Unit,
    code: String,
    enabled: Boolean = true,
    autoFocus: Boolean = false,
    minLines: Int = 1,
) {
    // Keeps the listener, which is created once in the factory, calling the newest change lambda
    // instead of the one from the first composition.
    val onChange by rememberUpdatedState(change)
    val pal = LocalPal.current
    AndroidView(
        modifier = Modifier.fillMaxWidth(),
        factory = { ctx ->
            EditText(ctx).apply {
                setPadding(0, 8, 0, 8)
                background = null
                textSize = 18f
                // The multi-line flag lets text wrap over several lines, and cap-sentences asks
                // the keyboard to capitalise sentence starts.
                inputType = InputType.TYPE_CLASS_TEXT or
                    InputType.TYPE_TEXT_FLAG_MULTI_LINE or
                    InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                this.minLines = minLines
                imeHintLocales = LocaleList(Locale.forLanguageTag(code))
                addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence?, st: Int, c: Int, a: Int) {}
                    override fun onTextChanged(s: CharSequence?, st: Int, b: Int, c: Int) { onChange(s.toString()) }
                    override fun afterTextChanged(s: Editable?) {}
                })
                if (autoFocus) postDelayed({
                    requestFocus()
                    (ctx.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                        .showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
                }, 150)
            }
        },
        update = { view ->
            view.isEnabled = enabled
            view.setTextColor(pal.text.toArgb())
            if (view.text.toString() != value) {
                view.setText(value)
                // Moves the cursor to the end after an external replacement, since setText would
                // otherwise reset it.
                view.setSelection(value.length)
            }
            // 언어가 바뀌면 자판 로캘 갱신(포커스가 있을 때만 즉시 적용)
            val hint = LocaleList(Locale.forLanguageTag(code))
            if (view.imeHintLocales != hint) {
                view.imeHintLocales = hint
                // restartInput makes an already open keyboard pick up the new hint, and an
                // unfocused view gets the hint when it is next focused.
                if (view.hasFocus()) {
                    (view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                        .restartInput(view)
                }
            }
        }
    )
}
