/*
 * Converts a picked video to a GIF. The file card fills in the picked file's info, after which two
 * digit-only fields edit the frame count and width. The button then launches exportGif with those
 * states, the message state, the info and the context.
 */
package com.calnenor.toolbox.tools.video

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import com.calnenor.toolbox.design.PrimaryButton
import com.calnenor.toolbox.ui.Field
import com.calnenor.toolbox.ui.ResultBox
import kotlinx.coroutines.launch

// Video to GIF: frame count and width inputs, shown once a video has been picked
@Composable
internal fun VideoToGifTool() {
		val context = LocalContext.current
		val scope = rememberCoroutineScope()
		// Remembered so the picked file survives recomposition.
		val p = remember { VideoTools.Picked() }
		// Held as strings so the fields can be empty mid-edit; "20" and "320" are the
		// starting values handed to the generator.
		val frames = remember { mutableStateOf("20") }
		val width = remember { mutableStateOf("320") }
		val msg = remember { mutableStateOf("") }
		Column {
			// The file card is drawn on every pass, before any check on info.
			VideoTools.fileCard(p)
			// Read once per recomposition; a new pick recomposes and captures the new info.
			val i = p.info
			// Inputs appear only after a pick has produced info, and the launch below
			// captures this non-null snapshot rather than re-reading p.info later.
			if (i != null) {
				// Keeping only digits strips signs, spaces and separators, though an empty
				// string can still reach the generator.
				Field(
					"\u5e27\u6570\uff08\u5efa\u8bae 12\u201340\uff09",
					frames.value,
					{ frames.value = it.filter { c -> c.isDigit() } },
					numeric = true
				)
				// The width field follows the same digit-only rule, so a pasted "320px" is stored
				// as "320".
				Field(
					"\u5bbd\u5ea6\uff08\u50cf\u7d20\uff09",
					width.value,
					{ width.value = it.filter { c -> c.isDigit() } },
					numeric = true
				)
				// Each tap starts a new coroutine in the composition scope, so repeated
				// taps can run generations side by side; leaving the screen cancels them.
				PrimaryButton("\u751f\u6210 GIF", onClick = {
					// The generation coroutine works on the shared states and the picked media
					scope.launch { exportGif(msg, frames, width, i, context) }
				})
				// An empty message hides the result box entirely.
				if (msg.value.isNotEmpty()) {
					// The box mirrors msg, so every change to it redraws the text.
					ResultBox(msg.value)
				}
			}
		}
}
