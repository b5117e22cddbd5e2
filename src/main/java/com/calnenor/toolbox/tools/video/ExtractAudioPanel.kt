/*
 * Lets the user pick a video or audio file and export its audio in one of two ways: as M4A by
 * rewrapping an existing AAC track, or as WAV by decoding any source. The panel remembers the
 * picked file and a message string. Once the file card has produced media info, two buttons launch
 * rewrapToM4a or decodeToWav with that info, the context and the message state.
 */
package com.calnenor.toolbox.tools.video

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import com.calnenor.toolbox.design.PrimaryButton
import com.calnenor.toolbox.ui.ResultBox

import kotlinx.coroutines.launch

@Suppress("ktlint", "FunctionName", "MaxLineLength", "ArgumentListWrapping", "ParameterListWrapping", "ClassName", "ObjectPrivatePropertyName", "BracesOnWhenStatements", "ReturnCount", "CyclomaticComplexMethod", "UnsafeCallOnNullableType", "UnderscoreAsLiteral", "ComplexMethod", "MaximumLineLength", "LongMethod", "ForbiddenAnnotation")

  /**
   * Both coroutines use the composition's scope, so an export in flight is cancelled when this
   * content leaves the screen.
   */
  @Composable
  internal fun ExtractAudioPanel()
    {
      val context =
        LocalContext.current
      val scope = rememberCoroutineScope()
      val picked =
        remember {
          // remember keeps one Picked per composition, so the choice survives recomposition but
          // not leaving the screen.
          VideoTools2.Picked()
        }
      val msg =
        remember {
          mutableStateOf("")
        }
      Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
      ){
        // The file card fills picked; nothing below it renders until picked.info is set, so both
        // export buttons need a chosen file.
        VideoTools2.fileCard(picked, "影", "挑一个视频或音频")

        // info is read on each recomposition, so picking another file rebuilds the buttons with
        // the new source.
        picked.info?.let { info ->
          val aacSrc =
            (info.audioMime ?: "").contains("mp4a")

          // This button is enabled only when the audio MIME type contains mp4a, the AAC marker in
          // MP4 audio MIME strings. A null MIME type is treated as an empty string and leaves the
          // button disabled.
          PrimaryButton(
            text = "无损导出 M4A（AAC 源）",
            enabled = aacSrc,
            onClick = {
              scope.launch { rewrapToM4a(msg, info, context) }
            },
          )

          Spacer(Modifier.height(8.dp))

          // The WAV path has no source check, so this button is enabled whenever a file with media
          // info is picked.
          PrimaryButton(
            text = "解码导出 WAV（任何源）",
            secondary = true,
            onClick = {
              scope.launch { decodeToWav(msg, info, context) }
            },
          )

          // msg starts empty, so the result box shows only after an export writes into it.
          if (msg.value.isNotEmpty()) {
            ResultBox(msg.value)
          }
        }
      }
    }
