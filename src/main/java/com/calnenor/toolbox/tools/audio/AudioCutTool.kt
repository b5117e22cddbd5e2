/*
 * Screen for trimming a picked audio file to a WAV segment. TrimSettingsContent edits the shared
 * from and to states. The export button hands the picked info, those range holders and the msg
 * holder to trimExportLaunch in a coroutine, and trimExportLaunch reports back through msg.
 */
package com.calnenor.toolbox.tools.audio

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import com.calnenor.toolbox.design.GroupCard
import com.calnenor.toolbox.design.PrimaryButton
import com.calnenor.toolbox.ui.ResultBox
import kotlinx.coroutines.launch

/** 音频裁剪：拖起止点，把这一段解码导出 WAV。 */
@Composable
internal fun AudioCutTool() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Picked is remembered so the chosen file survives recomposition; the group card, button and
    // result only appear once it has info.
    val p = remember { AudioTools.Picked() }
    // Export range starts as 0 to 0.3, and is shared with the group card so dragging there changes
    // what the button exports.
    val from = remember { mutableFloatStateOf(0f) }
    val to = remember { mutableFloatStateOf(0.3f) }
    // Result text for the export, handed to trimExportLaunch as a holder so the export can write
    // into it.
    val msg = remember { mutableStateOf("") }

    Column {
        AudioTools.fileCard(p)
        p.info?.let { info ->
            GroupCard {
                // TrimSettingsContent returns a value that is invoked with the GroupCard's scope
                // as receiver, so its controls are laid out inside the card.
                with(TrimSettingsContent(info, from, to)) { invoke() }
            }
            // The state holders are passed rather than their values, so the export uses the range
            // as it stands when the coroutine runs.
            PrimaryButton(text = "导出这一段", onClick = {
                scope.launch { trimExportLaunch(info, msg, from, to, ctx) }
            })
            // Empty message means no export has reported yet, so no result box is shown.
            if (msg.value.isNotEmpty()) ResultBox(msg.value)
        }
    }
}
