/*
 * Shows text in a selectable Android text view whose selection menu gains a search entry, and
 * picking that entry stores the selected text in Compose state, which opens a full-width dialog.
 * The dialog builds four lookup URLs from the text's language code and the word, shows their
 * titles as chips, and loads the chosen one in an embedded WebView. SearchableText owns the word
 * state, the selection callback writes it, and closing the dialog sets it back to null so the
 * dialog leaves composition.
 */
package com.welnenex.tabi

import android.content.Context
import android.graphics.Typeface
import android.net.Uri
import android.util.TypedValue
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

// Lookup sources (title to URL) for a word, based on the language code of the text.
private fun dictionaries(code: String, word: String): List<Pair<String, String>> {
    // Only the part before the first hyphen is used, so "zh-TW" and "zh" pick the same sources,
    // and any code outside the five mapped ones falls back to the English name and dictionary.
    val base = code.substringBefore("-")
    val language = mapOf("ja" to "일본어","zh" to "중국어","es" to "스페인어","ko" to "한국어","vi" to "베트남어")[base] ?: "영어"
    val query = word.trim()
    // Vietnamese and Spanish use paths on one host, while ja, zh and ko get their own subdomain;
    // for example, base "fr" gives the en subdomain.
    val naver = when (base) {
        "vi" -> "https://dict.naver.com/vikodict/"
        "es" -> "https://dict.naver.com/eskodict/"
        else -> "https://${if (base in listOf("ja","zh","ko")) base else "en"}.dict.naver.com/"
    }
    val prompt = "$language 표현 「$query」의 한국어 뜻, 발음, 짧은 예문을 설명해 주세요. 문장이면 전체 뜻을 먼저 알려 주세요."
    // Each query part goes through Uri.encode so spaces, punctuation and non-ASCII text stay
    // inside the parameter; the list order fixes the chip order, and index 0 is the default
    // source.
    return listOf("네이버 사전" to "${naver}#/search?query=${Uri.encode(query)}", "구글 사전" to "https://www.google.com/search?hl=ko&q=${Uri.encode("$query 사전 뜻")}", "ChatGPT" to "https://chatgpt.com/?q=${Uri.encode(prompt)}", "구글" to "https://www.google.com/search?hl=ko&q=${Uri.encode("$query 뜻")}")
}

/**
 * The size given at construction is stored but not applied here, because the Compose update block
 * calls setBaseSize on every recomposition.
 */
private class SearchableTextView(
    private var fontSize: Float,
    context: Context,
    text: String,
) : androidx.appcompat.widget.AppCompatTextView(context) {
    init {
        setText(text)
    }

    fun setBaseSize(value: Float) {
        fontSize = value
        // The unit is scale-independent pixels, so the system font scale still applies on top of
        // this value.
        setTextSize(TypedValue.COMPLEX_UNIT_SP, value)
    }
}

// Adds a dictionary search entry to the text selection menu.
private class SearchableTextSelectionCallback(
    private val view: SearchableTextView,
    private val searchWord: (String) -> Unit,
) : ActionMode.Callback {
    override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
        // onActionItemClicked matches the id Menu.FIRST to recognize this entry.
        menu.add(0, Menu.FIRST, 0, "단어 검색")
        return true
    }
    /**
     * Returning false reports that the menu was not changed after it was created.
     */
    override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean = false
    override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
        if (item.itemId == Menu.FIRST) {
            // The selection start can exceed the end when the user drags backwards, so the bounds
            // are ordered before slicing; an empty selection yields "", which is non-null and
            // still opens the dialog.
            val start = minOf(view.selectionStart, view.selectionEnd)
            val end = maxOf(view.selectionStart, view.selectionEnd)
            val selected = view.text.subSequence(start, end).toString()
            searchWord(selected)
            // Finishing the mode removes the selection menu and handles before the dialog appears.
            mode.finish()
            return true
        }
        return false
    }
    override fun onDestroyActionMode(mode: ActionMode) {}
}

@Composable
fun SearchableText(text: String, code: String, size: Float = 18f, bold: Boolean = false) {
    val pal = LocalPal.current
    var word by remember { mutableStateOf<String?>(null) }
    // factory runs only once per view, so update reapplies the text, size, colour, typeface and
    // selectability each time the inputs change.
    AndroidView(
        modifier = Modifier.fillMaxWidth(),
        factory = { context ->
            SearchableTextView(size, context, text).apply {
                setPadding(0, 0, 0, 0)
                setTextIsSelectable(true)
                // The callback captures the state setter, so a menu tap recomposes this function
                // with a word.
                setCustomSelectionActionModeCallback(SearchableTextSelectionCallback(this) { word = it })
            }
        },
        update = { view ->
            if (view.text.toString() != text) view.setText(text)
            view.setBaseSize(size)
            view.setTextColor(pal.text.toArgb())
            if (!view.isTextSelectable) view.setTextIsSelectable(true)
            view.isLongClickable = true
            view.isClickable = true
            view.setTypeface(null, if (bold) Typeface.BOLD else Typeface.NORMAL)
        },
    )
    // Closing sets the word back to null, which removes the dialog from composition.
    word?.let { DictionaryDialog(it, code) { word = null } }
}

@Composable
private fun DictionaryDialog(word: String, code: String, close: () -> Unit) {
    val pal = LocalPal.current
    // Keyed on code and word, so the URL list is rebuilt only when either one changes.
    val sources = remember(code, word) { dictionaries(code, word) }
    var selected by remember { mutableIntStateOf(0) }
    Dialog(
        onDismissRequest = close,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // Height is capped at 92% of the available space, and turning off the platform default
        // width lets the column span the full width.
        Column(Modifier.fillMaxWidth().fillMaxHeight(.92f).background(pal.page).systemBarsPadding()) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(word, Modifier.weight(1f), color = pal.text, maxLines = 2)
                TextButton(close) { Text("닫기") }
            }
            Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                sources.forEachIndexed { index, item ->
                    FilterChip(selected == index, { selected = index }, { Text(item.first) })
                }
            }
            val url = sources[selected].second
            // update keeps the current URL in the view's tag and reloads only when the URL
            // differs, so recompositions without a chip change don't restart the page; onRelease
            // stops loading and destroys the WebView when the dialog closes.
            AndroidView(
                modifier = Modifier.fillMaxWidth().weight(1f),
                factory = { context ->
                    WebView(context).apply {
                        // A plain WebViewClient keeps link navigation inside this view instead of
                        // handing it to another app.
                        webViewClient = WebViewClient()
                        settings.javaScriptEnabled = true
                        settings.domStorageEnabled = true
                        settings.allowFileAccess = false
                        settings.allowContentAccess = false
                    }
                },
                update = { web -> if (web.tag != url) { web.tag = url; web.loadUrl(url) } },
                onRelease = { web -> web.stopLoading(); web.destroy() },
            )
        }
    }
}
