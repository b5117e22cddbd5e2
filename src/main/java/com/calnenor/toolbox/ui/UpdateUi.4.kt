package com.calnenor.toolbox.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.calnenor.toolbox.design.tokens

/** 版本历史:逐行渲染,区段标题和列表项分开排版,
 *  分隔线当留白,去掉行内markdown零碎,保留纯文字。 */
@Composable
fun ReleaseNotes(raw: String) {
    val t = tokens()
    val lines = raw.lineSequence().toList()
    Column {
        var first = true
        for (ln in lines) {
            val s = ln.trimEnd().trim()
            when {
                s.isEmpty() -> { if (!first) Spacer(Modifier.height(9.dp)) }
                s.all { it == '-' } && s.length >= 3 -> { Spacer(Modifier.height(9.dp)) }
                s.startsWith("") -> {
                    val title = s.trimStart(*charArrayOf()).trim()
                    if (title.isNotEmpty()) {
                        // 第一行的标题上方不留白
                        Spacer(Modifier.height(if (first) 0.dp else 12.dp))
                        Text(title, color = t.tint, style = tsOf(600, 13, -0.2f))
                        Spacer(Modifier.height(4.dp))
                    }
                }
                s.startsWith("") || s.startsWith("") || s.startsWith("") -> {
                    Row(Modifier.padding(vertical = 2.dp)) {
                        Text("", color = t.secondaryLabel, style = tsOf(600, 15))
                        Spacer(Modifier.width(7.dp))
                        Text(inline(s.trimStart(*charArrayOf()).trim()), style = MaterialTheme.typography.bodyMedium, color = t.label)
                    }
                }
                else -> { Text(inline(s), style = MaterialTheme.typography.bodyMedium, color = t.label) }
            }
            first = false
        }
        if (lines.all { it.isBlank() }) Text("这次没有写更新说明。", style = MaterialTheme.typography.bodyMedium, color = t.secondaryLabel)
    }
}

/** 去掉行内markdown残留([xx](url) 只保留文字),保留纯文字。 */
private fun inline(s: String): String {
    var v = s
    v = v.replace("", "").replace("", "")
    // [text](url) -> text
    while (true) {
        val i = v.indexOf('[')
        if (i < 0) break
        val j = v.indexOf(']', i + 1)
        if (j < 0 || v.getOrNull(j + 1) != '(') break
        val k = v.indexOf(')', j + 2)
        if (k < 0) break
        v = v.substring(0, i) + v.substring(i + 1, j) + v.substring(k + 1)
    }
    return v
}
