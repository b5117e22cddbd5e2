/*
 * Screen that exports a picked audio file as WAV with linear gain and a fade applied. The slider
 * edits gain and the text field edits fadeMs. The button launches runVolumeExport with those
 * holders, the picked info and msg for the result text. Nothing below the file card is drawn until
 * the picked state holds info.
 */
package com.calnenor.toolbox.tools.audio

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import com.calnenor.toolbox.design.GroupCard
import com.calnenor.toolbox.design.PrimaryButton
import com.calnenor.toolbox.ui.Field
import com.calnenor.toolbox.ui.ResultBox
import kotlinx.coroutines.launch

/** 音量调整：线性增益 + 淡入淡出，解码后导出 WAV。 */
@Composable
internal fun AudioGainTool() {
        val ctx = LocalContext.current
        val scope = rememberCoroutineScope()
        val p = remember { AudioTools.Picked() }
        // Gain starts at 1.5 times, inside the suggested range shown below the slider.
        val gain = remember { mutableFloatStateOf(1.5f) }
        // The fade length in milliseconds is kept as text, starting at "800", and passed on
        // unparsed.
        val fadeMs = remember { mutableStateOf("800") }
        val msg = remember { mutableStateOf("") }

        Column {
            AudioTools.fileCard(p)
            val info = p.info
            if (info != null) {
                GroupCard {
                    // The slider allows 0 to 4 times gain, wider than the suggested 0.5 to 2.0.
                    with(GainSliderContent(gain)) { invoke() }
                    Text("建议 0.5—2.0 倍；增益过猛会削波失真", color = MaterialTheme.colorScheme.outline)
                }
                // Non-digits are stripped so the field holds only digits, but it can still be
                // empty; the raw string is passed on as is.
                Field("淡入淡出（毫秒）", fadeMs.value, { fadeMs.value = it.filter(Char::isDigit) }, numeric = true)
                // Keys cover only scope, info and ctx, yet a click still exports the current gain
                // and fade: the state objects are read when the lambda runs, not when it is
                // remembered.
                val onAdjust = remember(scope, info, ctx) {
                    {
                        // Inside the lambda, info is the non-null value checked above. Picking
                        // another file changes info, which rebuilds the remembered lambda.
                        scope.launch { runVolumeExport(msg, info, gain, ctx, fadeMs) }
                    }
                }
                // The button calls the remembered lambda, so every click launches a new export
                // coroutine.
                PrimaryButton("导出调整后的 WAV", onClick = { onAdjust() })
                // An empty message hides the result box until an export has produced text.
                if (msg.value.isNotEmpty()) ResultBox(msg.value)
            }
        }
}
