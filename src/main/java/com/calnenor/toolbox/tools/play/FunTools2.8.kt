package com.calnenor.toolbox.tools.play

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.calnenor.toolbox.design.GroupCard
import com.calnenor.toolbox.design.PrimaryButton
import com.calnenor.toolbox.design.tokens
import com.calnenor.toolbox.ui.ResultBox

/** 彩蛋工具集合。 */
object FunTools2 {

    // ======== 二维码艺术图：本机换色、圆角模块、留白与说明文字 ========
    @Composable
    fun QrArtBody() {
        val ctx = LocalContext.current
        // This scope belongs to the composition, so work launched on it by redraw or save is
        // cancelled when this body leaves the screen.
        val s = rememberCoroutineScope()
        val text = remember { mutableStateOf("https://www.example.com") }
        val fgHex = remember { mutableStateOf("#1C1C1E") }
        val bgHex = remember { mutableStateOf("#FFFFFF") }
        // The style starts at 1. The only other value this body checks is 2, which means inverted.
        val style = remember { mutableIntStateOf(1) }      // 2 = 反色
        // Quiet-zone padding is counted in modules and starts at 3. StepperRow changes it by 1 per
        // press.
        val pad = remember { mutableIntStateOf(3) }
        val caption = remember { mutableStateOf("") }
        val preview = remember { mutableStateOf<Bitmap?>(null) }
        val detail = remember { mutableStateOf("") }
        val msg = remember { mutableStateOf("") }

        Column {
            GroupCard {
                FormCaption("编码内容")
                PlainInput(text, "二维码里写什么：网址、Wi-Fi 串、名片文本都可以")
                Caption("本应用只把文本编码成二维码、不解析内容，请确认你写下的内容是可以公开分享的。")
                // The third colour and the boolean are created fresh with remember inside this
                // call and are never read anywhere else in this body. Whatever the user sets
                // through them does not reach redrawAction.
                FormQrArtColors(fgHex, bgHex, remember { mutableStateOf<String>("#FFFFFF") }, remember { mutableStateOf(false) })
                FormSectionDivider()
                FormQrArtPatternChips(style)
                FormSectionDivider()
                StepperRow(label = "模块留白", value = pad, step = 1)
                Caption("留白把二维码收在画布中心，外圈四周环绕纯色，像框起一样更易对准取景框。")
                FormSectionDivider()
                LabelRow(label = "自由文字（可选，印在二维码下方排成心形）")
                PlainInput(caption, "一句话，不填就不印")
            }
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)) {
                Box(Modifier.weight(1f)) {
                    // Redrawing is disabled while the content is blank, so redrawAction never
                    // receives empty or whitespace-only text.
                    PrimaryButton("在本机重画", enabled = text.value.isNotBlank(), onClick = {
                        redrawAction(s, fgHex, bgHex, msg, text, style, pad, caption, preview, detail)
                    })
                }
                androidx.compose.foundation.layout.Spacer(Modifier.width(12.dp))
                Box(Modifier.weight(1f)) {
                    // Saving is only enabled once a preview bitmap exists. Until the first redraw
                    // succeeds, saveAction cannot run with a null preview.
                    PrimaryButton("存到相册", enabled = preview.value != null, outlined = true, onClick = {
                        saveAction(s, preview, msg, ctx)
                    })
                }
            }
            // The detail line and its spacer appear only after a redraw has filled in text.
            if (detail.value.isNotEmpty()) {
                Text(detail.value, modifier = Modifier.padding(horizontal = 16.dp),
                    color = tokens().secondaryLabel, style = MaterialTheme.typography.bodySmall)
                androidx.compose.foundation.layout.Spacer(Modifier.height(8.dp))
            }
            val b = preview.value
            if (b != null) {
                // 反色时画布底色取前景色
                val bgC = if (style.intValue == 2) parseHex(fgHex.value)?.let { Color(it) } ?: Color(0xFF1C1C1E)
                else parseHex(bgHex.value)?.let { Color(it) } ?: Color.White
                // The preview box is fixed at 300dp tall. ContentScale.Fit keeps the bitmap's
                // aspect ratio, so the backdrop colour shows in any leftover space.
                Box(Modifier.fillMaxWidth().height(300.dp)
                    .padding(horizontal = 40.dp)
                    .background(bgC),
                    contentAlignment = Alignment.Center) {
                    Image(b.asImageBitmap(), contentDescription = "二维码艺术图预览",
                        modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
                }
                androidx.compose.foundation.layout.Spacer(Modifier.height(10.dp))
            }
            if (msg.value.isNotEmpty()) ResultBox(msg.value)
            ResultBox(
                "分工说清楚：黑白模块的位置由公开二维码服务给出（和「二维码生成」用的是同一个接口），换色、圆角模块、留白与说明条都是本机再画一遍的，所以断网时这里画不出新码。\n" +
                    "能不能扫出来只看两件事：模块位置有没有被改动（这里没改），前景与背景的对比度够不够。圆角只削掉模块的角，不改变位置；反色那档是把明暗对调，个别扫码器不认，出图后请先自己扫一遍。")
        }
    }


}
