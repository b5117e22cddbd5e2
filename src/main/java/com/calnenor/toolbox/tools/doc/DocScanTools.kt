/*
 * Registers one document-scanning tool and builds its Compose screen. A picked photo is decoded on
 * the IO dispatcher, its page corners are auto-detected and stored as normalized 0..1 offsets, and
 * the user can drag those corners over a fixed-height viewer. The `quad` state is shared by three
 * parts: the drag handler, the overlay Canvas and the export action. Export warps the photo to
 * `quad`, applies the chosen enhancement mode with the two slider values, and saves the result
 * under the picked file's base name.
 */
package com.calnenor.toolbox.tools.doc

import android.graphics.Bitmap
import android.graphics.Paint
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import com.calnenor.toolbox.core.Category
import com.calnenor.toolbox.core.Tier
import com.calnenor.toolbox.core.ToolDescriptor
import com.calnenor.toolbox.design.GroupCard
import com.calnenor.toolbox.design.PrimaryButton
import com.calnenor.toolbox.design.tokens
import com.calnenor.toolbox.media.ImageOps
import com.calnenor.toolbox.media.MediaIoEngine
import com.calnenor.toolbox.ui.ResultBox
import com.calnenor.toolbox.ui.rememberMediaPicker

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 文档矫正（DOC 3）— 图片拍照/选择 → 自动找页面四角 → 可拖角微调 → 透视拉正成规整文档
 * → 可选灰度或黑白扫描件风格做清晰度增强。
 */
object DocScanTools {

    /**
     * Holds a single descriptor, and its `content` lambda renders `Scanner`.
     */
    val list: List<ToolDescriptor> = listOf(
        ToolDescriptor(
            id = "doc3.scan",
            title = "文档扫描",
            summary = "自动找页面边、拉正成矩形，再按扫描件风格增强",
            category = Category.DOC,
            tier = Tier.MEDIA,
            keywords = listOf("扫描", "文档", "页边", "拉正", "矫正", "扫描件", "perspective", "拍照"),
            content = { Scanner() },
        ),
    )

    /**
     * Each label's position is the `modeIdx` passed to `ImageOps.processDoc`, so reordering this
     * list changes which processing each button triggers.
     */
    internal val modes = listOf("原色矫正", "灰度增强", "黑白扫描件")

    /** 默认四角：页面内缩 4%（给一个合理起点，用户拖准） */
    internal val defaultQuad = listOf(
        Offset(0.04f, 0.04f), Offset(0.96f, 0.04f), Offset(0.96f, 0.96f), Offset(0.04f, 0.96f),
    )

    @Composable
    private fun Scanner() {
        val t = tokens()
        val context = LocalContext.current
        val scope = rememberCoroutineScope()
        // Stays null until a photo loads; it gates the auto-detect and export buttons and the
        // viewer's hint text.
        var base by remember { mutableStateOf<Bitmap?>(null) }
        // Always replaced with a new list rather than mutated in place, so Compose sees each
        // change and redraws the overlay.
        var quad by remember { mutableStateOf(defaultQuad) }   // 归一化 0..1，顺序 TL,TR,BR,BL
        var fileName by remember { mutableStateOf("文档") }
        var modeIdx by remember { mutableIntStateOf(1) }       // 默认灰度增强
        // The Slider uses its default 0..1 range here.
        var white by remember { mutableFloatStateOf(0.78f) }
        // Bounded to 1..3 by the contrast Slider's valueRange.
        var contrast by remember { mutableFloatStateOf(1.7f) }
        // Each dimension is floored at 1, so it is never zero.
        var viewSize by remember { mutableStateOf(Offset(1f, 1f)) }
        // A blank value hides the ResultBox.
        var msg by remember { mutableStateOf("") }

        // The progress message is set before launching, so it shows while the bitmap is still
        // being read.
        val pick = rememberMediaPicker { uri, info ->
            msg = "正在读这张图…"
            scope.launch {
                // A null bitmap is treated as a read failure, and the previous photo and corners
                // are kept.
                val bmp = withContext(Dispatchers.IO) {
                    MediaIoEngine.loadBitmap(context, uri, maxSide = 2000)
                }
                if (bmp == null) {
                    msg = "读图失败了"
                } else {
                    base = bmp
                    // Converts detected pixel corners to fractions of the bitmap size, e.g. x =
                    // 500 on a 2000-px-wide bitmap becomes 0.25.
                    quad = ImageOps.pageCorners(bmp).map {
                        Offset(it.x / bmp.width, it.y / bmp.height)
                    }
                    fileName = info.baseName
                    msg = "找到页面了，拖角微调就能拉正"
                }
            }
        }

        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            GroupCard(header = "照片与输出") {
                PrimaryButton(label = if (base == null) "选一张照片" else "换一张照片", onClick = pick)
                Text(
                    text = "导出文件名：$fileName",
                    style = MaterialTheme.typography.bodySmall, color = t.tertiaryLabel,
                )
                Row(modifier = Modifier.fillMaxWidth()) {
                    // The button for the current mode is disabled, which also marks it as
                    // selected.
                    modes.forEachIndexed { i, m ->
                        PrimaryButton(label = m, modifier = Modifier.weight(1f), enabled = i != modeIdx,
                            onClick = { modeIdx = i })
                    }
                }
                Text(text = "背景提白", style = MaterialTheme.typography.bodySmall, color = t.tertiaryLabel)
                Slider(value = white, onValueChange = { white = it })
                Text(text = "对比度", style = MaterialTheme.typography.bodySmall, color = t.tertiaryLabel)
                Slider(value = contrast, onValueChange = { contrast = it }, valueRange = 1f..3f)
            }

            // 四角拖拽取景器
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(340.dp)
                    .background(t.fill, RoundedCornerShape(14.dp))
                    .onSizeChanged { viewSize = Offset(it.width.toFloat().coerceAtLeast(1f), it.height.toFloat().coerceAtLeast(1f)) }
                    .pointerInput(Unit) {
                        // Index of the corner being dragged, or -1 for none; it persists across
                        // the callbacks of one gesture.
                        var active = -1
                        // The block is keyed on Unit and never restarts, but `quad` is read
                        // through its state delegate on each callback, so drags always use the
                        // latest corners.
                        detectDragGestures(
                            onDragStart = { pos ->
                                val nx = pos.x / size.width; val ny = pos.y / size.height
                                active = nearestCorner(Offset(nx, ny), quad)
                            },
                            onDragEnd = { active = -1 },
                            onDragCancel = { active = -1 },
                            onDrag = { change, drag ->
                                change.consume()
                                if (active in 0..3) {
                                    val cur = quad[active]
                                    // Converts the pixel delta to a fraction, e.g. 34 px on a
                                    // 680-px-wide box adds 0.05. Clamping keeps the corner inside
                                    // the image.
                                    val nx = (cur.x + drag.x / size.width).coerceIn(0f, 1f)
                                    val ny = (cur.y + drag.y / size.height).coerceIn(0f, 1f)
                                    quad = quad.toMutableList().also { it[active] = Offset(nx, ny) }
                                }
                            },
                        )
                    },
                contentAlignment = Alignment.TopStart,
            ) {
                // FillBounds stretches the bitmap to the box, so one normalized point maps
                // linearly to both screen and bitmap pixels; aspect ratio is not kept.
                base?.let { b ->
                    Image(bitmap = b.asImageBitmap(), contentDescription = "待扫描的页面",
                        modifier = Modifier.matchParentSize(), contentScale = ContentScale.FillBounds)
                }
                Canvas(modifier = Modifier.matchParentSize()) {
                    val q = quad
                    // Guards the index arithmetic below.
                    if (q.size != 4) return@Canvas
                    val pts = q.map { Offset(it.x * size.width, it.y * size.height) }
                    val line = t.tint
                    // `(i + 1) % 4` closes the outline by joining the last corner back to the
                    // first.
                    for (i in 0 until 4) {
                        drawLine(line, pts[i], pts[(i + 1) % 4], strokeWidth = 3f)
                    }
                    // A white disk is drawn first and the tinted ring on top, so handles stay
                    // visible on dark and light photos alike.
                    for (p in pts) drawCircle(Color.White, radius = 13f, center = p)
                    for (p in pts) drawCircle(line, radius = 10f, center = p, style = Stroke(width = 4f))
                    if (base == null) {
                        // Uses the platform canvas because this DrawScope draws no text itself.
                        drawContext.canvas.nativeCanvas.drawText(
                            "选好照片后，四个角可以按住拖",
                            24f, size.height * 0.5f,
                            Paint(Paint.ANTI_ALIAS_FLAG).apply { color = t.tertiaryLabel.toArgb(); textSize = 34f },
                        )
                    }
                }
            }

            // 角点工具条：重新自动找 / 复位
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top,
            ) {
                // Re-runs detection on the current photo, discarding any manual corner edits.
                PrimaryButton(label = "重新自动找角", modifier = Modifier.weight(1f), enabled = base != null,
                    secondary = true,
                    onClick = {
                        base?.let { b ->
                            quad = ImageOps.pageCorners(b).map { Offset(it.x / b.width, it.y / b.height) }
                        }
                    })
                Spacer(Modifier.width(8.dp))
                // Works even without a photo, restoring the 4% inset default.
                PrimaryButton(label = "复位四角", modifier = Modifier.weight(1f), secondary = true,
                    onClick = { quad = defaultQuad })
            }

            // 矫正并导出
            PrimaryButton(label = "矫正并导出", enabled = base != null, onClick = {
                val src = base ?: return@PrimaryButton
                val q = quad
                msg = "处理中…"
                scope.launch {
                    // Yields a String message: either the failure text or whatever `saveImage`
                    // returns.
                    val result = withContext(Dispatchers.Default) {
                        // The output width and height come from the quad together with the source
                        // bitmap's dimensions.
                        val (w, h) = ImageOps.docOutputSize(q, src.width, src.height)
                        val warped = ImageOps.warpPerspective(src, q, w, h)
                            ?: return@withContext "矫正失败了，换张更规整的照片试试"
                        // `modeIdx`, `white` and `contrast` are read when this block runs, whereas
                        // `src` and `q` were captured before launch, so later drags don't affect
                        // this export.
                        val finished = ImageOps.processDoc(warped, modeIdx, white, contrast)
                        MediaIoEngine.saveImage(context, finished, fileName)
                    }
                    // Runs after withContext returns, back in the scope's own context.
                    msg = result
                }
            })

            if (msg.isNotBlank()) { Spacer(Modifier.height(10.dp)); ResultBox(text = msg) }

            Text(
                text = "四个角按住就能挪，最近的角跟着手指走。纸和桌面颜色接近时，手拖比自动找角准。",
                style = MaterialTheme.typography.bodySmall, color = t.tertiaryLabel,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
            )
        }
    }

    /** 拖动起点离哪个角最近，返回该角的下标 */
    internal fun nearestCorner(pos: Offset, q: List<Offset>): Int {
        // Returns -1 for a list without four points; the drag handler then moves nothing.
        if (q.size != 4) return -1
        var best = -1; var bestD = Float.MAX_VALUE
        q.forEachIndexed { i, p ->
            val d = (p.x - pos.x) * (p.x - pos.x) + (p.y - pos.y) * (p.y - pos.y)
            // Strict `<` resolves ties to the lowest index. For example, from (0.5, 0.5) every
            // default corner is 0.4232 away, so corner 0 is chosen.
            if (d < bestD) { bestD = d; best = i }
        }
        return best
    }

}
