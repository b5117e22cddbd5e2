/*
 * Shows one row per Launcher preset, each with a coloured icon tile, a label, a note and a
 * trailing action. Pressing a row's action calls onPresetClick, which applies the preset through
 * Launcher, stores its key in the shared chosen state and writes an outcome message into note.
 * Both states belong to the caller, so writing them recomposes this list and anything else that
 * reads them.
 */
package com.calnenor.toolbox.ui

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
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
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.calnenor.toolbox.design.Hairline
import com.calnenor.toolbox.design.CalnenorTokens
import com.calnenor.toolbox.design.iosPress
import com.calnenor.toolbox.system.Launcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** 内容：预设列表 */
internal class DesktopPresetListContent(
    private val context: Context,
    private val tokens: CalnenorTokens,
    private val scope: CoroutineScope,
    private val chosen: MutableState<String>,
    private val note: MutableState<String>,
) {
    /**
     * Declared as operator invoke so an instance can be called like a composable function.
     */
    @Composable
    operator fun invoke() {
        Launcher.presets.forEachIndexed { i, p ->
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // bgRes is a colour resource id, so ContextCompat resolves it to an ARGB int
                // before it is wrapped in Color.
                Box(
                    Modifier.size(46.dp).clip(RoundedCornerShape(12.dp))
                        .background(Color(ContextCompat.getColor(context, p.bgRes))),
                    contentAlignment = Alignment.Center,
                ) {
                    Image(painterResource(p.prevRes), p.note, Modifier.size(30.dp))
                }
                Spacer(Modifier.width(12.dp))
                // weight(1f) gives the text column the width left over, so the trailing action
                // stays visible while a long label is cut to one line.
                Column(Modifier.weight(1f)) {
                    Text(
                        stringResource(p.labelRes),
                        style = MaterialTheme.typography.bodyMedium, color = tokens.label,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                    Text(
                        p.note,
                        style = MaterialTheme.typography.labelSmall, color = tokens.tertiaryLabel,
                    )
                }
                // Reading chosen.value here subscribes the row, so after a press the new preset
                // shows the in-use marker and the previous one gets its pressable action back.
                if (chosen.value == p.key) {
                    Text(
                        "使用中",
                        style = MaterialTheme.typography.labelMedium, color = tokens.tint,
                    )
                } else {
                    Text(
                        "用这套",
                        style = MaterialTheme.typography.labelMedium, color = tokens.tint,
                        modifier = Modifier.padding(start = 10.dp).iosPress { onPresetClick(context, p, scope, chosen, note) },
                    )
                }
            }
            // Separators go only between rows: with three presets, indices 0 and 1 get one and
            // index 2 does not. The 74dp inset is 16 row padding + 46 tile + 12 spacer, which
            // lines the rule up with the text column.
            if (i != Launcher.presets.lastIndex) Hairline(padding = 74.dp)
        }
    }

    private fun onPresetClick(
        context: Context,
        p: Launcher.Preset,
        scope: CoroutineScope,
        chosen: MutableState<String>,
        note: MutableState<String>,
    ) {
        val ok = Launcher.apply(context, p)
        // chosen is updated whether or not apply succeeded; only the note text differs.
        chosen.value = p.key
        // ping runs 2200 ms later in the caller's scope; if that scope is cancelled during the
        // delay, ping never runs.
        scope.launch { delay(2200); Launcher.ping(p) }
        // The message is chosen by apply's result: success, or a pointer to the system app
        // settings.
        note.value = if (ok) "换好了。回到桌面看一眼，图标和名字过一两秒会变。"
        else "这台机器的系统不让应用自己换入口，得去「设置 → 应用 → 糯叽工具箱」里看。"
    }

}
