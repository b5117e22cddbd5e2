/*
 * Lays out the translation screen as a card holding the mode picker, then the source text field,
 * the optional pair field and the translate button. On tap the text is checked, and resolvePair
 * turns text, mode and pair into source language, target language and label. Sources.translate is
 * then called, and the three-line result is built from its reply.
 */
package com.calnenor.toolbox.tools.net

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment

import com.calnenor.toolbox.design.GroupCard
import com.calnenor.toolbox.net.Sources
import com.calnenor.toolbox.ui.AsyncAction
import com.calnenor.toolbox.ui.Field

/**
 * Translation screen: text, mode and optional language pair survive recomposition via remember;
 * the action validates and formats the result.
 */
@Composable
fun TranslateView() {
    val text = remember { mutableStateOf("") }
    val mode = remember { mutableStateOf(0) }
    val pair = remember { mutableStateOf("") }
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // ModeSettingsContent gets the mode state object itself, so the choice made there is
        // exactly what resolvePair reads at tap time.
        GroupCard(title = "语向") { ModeSettingsContent(mode) }
        Field("原文", text.value, {
            text.value = it
        }, singleLine = false)
        Field("指定语言对（可留空，如 zh|ja、en|fr）", pair.value, {
            pair.value = it
        })
        AsyncAction(label = "翻译") {
            // Trimmed so whitespace-only input is rejected and not sent for translation.
            val src = text.value.trim()
            if (src.isEmpty()) {
                // error() throws, which ends the action before any network call.
                error("先输入要翻译的内容")
            }
            // The typed pair, the mode and the text together decide from, to and the label shown.
            val (from, to, label) = resolvePair(src, mode.value, pair.value)
            // Only the trimmed text is sent, so leading and trailing whitespace never reaches the
            // translation source.
            val out = Sources.translate(src, from, to)
            // The result has three lines, direction, source and translation, with no newline after
            // the last.
            buildString {
                append("语向　$label").appendLine()
                append("原文　$src").appendLine()
                // A blank reply still yields output, with a hint instead of an empty line.
                append(
                    "译文　" + if (out.isBlank()) {
                        "接口没返回译文，换个说法再试"
                    } else {
                        out
                    }
                )
            }
        }
    }
}
