package com.calnenor.toolbox.core

import com.calnenor.toolbox.tools.audio.AudioTools
import com.calnenor.toolbox.tools.audio.AudioTools2
import com.calnenor.toolbox.tools.audio.AudioTools3
import com.calnenor.toolbox.tools.calc.CalcTools
import com.calnenor.toolbox.tools.cat.FinanceTools
import com.calnenor.toolbox.tools.cat.HealthTools
import com.calnenor.toolbox.tools.cat.HomeTools
import com.calnenor.toolbox.tools.cat.MathTools
import com.calnenor.toolbox.tools.cat.TextCatTools
import com.calnenor.toolbox.tools.cat.UnitTools
import com.calnenor.toolbox.tools.doc.DocScanTools
import com.calnenor.toolbox.tools.doc.DocTools
import com.calnenor.toolbox.tools.doc.DocTools2
import com.calnenor.toolbox.tools.doc.PdfTextTools
import com.calnenor.toolbox.tools.image.CodeTools
import com.calnenor.toolbox.tools.image.ImageTools
import com.calnenor.toolbox.tools.image.ImageTools2
import com.calnenor.toolbox.tools.image.StudioTools3
import com.calnenor.toolbox.tools.net.DevTools
import com.calnenor.toolbox.tools.net.NetTools
import com.calnenor.toolbox.tools.play.FunTools
import com.calnenor.toolbox.tools.play.FunTools2
import com.calnenor.toolbox.tools.secure.SecureTools
import com.calnenor.toolbox.tools.secure.SecureTools2
import com.calnenor.toolbox.tools.system.SystemTools
import com.calnenor.toolbox.tools.system.SystemTools3
import com.calnenor.toolbox.tools.text.TextTools
import com.calnenor.toolbox.tools.text.TextTools2
import com.calnenor.toolbox.tools.video.ScreenTools
import com.calnenor.toolbox.tools.video.VideoTools
import com.calnenor.toolbox.tools.video.VideoTools2
import com.calnenor.toolbox.tools.video.VideoTools3
import java.util.IdentityHashMap

/**
 * 所有工具的总表：各分区工具对象的 list 依次拼起来，顺序即首页的顺序。
 *
 * 个别 id 在不同分区里重名（各自 list 给的 id 不改），所以页面之间用 [keyOf] 给的键指认工具：
 * 第一次出现就是 id 本身，之后重复的记作 `id#2`、`id#3`……
 */
object ToolRegistry {

    /** Every tools object's list, in the order Home shows them. */
    val all: List<ToolDescriptor> by lazy {
        listOf<List<ToolDescriptor>>(
            VideoTools.list,
            VideoTools2.list,
            VideoTools3.list,
            ScreenTools.list,
            AudioTools.list,
            AudioTools2.list,
            AudioTools3.list,
            ImageTools.list,
            ImageTools2.list,
            StudioTools3.list,
            CodeTools.list,
            TextTools.list,
            TextTools2.list,
            TextCatTools.list,
            NetTools.list,
            DevTools.list,
            SystemTools.list,
            SystemTools3.list,
            CalcTools.list,
            MathTools.list,
            UnitTools.list,
            FinanceTools.list,
            HealthTools.list,
            HomeTools.list,
            SecureTools.list,
            SecureTools2.list,
            DocTools.list,
            DocTools2.list,
            DocScanTools.list,
            PdfTextTools.list,
            FunTools.list,
            FunTools2.list,
        ).flatten()
    }

    private val keys: IdentityHashMap<ToolDescriptor, String> by lazy {
        val seen = HashMap<String, Int>()
        IdentityHashMap<ToolDescriptor, String>().also { map ->
            all.forEach { t ->
                val n = (seen[t.id] ?: 0) + 1
                seen[t.id] = n
                map[t] = if (n == 1) t.id else "${t.id}#$n"
            }
        }
    }

    private val byKey: Map<String, ToolDescriptor> by lazy { all.associateBy { keyOf(it) } }

    fun keyOf(tool: ToolDescriptor): String = keys[tool] ?: tool.id

    fun find(key: String): ToolDescriptor? = byKey[key]

    /** 已经有界面、能用的工具。 */
    val implemented: List<ToolDescriptor> get() = all.filter { it.implemented }

    val liveCount: Int get() = implemented.size

    /** 规划总数：已登记的工具，加上提前布局清单里还没有同名工具的条目。 */
    val total: Int
        get() {
            val titles = all.mapTo(HashSet()) { it.title }
            return all.size + PlannedTools.byCategory.values.flatten().distinct().count { it !in titles }
        }
}
