package com.calnenor.toolbox.tools.play

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.calnenor.toolbox.design.Chip
import com.calnenor.toolbox.design.GroupCard
import com.calnenor.toolbox.design.PrimaryButton
import com.calnenor.toolbox.design.SectionLabel
import com.calnenor.toolbox.design.SegmentedControl
import com.calnenor.toolbox.ui.ResultBox
import kotlin.random.Random

object FunTools2 {

    private class Card(val name: String, val meaning: String, val reversed: Boolean)

    @Composable
    fun TarotBody() {
        var seedText by remember { mutableStateOf("") }     // 用户输入的 seed
        /**
         * Random start seed is kept below 1_000_000_000 so it stays short enough to read off and
         * type back in.
         */
        var seed by remember { mutableLongStateOf(Random.nextLong(1_000_000_000L)) }
        var mode by remember { mutableIntStateOf(1) }       // 0=单张 1=三张
        var msg by remember { mutableStateOf("") }
        val modes = listOf("单张", "过去-现在-未来")
        /**
         * The spread is recomputed only when seed or mode changes, so typing in the seed field or
         * showing a message does not redraw; the same seed and mode always give the same cards,
         * which is what makes a shared seed reproducible.
         */
        val spread = remember(seed, mode) { drawCards(seed, if (mode == 0) 1 else 3) }

        Column {
            GroupCard {
                SegmentedControl(modes, mode) { mode = it }
                OutlinedTextField(seedText, { seedText = it }, Modifier.fillMaxWidth(), singleLine = true)
            }
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)) {
                Box(Modifier.weight(1f)) { PrimaryButton("再抽一次") {
                    // Clearing seedText and msg here keeps the field from showing a seed that no
                    // longer matches the displayed one.
                    seed = Random.nextLong(1_000_000_000L); seedText = ""; msg = ""
                } }
                Spacer(Modifier.width(12.dp))
                Box(Modifier.weight(1f)) { PrimaryButton("用这个种子", prominent = true) {
                    // Input is trimmed and must parse as a Long; anything else, including an empty
                    // field, leaves the current seed untouched and shows a message instead.
                    val s = seedText.trim().toLongOrNull()
                    if (s == null) { msg = "种子需要一个整数"; return@PrimaryButton }
                    seed = s; msg = ""
                } }
            }
            SectionLabel("本次种子", "$seed")
            // 整张摊开：每张一张卡面
            spread.forEachIndexed { i, c ->
                GroupCard {
                    Column(Modifier.padding(16.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Position labels index by i, which relies on the three-card spread
                            // having exactly three entries.
                            Text(if (mode == 0) "今日指引" else listOf("过去", "现在", "未来")[i],
                                style = MaterialTheme.typography.labelLarge,
                                color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.weight(1f))
                            if (c.reversed) Chip("逆位", danger = true)
                        }
                        Spacer(Modifier.height(6.dp))
                        Text(c.name, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.height(4.dp))
                        Text(c.meaning, style = MaterialTheme.typography.bodyMedium)
                    }
                }
            }
            if (msg.isNotEmpty()) ResultBox(msg)
            // 牌面示意：画一排牌背（正逆位已在卡面标注）
            Box(
                Modifier.fillMaxWidth().height(96.dp).padding(horizontal = 16.dp)
                    .background(com.calnenor.toolbox.design.tokens().card),
                contentAlignment = Alignment.Center
            ) {
                val n = spread.size
                // maxOf guards against dividing by zero when the spread is empty; repeat(0) then
                // draws nothing.
                val slot = 1f / maxOf(n, 1)
                Canvas(Modifier.fillMaxSize().padding(10.dp)) {
                    repeat(n) { k ->
                        val left = size.width * (k * slot + slot * 0.14f)
                        val cw = size.width * slot * 0.72f
                        val ch = size.height * 0.9f
                        // Centers the 90%-height card vertically, leaving 5% above and below.
                        val top = (size.height - ch) / 2f
                        val br = androidx.compose.ui.geometry.CornerRadius(10f, 10f)
                        drawRoundRect(Color(0xFFEAF0FF), topLeft = Offset(left, top), size = androidx.compose.ui.geometry.Size(cw, ch), cornerRadius = br)
                        // Outline is drawn after the fill so it stays visible on top.
                        drawRoundRect(Color(0x33000000), topLeft = Offset(left, top), size = androidx.compose.ui.geometry.Size(cw, ch), cornerRadius = br, style = Stroke(1.5f))
                    }
                }
            }
            Spacer(Modifier.height(10.dp))
            ResultBox("牌面只是随机联想，用来自问，不给医疗、法律、财务或人际关系的结论。" +
                "大阿卡纳 22 张全在这台设备里，正逆位与位置由种子决定，同一个种子重开也能复现 —— " +
                "这不是预测，是给你一个把话说清楚的角度。")
        }
    }

}
