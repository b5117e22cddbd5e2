/*
 * Builds a slideshow video from several picked images: the user chooses images, sets seconds per
 * image and an output width, and a queued job turns them into a video. All inputs live in
 * remembered states. The picker callback replaces the image list, the count and preview row read
 * it, and the two fields filter their text. The button hands the state objects themselves, not
 * their current values, to slideshowQueueJob.
 */
package com.calnenor.toolbox.tools.video

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.calnenor.toolbox.design.GroupCard
import com.calnenor.toolbox.design.PrimaryButton
import com.calnenor.toolbox.ui.Field
import com.calnenor.toolbox.ui.MediaImage
import com.calnenor.toolbox.ui.ResultBox
import com.calnenor.toolbox.ui.rememberMultiImagePicker
import kotlinx.coroutines.launch

@Suppress("FunctionName")
@Composable
internal fun SlideshowPanel() {
                // The click handler captures the context and the scope; launched jobs are
                // cancelled when the panel leaves composition.
                val cx: Context = LocalContext.current; val scope = rememberCoroutineScope()
                val uris = remember { mutableStateOf<List<Uri>>(emptyList()) }
                val perSec = remember { mutableStateOf("2.5") }    // 每张停留秒数，可含小数
                val msg = remember { mutableStateOf("") }
                // The output width is kept as digit text with a default of 1280; like the seconds
                // field, it stays a string rather than being parsed here.
                val width = remember { mutableStateOf("1280") }

                // Each pick replaces the whole list rather than appending, so the count and
                // previews show only the latest selection.
                val pick = rememberMultiImagePicker { uris.value = it }
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    GroupCard {
                        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
                            // pick() opens the picker from rememberMultiImagePicker, and its
                            // result arrives later through the callback above.
                            PrimaryButton("选择图片", onClick = { pick() })
                            Spacer(Modifier.width(10.dp))
                            // The list is read on every recomposition, so the count updates as
                            // soon as a pick replaces uris.
                            Text("共 ${uris.value.size} 张", style = MaterialTheme.typography.bodyMedium)
                        }
                        // The preview row and the generate button both appear only once at least
                        // one image is chosen.
                        if (uris.value.isNotEmpty()) {
                            Spacer(Modifier.height(8.dp))
                            LazyRow(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                // Each thumbnail is an 84 dp square loaded from the URI's string
                                // form. LazyRow composes only the thumbnails currently in view.
                                items(uris.value) { u -> MediaImage(u.toString(), Modifier.size(84.dp), cornerRadius = 10.dp) }
                            }
                        }
                    }
                    // Only digits and dots survive, so "2.5" stays valid but several dots can
                    // still be entered; the raw string goes to imagesToVideo unparsed.
                    Field("每张停留（秒）", perSec.value, { perSec.value = it.filter { c -> c.isDigit() || c=='.' } }, numeric = true)
                    // Digits only, so a width can never be negative or fractional; an empty field
                    // is passed on as an empty string.
                    Field("画面宽度", width.value, { width.value = it.filter { c -> c.isDigit() } }, numeric = true)
                    // This check repeats the one above so that the generate button also needs at
                    // least one chosen image.
                    if (uris.value.isNotEmpty()) {
                        // The button is disabled while msg starts with the queued text, so
                        // repeated taps cannot launch a second job until imagesToVideo reports a
                        // new message through its callback.
                        PrimaryButton(
                            "生成视频",
                            enabled = !msg.value.startsWith("排队"),
                            onClick = {
                                msg.value = "排队中…"
                                scope.launch { slideshowQueueJob(uris, perSec, cx, width, msg) }
                            }
                        )
                    }
                    // ResultBox stays hidden until the first generate tap sets a message.
                    if (msg.value.isNotEmpty()) ResultBox(msg.value)
                }
}
