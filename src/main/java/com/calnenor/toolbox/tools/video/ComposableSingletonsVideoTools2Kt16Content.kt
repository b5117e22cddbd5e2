package com.calnenor.toolbox.tools.video

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Slider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.calnenor.toolbox.design.IosSwitch
import com.calnenor.toolbox.design.SettingRow
import com.calnenor.toolbox.design.calnenorSliderColors

import kotlin.math.roundToInt

/**
 * The three states are passed in rather than created here, so the caller owns them and reads the
 * slider and switch values when exporting.
 */
@Suppress("ktlint", "FunctionName", "MaxLineLength", "ArgumentListWrapping", "ParameterListWrapping", "ClassName", "ObjectPrivatePropertyName", "BracesOnWhenStatements", "ReturnCount", "CyclomaticComplexMethod", "UnsafeCallOnNullableType", "UnderscoreAsLiteral", "ComplexMethod", "MaximumLineLength", "LongMethod", "ForbiddenAnnotation")
internal class ComposableSingletonsVideoTools2Kt16Content(private val keepVoice: MutableFloatState, private val musicGain: MutableFloatState, private val fade: MutableState<Boolean>) {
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

      SettingRow(title = "结尾淡出", desc = "最后 1.5 秒整体淡出", showDivider = false)
      IosSwitch(
        checked = fade.value,
        onChange = { fade.value = it },
      )
  }
}
