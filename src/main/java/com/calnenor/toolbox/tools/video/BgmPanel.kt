/*
 * Lets the user pick a video and a music source, set how much original sound and music to keep and
 * whether to fade out, then launches a background-music job. BgmPanel remembers all state and
 * hands the two volume states and the fade flag to BgmMixContent. Its content lambda draws the
 * sliders and the switch inside a GroupCard and writes changes back into those same objects. The
 * export button appears only after both picks have media info, and it passes the state objects
 * themselves, not snapshots of their values, to AddBackgroundMusicJob.
 */
package com.calnenor.toolbox.tools.video

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Slider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import com.calnenor.toolbox.design.GroupCard
import com.calnenor.toolbox.design.IosSwitch
import com.calnenor.toolbox.design.PrimaryButton
import com.calnenor.toolbox.design.SettingRow
import com.calnenor.toolbox.design.calnenorSliderColors
import com.calnenor.toolbox.ui.ResultBox

import kotlin.math.roundToInt
import kotlinx.coroutines.launch

/**
 * The three states are passed in rather than created here, so the caller owns them and reads the
 * slider and switch values when exporting.
 */
@Suppress("ktlint", "FunctionName", "MaxLineLength", "ArgumentListWrapping", "ParameterListWrapping", "ClassName", "ObjectPrivatePropertyName", "BracesOnWhenStatements", "ReturnCount", "CyclomaticComplexMethod", "UnsafeCallOnNullableType", "UnderscoreAsLiteral", "ComplexMethod", "MaximumLineLength", "LongMethod", "ForbiddenAnnotation")
internal class BgmMixContent(private val keepVoice: MutableFloatState, private val musicGain: MutableFloatState, private val fade: MutableState<Boolean>) {
  // Body of the GroupCard holding the voice, music and fade-out settings
  val content: @Composable ColumnScope.() -> Unit = {
      SettingRow(
        title = "保留原声",
        value = "${(keepVoice.floatValue * 100).roundToInt()}%",
      )
      Slider(
        value = keepVoice.floatValue,
        onValueChange = {
          keepVoice.floatValue = it
        },
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        colors = calnenorSliderColors(),
      )

      SettingRow(title = "配乐音量", value = "${(musicGain.floatValue * 100).roundToInt()}%")
      Slider(
        value = musicGain.floatValue,
        onValueChange = {
          musicGain.floatValue = it
        },
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        colors = calnenorSliderColors(),
      )

      SettingRow(title = "结尾淡出", subtitle = "最后 1.5 秒整体淡出", showDivider = false)
      IosSwitch(
        checked = fade.value,
        onChange = { fade.value = it },
      )
  }
}

/** 添加背景音乐：选视频和配乐，设好原声/配乐音量和淡出后交给 [AddBackgroundMusicJob]。 */
@Composable
internal fun BgmPanel() {
  val ctx = LocalContext.current
  val scope = rememberCoroutineScope()
  val video = remember { VideoTools2.Picked() }
  val music = remember { VideoTools2.Picked() }
  // Both volumes are fractions on the Slider's default 0..1 range and are shown as rounded
  // percentages: 0.3 reads as 30% and 0.8 as 80%.
  val keepVoice = remember { mutableFloatStateOf(0.3f) }
  val musicGain = remember { mutableFloatStateOf(0.8f) }
  val fade = remember { mutableStateOf(true) }
  val msg = remember { mutableStateOf("") }
  Column {
    VideoTools2.fileCard(video)
    VideoTools2.fileCard(music, "乐", "挑一段配乐（音频或视频都行）")
    // remember builds BgmMixContent once. Because the states it holds are themselves remembered,
    // the cached instance keeps pointing at the live values.
    GroupCard(content = remember { BgmMixContent(keepVoice, musicGain, fade) }.content)
    if (video.info != null && music.info != null) {
      // Setting the queued text before launching disables the button at once, so a quick second
      // tap cannot start another job while the first is queued.
      PrimaryButton("配乐并导出", enabled = !msg.value.startsWith("排队")) {
        msg.value = "排队中…"
        // The job runs in a coroutine of rememberCoroutineScope, which is cancelled when this
        // panel leaves composition.
        scope.launch { AddBackgroundMusicJob(video, music, ctx, keepVoice, musicGain, fade, msg)(this) }
      }
    }
    if (msg.value.isNotEmpty()) ResultBox(msg.value)
  }
}
