/*
 * Builds the settings page for changing the app's home-screen name and icon, plus a small icon
 * button that opens it. The page holds its own state: the active launcher key, a status note, a
 * custom name and a picked image. A system content picker feeds the chosen image into a custom
 * card. A reset button restores defaults on the IO dispatcher and then re-reads the active key.
 */
package com.calnenor.toolbox.ui

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.calnenor.toolbox.design.Glyph
import com.calnenor.toolbox.design.GlyphIcon
import com.calnenor.toolbox.design.SectionLabel
import com.calnenor.toolbox.design.iosPress
import com.calnenor.toolbox.design.tokens
import com.calnenor.toolbox.system.Launcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private const val KEY_PRESET = "launcher.preset"

// ───────────────────────── 桌面名字 / 图标 ───────────────────────────

@Composable
fun DesktopScreen(onBack: () -> Unit) {
    val t = tokens()
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()

    // Seeded once from the launcher's current active entry, so the preset gallery starts with the
    // real selection highlighted.
    var chosen by remember { mutableStateOf(Launcher.active(ctx).key) }
    var note by remember { mutableStateOf("") }
    var name by remember { mutableStateOf("") }
    var picked by remember { mutableStateOf<Uri?>(null) }
    var tick by remember { mutableStateOf(0) }

    // Opens the system content picker. A cancelled pick returns null, which clears `picked` and
    // leaves the name untouched.
    val pick = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent(),
    ) { uri: Uri? ->
        picked = uri
        // 选了图而名字仍空着时，填入默认名 —— 用户可在下方手改
        if (uri != null && name.isBlank()) name = "糯叽工具箱"
        // Bumping the counter forces the custom card's item to recompose, because the block below
        // reads `tick`.
        tick++
    }

    Page(topBar = {
        TopBar("桌面名字与图标", onBack = onBack)
    }) {
        item { SectionLabel("预设") }
        item { Note("常用的几套开箱即用。点一下立刻换，换完去桌面就能看见。") }
        item { PresetGallery(current = chosen, note = note) }
        // `note` starts empty, so this status row appears only after the custom card reports
        // something through `onNote`.
        if (note.isNotBlank()) {
            item { StatusNote("✦　$note") }
        }

        item { SectionLabel("自定义") }
        item {
            Column {
                Row(
                    Modifier.padding(horizontal = 16.dp).padding(bottom = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The button label switches to the "change" wording once an image has been
                    // picked.
                    GhostBtn(
                        if (picked == null) "选取图标" else "更换",
                        { pick.launch("image/*") },
                    )
                }
                // 读取 tick，选图后让这一项重组
                @Suppress("UNUSED_EXPRESSION") tick
                // The trailing lambda writes edits back to `name`, so the default name filled in
                // by the picker can still be overwritten by the user.
                CustomCard(ctx, t, name, picked, onNote = { note = it }) { name = it }
            }
        }
        item {
            // This flag is local to the item and blocks repeat taps while a reset is running.
            val busy = remember { mutableStateOf(false) }
            Row(
                Modifier.padding(start = 16.dp, end = 16.dp, bottom = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                GhostBtn(
                    if (busy.value) "复原中…" else "恢复默认",
                    onClick = {
                        if (busy.value) return@GhostBtn
                        busy.value = true
                        scope.launch {
                            // `runCatching` swallows any failure from the reset, so the lines
                            // after it always run.
                            runCatching {
                                withContext(Dispatchers.IO) {
                                    // Resets first, then marks the default key active; both calls
                                    // run off the main thread.
                                    logicReset(ctx)
                                    Launcher.setActive(ctx, Launcher.DEFAULT_KEY)
                                }
                            }
                            // Reading the key back, rather than assuming the default, keeps the
                            // gallery accurate even if the reset threw partway through.
                            chosen = Launcher.active(ctx).key
                            busy.value = false
                        }
                    },
                )
            }
        }
    }
}

/** 通往桌面名字页的小图标按钮 */
@Composable
fun DesktopEntryIcon(onClick: () -> Unit) {
    val t = tokens()
    // A 32dp square with 11dp rounded corners; `iosPress` supplies the click.
    Box(
        modifier = Modifier
            .size(32.dp).clip(RoundedCornerShape(11.dp)).iosPress(onClick),
        contentAlignment = Alignment.Center,
    ) { GlyphIcon(Glyph.SCREEN, t.tint, 18.dp) }
}
