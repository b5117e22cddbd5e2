/*
 * Registers the network-backed tools as one list of descriptors. Each entry passes its id, texts,
 * search keywords and a composable content lambda through the private tool() helper, which fills
 * in the fields the entries share.
 */
package com.calnenor.toolbox.tools.net

import androidx.compose.runtime.Composable
import com.calnenor.toolbox.core.Category
import com.calnenor.toolbox.core.Tier
import com.calnenor.toolbox.core.ToolDescriptor

/**
 * net 类工具，分类 Category.NET，模型维度 Tier.MODEL。
 */
object NetTools {

    /**
     * Eight entries, kept in declaration order. Ids are written short here and tool() prefixes
     * them, so "ip" becomes "net.ip". Keywords mix Latin and Chinese terms. A view is only built
     * when its content lambda is invoked, not when the list is created.
     */
    val list: List<ToolDescriptor> = listOf(
        tool("ip", "IP 查询", "查自己的出口 IP，或查任意 IP 的归属地与运营商",
            listOf("ip", "gsd", "ipchaxun", "归属地"),
            { IpView() }),
        tool("weather", "天气查询", "经纬度取当前气温、体感、湿度与风力",
            listOf("weather", "tianqi", "气温", "预报"),
            { WeatherView() }),
        tool("rate", "汇率换算", "欧洲央行数据，任意两种货币的当日汇率",
            listOf("rate", "hl", "汇率", "美元", "人民币"),
            { RateView() }),
        tool("translate", "翻译", "中英互译可选语向，也能自动识别；其他语言对免 key",
            listOf("translate", "fanyi", "翻译", "英文", "中译英", "英译中"),
            { TranslateView() }),
        tool("holiday", "法定节假日", "查某天是不是节假日、工资倍数与调休安排",
            listOf("jiejiari", "holiday", "调休", "工资", "日期"),
            { HolidayView() }),
        tool("qr", "二维码生成", "把文本或链接生成二维码图片，可保存到相册",
            listOf("erweima", "qr", "二维码", "收款码"),
            { QrView() }),
        tool("flight", "航班报价", "问「12月上海飞东京往返」，返回带价格的行程建议",
            listOf("hangban", "flight", "机票", "航班", "旅行"),
            { FlightView() }),
        tool("ai", "AI 问答", "零 key 的免费大模型通道，问一句答一句",
            listOf("ai", "wen", "大模型", "问答", "chat"),
            { AiView() }),
    )

    /**
     * Every entry shares Category.NET, Tier.MODEL and networkRequired = true; only id, texts,
     * keywords and content vary.
     */
    private fun tool(
        id: String, title: String, summary: String,
        keywords: List<String>, content: @Composable () -> Unit,
    ) = ToolDescriptor(
        id = "net.$id", title = title, summary = summary,
        category = Category.NET, tier = Tier.MODEL,
        keywords = keywords,
        networkRequired = true, content = content,
    )
}
