package com.calnenor.toolbox.tools.play

import android.Manifest
import android.os.Build
import com.calnenor.toolbox.core.Category
import com.calnenor.toolbox.core.Tier
import com.calnenor.toolbox.core.ToolDescriptor
import com.calnenor.toolbox.ui.FieldSpec
import com.calnenor.toolbox.ui.textTool
import kotlin.random.Random

object FunTools2 {

    val list: List<ToolDescriptor> = listOf(
        // 1. 打字机音效
        live(
            id = "keysound", title = "打字机音效",
            summary = "每敲一个字响一声，三种键盘手感，声音全部现场合成",
            keywords = listOf("dashu", "yinxiao", "jianpan", "打字机"),
            tier = Tier.MEDIA
        ) { KeySound() },

        // 2. 塔罗骰子
        live(
            id = "tarot2", title = "塔罗骰子",
            summary = "大阿卡纳 22 张，抽单张或三张牌阵，给种子号可以复现",
            keywords = listOf("taluo", "tarot", "paizhen", "抽牌"),
            tier = Tier.PURE
        ) { TarotDice() },

        // 3. 真心话抽签
        textTool(
            category = Category.FUN, id = "draw2",
            title = "真心话抽签",
            summary = "一次抽一条真心话加一条大冒险，并转瓶点一个号",
            keywords = listOf("zhenxinhua", "damaoxian", "chouqian", "zhuanping"),
            fields = arrayOf(
                FieldSpec.Choice("尺度", listOf("温和", "普通")),
                FieldSpec.Text("人数", default = "5"),
                FieldSpec.Text("玩家名前缀（可留空）", default = "")
            ),
            button = "抽一次并转瓶"
        ) {
            // Only the first option, index 0, selects the mild pools; any other index falls
            // through to the normal ones.
            val mild = indexOf("尺度", listOf("温和", "普通")) == 0
            // A bad or out-of-range player count is clamped to 2..30 rather than rejected, so
            // input 1 plays as 2 and 100 as 30.
            val n = int("人数", 5).coerceIn(2, 30)
            val prefix = text("玩家名前缀（可留空）")
            val truth = if (mild) TRUTH_MILD else TRUTH_NORMAL
            val dare = if (mild) DARE_MILD else DARE_NORMAL
            // Seeding from nanoTime makes each tap draw differently; the truth, the dare and the
            // player number all come from this one generator.
            val r = Random(System.nanoTime())   // 抽签要每次不一样，不能用固定种子
            val t = truth[r.nextInt(truth.size)]
            val d = dare[r.nextInt(dare.size)]
            // nextInt(1, n + 1) excludes the upper bound, so the picked number runs from 1 to n
            // inclusive; with n = 5 it is one of 1..5.
            val no = r.nextInt(1, n + 1)
            // A blank prefix, spaces included, falls back to the generic player label.
            val who = if (prefix.isNotBlank()) "$prefix $no 号" else "$no 号玩家"
            buildString {
                appendLine("【真心话】$t")
                appendLine()
                appendLine("【大冒险】$d")
                appendLine()
                appendLine("【这一轮】$who（$n 人局）")
                appendLine()
                // The counts printed here come from the chosen pools, so they change with the
                // level.
                appendLine("题池是本机内置的 ${truth.size} + ${dare.size} 条，按点击时刻取一条，不联网、不记录。")
                append("尺度只有两档，没有性、没有自伤、也没有让人下不来台的题。不想答就换手，这条规矩比题目重要。")
            }
        },

        // 4. 本机随机壁纸
        live(
            id = "randomwp", title = "本机随机壁纸",
            summary = "从相册随机取一张，按屏幕比例裁好再设为桌面壁纸",
            keywords = listOf("bizhi", "wallpaper", "suiji", "xc"),
            tier = Tier.MEDIA,
            permissions = if (Build.VERSION.SDK_INT >= 33)
                listOf(Manifest.permission.READ_MEDIA_IMAGES)
            else listOf(Manifest.permission.READ_EXTERNAL_STORAGE)
        ) { RandomWallpaper() },

        // 5. 二维码艺术图
        live(
            id = "qrart2", title = "二维码艺术图",
            summary = "底图来自公开二维码服务，换色、圆角与说明条在本机再画",
            keywords = listOf("erweima", "qr", "yishu", "peise"),
            tier = Tier.MEDIA
        ) { QrArt() },
    )

}
