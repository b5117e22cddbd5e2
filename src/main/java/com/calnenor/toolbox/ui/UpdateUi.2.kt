package com.calnenor.toolbox.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.calnenor.toolbox.design.Glyph
import com.calnenor.toolbox.design.IconTile
import com.calnenor.toolbox.design.SquircleShape
import com.calnenor.toolbox.design.px
import com.calnenor.toolbox.design.tokens
import com.calnenor.toolbox.update.UpdateApi

// The update dialog: the header with the version chips,
// the scrollable release notes, the action area and the dismiss link.
// Members used here but declared elsewhere in this file:
//   fun UpdateActionArea(release: UpdateApi.Release, onInstalled: () -> Unit)
//   private fun VersionChip(text: String, muted: Boolean)
//   fun ReleaseNotes(raw: String)
//   private fun tsOf(weight: Int, size: Int, tracking: Float): TextStyle
/**
 * 版本弹窗：SquircleShape 内容卡 + 分区背景，硬分隔线。
 * 点遮罩或「以后再说」关闭。
 */
@Composable
fun UpdateDialog(latest: UpdateApi.Release, current: String, onDismiss: () -> Unit) {
    val t = tokens()
    Dialog(onDismissRequest = onDismiss) {       // 遮罩点击 → 关闭
        // Clip comes before background so the card colour is cut to the squircle corners; the
        // horizontal padding sits outside the clip, leaving a 26dp gap on each side of the card.
        Column(Modifier.fillMaxWidth().padding(horizontal = 26.dp).clip(SquircleShape(20.dp.px)).background(t.card)) {
            // 头部：icon · 「发现新版本」+ `version → version` · 右侧日期
            Row(Modifier.fillMaxWidth().padding(start = 20.dp, top = 22.dp, end = 20.dp, bottom = 16.dp),
                verticalAlignment = Alignment.CenterVertically) {
                IconTile(Glyph.SYNC, t.tint, 44.dp, true)
                Spacer(Modifier.width(12.dp))
                // Weight 1f lets the title column take the remaining width, so the date is pushed
                // to the right edge.
                Column(Modifier.weight(1f)) {
                    Text("发现新版本", style = tsOf(600, 20, -0.4f), color = t.label)
                    Spacer(Modifier.height(4.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        VersionChip(current, muted = true)
                        Text(" → ", style = MaterialTheme.typography.labelMedium, color = t.tertiaryLabel)
                        VersionChip(latest.version)
                    }
                }
                // Aligned to the top of the header row rather than centred, so the date sits level
                // with the title.
                Text(latest.publishedAt, style = MaterialTheme.typography.labelSmall, color = t.tertiaryLabel, modifier = Modifier.align(Alignment.Top))
            }
            // 说明（分区背景，最大高 240）
            Column(Modifier.fillMaxWidth().heightIn(max = 240.dp).background(t.grouped).verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 14.dp)) {
                ReleaseNotes(latest.notes)
            }
            Column(Modifier.padding(start = 20.dp, top = 16.dp, end = 20.dp)) {
                // onDismiss is passed as onInstalled, so finishing the action area closes the
                // dialog the same way the backdrop or the bottom link does.
                UpdateActionArea(latest, onDismiss)
            }
            Spacer(Modifier.height(10.dp))
            Box(Modifier.height(1.dp).fillMaxWidth().background(t.separator))
            // Padding after clickable makes the whole 13dp band above and below the text part of
            // the tap target.
            Text("以后再说", modifier = Modifier.fillMaxWidth().clickable(onClickLabel = "关闭", onClick = { onDismiss() }).padding(vertical = 13.dp),
                textAlign = TextAlign.Center, style = tsOf(400, 17, -0.4f), color = t.tint)
        }
    }
}
