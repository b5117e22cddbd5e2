/*
 * Supplies small shared pieces for the desktop-entry screens. Two caption styles and a text-only
 * button wrap Text and PrimaryButton with theme tokens. PresetGallery keeps local copies of the
 * chosen preset and status note, resetting them whenever the caller passes new values, and shows
 * the note only after it changes. CustomCard decodes the picked image into a square bitmap off the
 * main thread and lets the user pin it to the launcher under a typed name, reporting the outcome
 * through onNote. logicReset disables the pinned custom entry.
 */
package com.calnenor.toolbox.ui

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.pm.ShortcutManagerCompat
import com.calnenor.toolbox.design.CalnenorTokens
import com.calnenor.toolbox.design.GroupCard
import com.calnenor.toolbox.design.PrimaryButton
import com.calnenor.toolbox.design.tokens
import com.calnenor.toolbox.system.Launcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 小字说明。 */
@Composable
fun Note(text: String) {
    // Secondary label color and 32 dp side padding set notes apart from the card content.
    Text(
        text, color = tokens().secondaryLabel, style = MaterialTheme.typography.bodySmall,
        modifier = Modifier.padding(horizontal = 32.dp, vertical = 4.dp),
    )
}

/** 操作之后的一行状态，用强调色。 */
@Composable
fun StatusNote(text: String) {
    // The tint color marks this as a result line rather than a static note.
    Text(
        text, color = tokens().tint, style = MaterialTheme.typography.bodySmall,
        modifier = Modifier.padding(horizontal = 32.dp, vertical = 6.dp),
    )
}

/** 只有字的轻按钮。 */
@Composable
fun GhostBtn(text: String, onClick: () -> Unit) {
    PrimaryButton(text, ghost = true, fillWidth = false, onClick = onClick)
}

/** 五套桌面入口预设；[current] 是正在用的那套，换过之后的结果写在列表下面。 */
@Composable
fun PresetGallery(current: String, note: String) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Both states are keyed on the incoming values, so a new current or note from the caller
    // replaces whatever was written locally.
    val chosen = remember(current) { mutableStateOf(current) }
    val said = remember(note) { mutableStateOf(note) }
    GroupCard { DesktopPresetListContent(ctx, tokens(), scope, chosen, said)() }
    // The status line appears only when the local note is non-blank and differs from the one
    // passed in, which requires said to have changed since note arrived.
    if (said.value.isNotBlank() && said.value != note) StatusNote(said.value)
}

/** 自定义入口：预览挑好的图（已裁成方形），改名字，钉到桌面。 */
@Composable
fun CustomCard(
    ctx: Context,
    t: CalnenorTokens,
    name: String,
    picked: Uri?,
    onNote: (String) -> Unit,
    onName: (String) -> Unit,
) {
    var icon by remember { mutableStateOf<Bitmap?>(null) }
    // Reruns whenever picked changes. Decoding runs on the IO dispatcher, and a null picked clears
    // the icon.
    LaunchedEffect(picked) { icon = picked?.let { withContext(Dispatchers.IO) { Launcher.squareFrom(ctx, it) } } }
    GroupCard {
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(54.dp).clip(RoundedCornerShape(t.tileRadiusLarge))) {
                // Until a bitmap arrives, the rounded box stays empty.
                icon?.let { Image(it.asImageBitmap(), null, Modifier.size(54.dp)) }
            }
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Field("桌面上显示的名字", name, onName)
            }
        }
        Box(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
            // The launcher support check comes first, so pinCustom is only called when pinning is
            // possible.
            PrimaryButton("钉到桌面", enabled = name.isNotBlank(), onClick = {
                onNote(
                    if (!Launcher.canPin(ctx)) "这台机器的桌面不支持应用自己添加图标"
                    else if (Launcher.pinCustom(ctx, name, icon)) "已经发给桌面了，按系统提示确认一下就好"
                    else "没钉上，换个名字或图片再试",
                )
            })
        }
    }
}

/** 恢复默认里不属于图标预设的那部分：停用钉过的自定义入口。 */
fun logicReset(ctx: Context) {
    // Only the entry with this id is disabled. The text is what the launcher shows when that
    // disabled pinned shortcut is tapped.
    ShortcutManagerCompat.disableShortcuts(ctx, listOf("calnenor.custom"), "这个入口已经恢复默认")
}
