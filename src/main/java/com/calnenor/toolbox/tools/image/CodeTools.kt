/*
 * Two on-device image tools, barcode generation and code reading, both built on Codes. The
 * generator keeps the chosen format index, the text, the rendered bitmap and a status message in
 * remembered state, and it renders only when the button is pressed. Export writes that bitmap to
 * MediaStore on the IO dispatcher. The reader reads the picked file's bytes on IO, then builds a
 * thumbnail and runs Codes.decode. All its results go back into state that the layout reads, and
 * the same message state is shared with CodeResultContent.
 */
package com.calnenor.toolbox.tools.image

import android.content.ContentValues
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.calnenor.toolbox.core.Category
import com.calnenor.toolbox.core.Tier
import com.calnenor.toolbox.core.ToolDescriptor
import com.calnenor.toolbox.design.GroupCard
import com.calnenor.toolbox.design.PrimaryButton
import com.calnenor.toolbox.design.tokens
import com.calnenor.toolbox.media.Codes
import com.calnenor.toolbox.media.MediaInfo
import com.calnenor.toolbox.ui.ResultBox
import com.calnenor.toolbox.ui.copyText
import com.calnenor.toolbox.ui.rememberMediaPicker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 条形码 / 二维码。
 *
 * 两个工具，共用 [Codes]：
 *  - img2.barcode  条形码：本机生成 / 导出图
 *  - img2.qrDecode 二维码解析：选图→识别种类与内容，可复制
 */
object CodeTools {

    /**
     * Each descriptor's content lambda builds that tool's screen, so only the selected tool's
     * composable enters composition.
     */
    val list = listOf(
        ToolDescriptor(
            id = "img2.barcode",
            title = "条形码",
            summary = "本机生成 Code 128 / EAN-13 / Code 39 / 二维码，导出图片",
            category = Category.IMAGE,
            tier = Tier.PURE,
            keywords = listOf("条形码", "条码", "barcode", "商品码", "EAN", "Code128", "生成"),
            content = { BarcodeMaker() },
        ),
        ToolDescriptor(
            id = "img2.qrDecode",
            title = "二维码解析",
            summary = "从相册或截图里读出一维码、二维码里的内容",
            category = Category.IMAGE,
            tier = Tier.PURE,
            keywords = listOf("二维码", "解析", "识别", "扫码", "解码", "qr", "decode"),
            content = { QrReader() },
        ),
    )

    // ---------- 条形码 ----------

    /** 卡片式条码生成器的出图：按 [kind] 选中的种类编码，失败时清掉预览并把原因写进 msg。 */
    internal object BarcodeMaker {
        // Takes plain MutableState holders instead of composable locals, so any caller that owns
        // these four states can produce a preview without this screen. On success the message is
        // set to null rather than an empty string.
        fun render(kind: MutableIntState, content: MutableState<String>, preview: MutableState<Bitmap?>, msg: MutableState<String?>) {
            // kind.intValue must be a valid index into Codes.formats, or this throws before
            // runCatching can catch it.
            val label = Codes.formats[kind.intValue]
            runCatching {
                // The size arguments are width then height: 520×520 for the QR label, and 900×260
                // for every other label.
                Codes.encodeMatrix(content.value, Codes.formatOf(label),
                    if (label == "QR 二维码") 520 else 900, if (label != "QR 二维码") 260 else 520)
            }.onSuccess { preview.value = Codes.padded(it, 36); msg.value = null }
                .onFailure { preview.value = null; msg.value = "生成不了：${it.message ?: label}" }
        }
    }

    /**
     * The code is encoded only when the button is pressed. Editing text or switching format never
     * re-renders by itself, so the old preview stays up until the next press.
     */
    @Composable
    private fun BarcodeMaker() {
        val t = tokens()
        val context = LocalContext.current
        val scope = rememberCoroutineScope()

        // Starts on the second entry of Codes.formats, and the chip with index 1 is shown
        // selected.
        var kind by remember { mutableIntStateOf(1) }
        var text by remember { mutableStateOf("SAMPLE-2026-1019") }
        var image by remember { mutableStateOf<Bitmap?>(null) }
        var msg by remember { mutableStateOf("") }

        // Reads kind and text at call time, so it always encodes what is on screen when the button
        // is pressed. Any failure from formatOf or encodeMatrix is caught here, so a bad input
        // only clears the preview.
        fun render() {
            val label = Codes.formats[kind]
            runCatching {
                Codes.encodeMatrix(
                    text,
                    Codes.formatOf(label),
                    if (label == "QR 二维码") 520 else 900,    // 二维码边长给小，一维码长一点才扁着好看
                    if (label != "QR 二维码") 260 else 520,
                )
            }.onSuccess { m ->
                image = Codes.padded(m, 36)
                // The 40-character note appears only for one-dimensional labels, and it appears on
                // success, so a 41-character Code 128 still renders but shows the advice.
                msg = if (text.length > 40 && label != "QR 二维码")
                    "已生成。一维码太长会不好扫，内容超过 40 个字符建议改用二维码。" else ""
            }.onFailure {
                image = null
                // Falls back to the format label when the exception has no message.
                msg = "生成不了：${it.message ?: (Codes.formats[kind])}"
            }
        }

        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            GroupCard(header = "内容") {
                // Typing clears msg but keeps image, so a stale preview can sit under edited text
                // until it is regenerated.
                OutlinedTextField(
                    value = text,
                    onValueChange = { text = it; msg = "" },
                    label = { Text("要编进码里的内容") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                    shape = MaterialTheme.shapes.extraLarge,
                )

                Spacer(Modifier.height(10.dp))

                // 码的种类：四个放不下就两排，手机窄屏很常见。
                val perRow = 2
                // chunked keeps the original order and fills every row but the last with perRow
                // labels. Because of that, row * perRow + col gives back each label's index in
                // Codes.formats; for example row 1, col 0 gives index 2.
                val rows = Codes.formats.chunked(perRow)
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    rows.forEachIndexed { row, labels ->
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            labels.forEachIndexed { col, label ->
                                val i = row * perRow + col
                                // Only one chip can match kind at a time, so the chips act as a
                                // single choice.
                                FilterChip(
                                    selected = kind == i,
                                    onClick = { kind = i; msg = "" },
                                    label = { Text(label) },
                                )
                            }
                        }
                    }
                }

                Spacer(Modifier.height(10.dp))

                // Disabled for blank or whitespace-only text. The label turns to "重新生成" once any
                // bitmap exists.
                PrimaryButton(
                    text = if (image == null) "生成" else "重新生成",
                    onClick = { render() },
                    prominent = true,
                    enabled = text.isNotBlank(),
                )
            }

            // Both the preview and the copy/export row appear only after a successful render, and
            // a failed render removes them.
            image?.let { bmp ->
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 150.dp, max = 360.dp)
                        .background(Color.White, RoundedCornerShape(14.dp))
                        .padding(10.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // A fixed 300dp height plus 10dp padding on each side gives 320dp, which stays
                    // inside the box's 150–360dp range. ContentScale.Fit keeps both wide and
                    // square codes whole.
                    Image(
                        bitmap = bmp.asImageBitmap(),
                        contentDescription = "生成的码",
                        modifier = Modifier.fillMaxWidth().height(300.dp),
                        contentScale = ContentScale.Fit,
                    )
                }

                Spacer(Modifier.height(8.dp))
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Copies the trimmed text, while render encodes text untrimmed, so the two can
                    // differ in leading or trailing spaces.
                    PrimaryButton(
                        text = "复制内容",
                        onClick = { copyText(context, text.trim()) },
                        secondary = true,
                        modifier = Modifier.weight(1f),
                    )
                    Spacer(Modifier.width(8.dp))
                    PrimaryButton(
                        text = "导出这张图",
                        onClick = {
                            // 把预览里这张图存进相册
                            scope.launch {
                                // The insert and the PNG write run off the main thread. Any
                                // exception becomes false through getOrDefault, so the coroutine
                                // itself never fails.
                                val saved = withContext(Dispatchers.IO) {
                                    runCatching {
                                        // No RELATIVE_PATH is set, so the location inside the
                                        // image collection is left to MediaStore. The millisecond
                                        // timestamp keeps repeated exports from reusing a name.
                                        val values = ContentValues().apply {
                                            put(
                                                MediaStore.Images.Media.DISPLAY_NAME,
                                                "barcode_${System.currentTimeMillis()}.png",
                                            )
                                            put(MediaStore.Images.Media.MIME_TYPE, "image/png")
                                        }
                                        // insert returns null when the provider refuses the row,
                                        // and the check below turns that case into a failure.
                                        val uri = context.contentResolver.insert(
                                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values,
                                        )
                                        // The result is true only when a URI exists, a stream
                                        // opens and compress reports success. A null stream makes
                                        // the comparison null == true, which is false. The quality
                                        // 100 has no effect because PNG is lossless.
                                        uri != null && context.contentResolver.openOutputStream(uri)
                                            ?.use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) } == true
                                    }.getOrDefault(false)
                                }
                                // Set after withContext returns, so the status update runs back on
                                // the scope's dispatcher, not on IO.
                                msg = if (saved) "已存到相册。" else "存不进相册，换个空间再试。"
                            }
                        },
                        modifier = Modifier.weight(1f),
                    )
                }
            }

            // Empty msg hides the box, so clearing msg is how every input change dismisses old
            // results.
            if (msg.isNotBlank()) {
                Spacer(Modifier.height(10.dp))
                ResultBox(msg)
            }

            Text(
                "EAN-13 填 12 位数字，校验位自动补；填 13 位就照原样用。\n" +
                    "Code 39 只支持大写字母、数字和几个符号，有中文请选二维码或 Code 128。\n" +
                    "导出图四周留了白，扫码更好认。",
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
                color = t.tertiaryLabel,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }

    // ---------- 二维码解析 ----------

    @Composable
    private fun QrReader() {
        // Three pieces of state: found holds the decoded result, thumb holds the preview, and msg
        // holds progress or errors.
        val t = tokens()
        val context = LocalContext.current
        val scope = rememberCoroutineScope()

        var found by remember { mutableStateOf<Codes.Found?>(null) }
        var thumb by remember { mutableStateOf<Bitmap?>(null) }
        // Kept as the MutableState object as well as a delegate, so CodeResultContent gets the
        // same state that the ResultBox below reads.
        val msgState = remember { mutableStateOf("") }
        var msg by msgState

        // The callback runs once per picked image. A new pick launches a new coroutine without
        // cancelling an earlier one, so whichever coroutine finishes last sets the state.
        val pick = rememberMediaPicker { uri: Uri, info: MediaInfo ->
            msg = "正在读这张图…"
            scope.launch {
                // data is null both when openInputStream returns null and when reading throws.
                val data = withContext(Dispatchers.IO) {
                    runCatching {
                        context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                    }.getOrNull()
                }
                // A failed read clears the previous thumbnail and result, so nothing from an older
                // image stays on screen.
                if (data == null) {
                    found = null
                    thumb = null
                    msg = "图片没读进来，再选一次。"
                    return@launch
                }
                // The picker's own thumbnail bytes are preferred. Without them, the downsized full
                // image is decoded instead, so a large photo is not turned into a full-size bitmap
                // just for preview.
                thumb = info.thumbBytes?.let(Codes::decodeImage)
                    ?: Codes.decodeImage(Codes.resizeForDecode(data))
                // Decoding works on the original bytes, not the resized preview, and it runs
                // outside the IO block.
                found = Codes.decode(data)
                // Tests the found just assigned, so a null result shows the advice and any hit
                // clears the progress message.
                msg = if (found == null)
                    "这张图里没读到码。二维码太小、糊、曝光不均都容易没读出来，试试手机自带相机或截图后再选。"
                else ""
            }
        }

        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            GroupCard(header = "选图") {
                Text(
                    "选一张带码的图：相册里的截图、别人发的图片都行。",
                    color = t.secondaryLabel,
                    style = MaterialTheme.typography.bodySmall,
                )
                Spacer(Modifier.height(10.dp))

                // 比例随图：极宽的码图放进固定方盒会空一圈。
                val bmp = thumb
                // Tapping the area opens the picker. While empty it stays a fixed 160dp tall; once
                // a bitmap is present its height comes from the image, capped at 240dp.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 240.dp)
                        .background(Color.White, RoundedCornerShape(14.dp))
                        .clickable { pick() }
                        .then(if (bmp == null) Modifier.height(160.dp) else Modifier),
                    contentAlignment = Alignment.Center,
                ) {
                    if (bmp != null) {
                        // A zero height would divide by zero, so it falls back to square. A
                        // 1000×250 screenshot gives 4.0, so at 360dp width the box is 90dp tall.
                        val ratio = if (bmp.height > 0) bmp.width.toFloat() / bmp.height else 1f
                        Image(
                            bitmap = bmp.asImageBitmap(),
                            contentDescription = "选的图",
                            modifier = Modifier.fillMaxWidth()
                                .aspectRatio(ratio, matchHeightConstraintsFirst = false),
                            contentScale = ContentScale.Fit,
                        )
                    } else {
                        Text("点一下，选一张带码的图", color = t.secondaryLabel)
                    }
                }
            }

            // The result card exists only while found is non-null, and it disappears when a later
            // read fails.
            found?.let { code ->
                GroupCard(header = "读到了") {
                    // Runs Content with CodeResultContent as the receiver, passing the decoded
                    // code, theme tokens, context and the shared message state.
                    with(CodeResultContent(code, t, context, msgState)) { Content() }
                }
            }

            // Here the spacer comes after the box, unlike the generator screen, so the message
            // sits straight under the result card.
            if (msg.isNotBlank()) {
                ResultBox(msg)
                Spacer(Modifier.height(8.dp))
            }

            Text(
                "识别只在本机跑，图不出设备。支持 QR、Data Matrix、Aztec、PDF417、Code 128/39、EAN-13。" +
                    "同一个码第一次没读出来的话，再点一次选同一张图 —— 解码会换一组阈值重试。",
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
                color = t.tertiaryLabel,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
