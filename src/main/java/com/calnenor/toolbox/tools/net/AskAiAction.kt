/*
 * Returns a suspend lambda for AsyncAction. It reads q only when it runs, so it always asks with
 * the text typed at tap time.
 */
package com.calnenor.toolbox.tools.net

import androidx.compose.runtime.MutableState
import com.calnenor.toolbox.net.Sources

// Action for the AI question field: rejects a blank question, otherwise asks the AI source
fun askAiAction(q: MutableState<String>) = suspend {
    // check throws before askAi, so a blank question never reaches the source.
    check(q.value.isNotBlank()) { "先输入问题" }
    Sources.askAi(q.value)
}
