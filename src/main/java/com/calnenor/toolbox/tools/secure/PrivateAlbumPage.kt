/*
 * Renders a private album screen. A password unlocks stored encrypted images, newly picked images
 * are encrypted in a coroutine, and a tapped thumbnail opens a detail section with the full-size
 * image and export and delete actions. Each piece of state is created as a State holder and also
 * exposed through a delegated var. The holders are passed to the helper functions so they can read
 * the current password and write results back. busy gates both entry buttons while adding runs,
 * and viewing together with fullImage drives the detail section.
 */
package com.calnenor.toolbox.tools.secure

import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.calnenor.toolbox.design.GroupCard
import com.calnenor.toolbox.design.PrimaryButton
import com.calnenor.toolbox.design.SectionLabel
import com.calnenor.toolbox.design.tokens
import com.calnenor.toolbox.media.TimeFormat
import com.calnenor.toolbox.ui.ResultBox
import com.calnenor.toolbox.ui.rememberMultiImagePicker
import kotlinx.coroutines.launch

/**
 * Used like a composable function through its invoke operator, so callers write
 * PrivateAlbumPage().
 */
internal object PrivateAlbumPage {

    @Composable
    operator fun invoke() {
        val context = LocalContext.current
        // The scope is tied to this composition, so adding and full-size loading coroutines are
        // cancelled when the page leaves composition.
        val scope = rememberCoroutineScope()
        // Each holder is kept in a val so it can be handed to helpers. The var beside it is only
        // shorthand for reading and writing the same State.
        val passwordS = remember { mutableStateOf("") }
        var password by passwordS
        val shotsS = remember { mutableStateOf(listOf<SecureTools2.PrivateShot>()) }
        var shots by shotsS
        val failedS = remember { mutableStateOf(0) }
        var failed by failedS
        // The shot shown in the detail section. Null hides that section.
        val viewingS = remember { mutableStateOf<SecureTools2.PrivateShot?>(null) }
        var viewing by viewingS
        // Full-size decrypt of the viewed shot. It is null while loading or when no shot is open.
        val fullImageS = remember { mutableStateOf<Bitmap?>(null) }
        var fullImage by fullImageS
        val messageS = remember { mutableStateOf("") }
        var message by messageS
        val busyS = remember { mutableStateOf(false) }
        var busy by busyS

        // The lambda is remembered only on scope and context. Password, busy, message, shots and
        // failed are still read or written through their State holders, so each call sees the
        // current password rather than the one from the first composition.
        val onResult: (List<Uri>) -> Unit = remember(scope, context) {
            {
                    // The password is checked before the result list, so a blank password wins
                    // even when images were chosen.
                    uris: List<Uri> ->
                when {
                    // Whitespace-only passwords pass the buttons' isNotEmpty check, so they are
                    // rejected here instead. No key is derived from them and nothing is added.
                    password.isBlank() ->
                        message = "先填口令再添加，口令是用来派生加密密钥的。"
                    // With no URIs nothing is launched, and only a message is set.
                    uris.isEmpty() ->
                        message = "没选图片。"
                    else ->
                        scope.launch {
                            // Adding runs in a coroutine and reports back only through these
                            // states. The busy flag it sets is what disables both buttons while
                            // images are being encrypted.
                            addShots(uris, busyS, messageS, context, passwordS, shotsS, failedS)
                        }
                }
            }
        }
        // Passes the remembered onResult to the picker. Calling pick() opens the picker, and the
        // chosen URIs come back through onResult.
        val pick = rememberMultiImagePicker(onResult)

        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The field writes into passwordS, which unlocking, adding, full-size loading, export
            // and delete all read.
            GroupCard { PassField(passwordS) }

            // Disabled while adding is in progress, so unlocking cannot replace the list while
            // images are still being added.
            SecureTools2.Action(
                title = "解锁",
                enabled = password.isNotEmpty() && !busy,
                onClick = remember(context) {
                    {
                        // The whole list and the failure count are replaced from this one result.
                        // Files the current password can't decrypt are only counted, not shown as
                        // entries.
                        unlockShots(context, passwordS, shotsS, failedS)
                    }
                },
            )

            // remember(pick) keeps the same click lambda for as long as the picker launcher is
            // unchanged.
            PrimaryButton(
                text = "添加图片（选图后逐张加密入库）",
                enabled = password.isNotEmpty() && !busy,
                onClick = remember(pick) { { pick() } },
            )

            // The grid and its size header appear only once shots holds at least one image.
            if (shots.isNotEmpty()) {
                // The size sums File.length() of the stored files and is read again on each
                // composition.
                SectionLabel(
                    text = "已入库",
                    trailing = "${shots.size} 张 \u00b7 ${TimeFormat.bytes(shots.sumOf { it.file.length() })}",
                )
                // Three thumbnails per row; missing slots are filled with spacers.
                shots.chunked(3).forEach { row ->
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Each tile's click lambda is remembered with its shot as a key, so it
                        // captures that shot. scope is also a key because the lambda launches on
                        // it.
                        row.forEach { shot ->
                            Box(
                                modifier = Modifier
                                    .weight(1f)
                                    .height(96.dp)
                                    .clickable(
                                        onClickLabel = "查看这一张",
                                        onClick = remember(shot, scope) {
                                            {
                                                viewing = shot
                                                // The previous full-size bitmap is cleared before
                                                // the new load starts. Until loadFull calls done,
                                                // the detail area shows the "decrypting" placeholder
                                                // instead of another shot's image.
                                                fullImage = null
                                                // The load receives the password and image holders
                                                // rather than their values, so it reads whatever
                                                // password is in effect when it runs.
                                                scope.launch { loadFullBitmap(shot, passwordS, fullImageS) }
                                            }
                                        },
                                    ),
                                contentAlignment = Alignment.Center,
                            ) {
                                // A null thumbnail marks a shot whose thumbnail wasn't decoded. It
                                // shows a text label in the tile instead of an image.
                                val thumb = shot.thumb
                                if (thumb != null) {
                                    // Crop fills the tile without letterboxing and trims the edges
                                    // of images whose shape differs from the tile's.
                                    Image(
                                        bitmap = thumb.asImageBitmap(),
                                        contentDescription = null,
                                        modifier = Modifier.fillMaxWidth(),
                                        contentScale = ContentScale.Crop,
                                    )
                                } else {
                                    Text("解不开", style = MaterialTheme.typography.labelSmall, color = tokens().tertiaryLabel)
                                }
                            }
                        }

                        // The spacers pad a short last row to three equal-weight slots, so its
                        // tiles keep the same width as full rows. For example, 7 shots give rows
                        // of 3, 3 and 1, and the last row gets 2 spacers.
                        repeat(3 - row.size) { Spacer(modifier = Modifier.weight(1f)) }
                    }
                }
            }

            if (viewing != null) {
                // viewing is copied into a local val after the null check, so the card, export and
                // delete callbacks all refer to this one shot even if viewing changes later.
                val current = viewing!!
                GroupCard { FileRowContent(current) }
                val bmp = fullImage
                if (bmp != null) {
                    Box(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
                        // Fit scales the whole decrypted image to the card width without cropping.
                        Image(
                            bitmap = bmp.asImageBitmap(),
                            contentDescription = null,
                            modifier = Modifier.fillMaxWidth(),
                            contentScale = ContentScale.Fit,
                        )
                    }
                } else {
                    // Shown whenever a shot is selected but fullImage is still null.
                    ResultBox("正在解密原图…")
                }

                // Export uses the shot captured in current and the password held in passwordS at
                // click time.
                SecureTools2.Action(
                    title = "导出到相册",
                    onClick = remember(current, context) {
                        {
                            saveDecryptedCopy(context, current, passwordS)
                        }
                    },
                )

                // errorText turns a thrown exception into 删除失败 followed by its message. That
                // lambda has no keys, so one instance is kept for the page's lifetime.
                SecureTools2.Action(
                    title = "删除这一张",
                    danger = true,
                    errorText = remember {
                        {
                                it2: Throwable ->
                            "删除失败：${it2.message}"
                        }
                    },
                    onClick = remember(current, context) {
                        {
                            // After a successful wipe, wipeAndReload swaps in the new list and
                            // clears both viewing and fullImage. This closes the detail section,
                            // so the deleted shot is no longer shown.
                            wipeAndReload(current, viewingS, fullImageS, context, passwordS, shotsS, failedS)
                        }
                    },
                )

                // A keyless remember is enough here, because the lambda writes through delegates
                // of holders that never change.
                PrimaryButton(
                    text = "收起",
                    secondary = true,
                    onClick = remember {
                        {
                            // Collapsing drops the decrypted full-size bitmap along with the
                            // selection, so it is not kept in memory after the detail view closes.
                            viewing = null
                            fullImage = null
                        }
                    },
                )
            }

            // failed comes from unlocking or adding with the current password. It is shown only
            // when at least one file couldn't be decrypted.
            if (failed > 0) ResultBox(text = "有 ${failed} 个文件用当前口令解不开。")
            // onResult writes message directly, and addShots receives messageS. Nothing on this
            // screen clears it.
            if (message.isNotEmpty()) ResultBox(message)
            // This notice is always shown. It states the protection's limits: files in private
            // storage, readable offline with root or a full backup, originals left in the gallery,
            // and no password recovery.
            ResultBox(
                "实话：这一条只是把图片加密存在 App 私有目录（filesDir/private），系统相册与文件管理器扫不到，Android 10+ 别的 App 也读不到这个目录。\n" +
                    "它挡不住 root 或整机备份镜像：拿到密文文件后，弱口令可以被离线爆破。进来的是复制一份再加密的图，原图仍在相册里。口令忘了无法找回。",
            )
        }
    }
}
