/*
 * Shows a decoded barcode or QR code in a column: a row with the code's format, the decoded text,
 * then a row with a copy button and an open-link button. The instance holds the decoded result and
 * the theme tokens. It uses the Context for the clipboard and to launch a viewer. It writes to the
 * shared `msg` state only when that launch throws. Content is an extension on ColumnScope, so the
 * caller must invoke it inside a Column.
 */
package com.calnenor.toolbox.tools.image

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.calnenor.toolbox.design.AppleColors
import com.calnenor.toolbox.design.CalnenorTokens
import com.calnenor.toolbox.design.PrimaryButton
import com.calnenor.toolbox.design.SettingRow
import com.calnenor.toolbox.media.Codes
import com.calnenor.toolbox.ui.copyText

/**
 * 扫出条码 / 二维码后的结果内容：类型、码里的文字，以及"复制"和"打开链接"两个按钮。
 * 只有 http:// 或 https:// 开头的内容才能点"打开链接"；打不开时把原因写进 `msg`。
 */
internal class CodeResultContent(
    private val found: Codes.Found,
    private val tokens: CalnenorTokens,
    private val context: Context,
    private val msg: MutableState<String>,
) {
    @Composable
    fun ColumnScope.Content() {
        val isLink = found.text.startsWith("http://") || found.text.startsWith("https://")

        SettingRow(
            title = "类型",
            value = found.format,
            icon = "码",
            iconTint = AppleColors.green,
        )
        Spacer(Modifier.height(4.dp))
        Text(
            text = found.text,
            color = tokens.label,
            style = MaterialTheme.typography.bodyLarge,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
        )
        Spacer(Modifier.height(10.dp))

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // Both buttons have weight 1f, so they split the width that remains after the 8 dp
            // spacer equally.
            PrimaryButton("复制", tail = true, modifier = Modifier.weight(1f)) {
                copyText(context, found.text)
            }
            Spacer(Modifier.width(8.dp))
            PrimaryButton("打开链接", enabled = isLink, modifier = Modifier.weight(1f)) {
                // startActivity can throw, for example when no installed app handles the URI.
                // runCatching catches this, so a tap never crashes the screen.
                runCatching {
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(found.text)))
                }.onFailure {
                    // The function keeps at most 40 characters of the exception message, so the
                    // status line stays short.
                    msg.value = "没找到能打开它的东西：" + it.message?.take(40)
                }
            }
        }
        Spacer(Modifier.height(10.dp))
    }
}
