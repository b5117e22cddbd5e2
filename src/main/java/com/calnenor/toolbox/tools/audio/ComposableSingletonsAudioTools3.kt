package com.calnenor.toolbox.tools.audio

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.calnenor.toolbox.design.GroupCard
import com.calnenor.toolbox.design.PrimaryButton
import com.calnenor.toolbox.ui.Field
import com.calnenor.toolbox.ui.ResultBox
import kotlinx.coroutines.launch

internal object ComposableSingletonsAudioTools3 {

    @Composable
    fun invoke() {
        val ctx = LocalContext.current
        val scope = rememberCoroutineScope()
        val p = remember { AudioTools.Picked() }
        var gain by remember { mutableFloatStateOf(1.5f) }
        var fadeMs by remember { mutableStateOf("800") }
        var msg by remember { mutableStateOf("") }

        Column {
            AudioTools.fileCard(p)
            val info = p.info
            if (info != null) {
                GroupCard {
                    Text("增益系数：${"%.1f".format(gain)} 倍")
                    // The slider allows 0 to 4 times gain, wider than the suggested 0.5 to 2.0.
                    Slider(value = gain, onValueChange = { gain = it }, valueRange = 0f..4f)
                    Text("建议 0.5—2.0 倍；增益过猛会削波失真", color = MaterialTheme.colorScheme.outline)
                }
                // Non-digits are stripped so the field holds only digits, but it can still be
                // empty; the raw string is passed on as is.
                Field("淡入淡出（毫秒）", fadeMs, { fadeMs = it.filter(Char::isDigit) }, numeric = true)
                // Keys cover only scope, info and ctx, yet a click still exports the current gain
                // and fade: the delegated vars read their state objects when the lambda runs, not
                // when it is remembered.
                val onAdjust = remember(scope, info, ctx) {
                    {
                        scope.launch { msg = exportAdjustedWav(info, gain, ctx, fadeMs) }
                    }
                }
                PrimaryButton("导出调整后的 WAV", onClick = onAdjust)
                // An empty message hides the result box until an export has produced text.
                if (msg.isNotEmpty()) ResultBox(msg)
            }
        }
    }
}
