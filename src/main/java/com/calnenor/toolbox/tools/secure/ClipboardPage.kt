/*
 * Shows the clipboard text read on entry, copies typed text to the clipboard, clears it, and
 * reports each action in a status box. Three remembered states link the parts: clipShown is what
 * the preview card shows, draft is the input text, and status is the last message. The buttons set
 * clipShown themselves instead of reading the clipboard back.
 */
package com.calnenor.toolbox.tools.secure

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.calnenor.toolbox.design.GroupCard
import com.calnenor.toolbox.design.PrimaryButton
import com.calnenor.toolbox.design.SectionLabel
import com.calnenor.toolbox.ui.ResultBox

@Composable
fun ClipboardPage() {
    // The context is kept for the button callbacks, which write and clear the clipboard through
    // it.
    val ctx = LocalContext.current
    // The clipboard is read once, when the page first composes; later outside changes are not
    // picked up until the page is composed again.
    val clipShown = remember { mutableStateOf(SecureTools.readClip(ctx)) }
    // Passed as a state object to CopyInputField. The copy button reads its value only at tap
    // time.
    val draft = remember { mutableStateOf("") }
    // Each button press replaces this with its own message.
    val status = remember { mutableStateOf("") }
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        SectionLabel("当前内容", "进这一页时读取")
        GroupCard {
            // CopyTextPreview gets the state object, so assigning clipShown in the button handlers
            // updates the preview.
            CopyTextPreview(text = clipShown)
        }

        Spacer(Modifier.height(10.dp))

        // 写：输入一段文本 → 复制到剪贴板
        GroupCard {
            CopyInputField(input = draft)
        }
        PrimaryButton(
            "复制到剪贴板",
            onClick = {
                if (draft.value.isBlank()) {
                    // Blank input, including whitespace only, never touches the clipboard; only
                    // the status message changes.
                    status.value = "先写点内容"
                } else {
                    SecureTools.writeClip(ctx, draft.value)
                    // Mirror the written text locally instead of reading the clipboard back, so
                    // the shown value matches what was just copied.
                    clipShown.value = draft.value
                    status.value = "已复制"
                }
            },
        )
        Spacer(Modifier.height(8.dp))
        // Marked destructive. Whether the clear succeeds or not, clipShown is blanked and status
        // set, because runCatching and the safe calls only skip the clipboard step.
        PrimaryButton(
            "清空剪贴板",
            destructive = true,
            onClick = {
                val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
                runCatching {
                    // API 28 以下没有 clearPrimaryClip，用空文本覆盖
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) cm?.clearPrimaryClip()
                    else cm?.setPrimaryClip(ClipData.newPlainText("", ""))
                }
                clipShown.value = ""
                status.value = "已清空"
            },
        )

        // The status box stays hidden until a button has been pressed at least once.
        if (status.value.isNotEmpty()) {
            ResultBox(status.value)
        }

        // 说明：Android 10+ 限制
        ResultBox(
            "Android 10+ 之后，别的 App 写进剪贴板的内容本 App 读不到（只有前台才读得到自己写的），所以这里显示的是当前能读到的部分。",
        )
    }
}
