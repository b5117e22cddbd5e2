/*
 * Catalogues tools that are not yet released, grouped by Category, and explains why some of them
 * are held back. byCategory is the only source of titles, and plannedCount is derived from it.
 * reasons is a separate title-keyed table that reason() consults, so the two are linked only by
 * identical title strings. A title can sit in byCategory while reasons marks it 已上线, and reason()
 * then yields null, just as it does for a title with no entry.
 */
package com.calnenor.toolbox.core

/**
 * 「提前布局」清单：每个分区列出暂未上线的工具。
 * [byCategory] 决定功能页里它挂在哪个分类下。
 */
object PlannedTools {

    /**
     * Kotlin's mapOf keeps insertion order, so categories iterate in the order written here, and
     * each list keeps its written order too. A Category that is absent from this map gives null
     * from byCategory[category]. Titles are not unique across categories: 图片转 PDF appears under
     * both IMAGE and DOC.
     */
    val byCategory: Map<Category, List<String>> = mapOf(
        Category.VIDEO to listOf(
            "视频拼接合并", "视频格式转换", "视频压缩", "视频旋转与校正", "添加背景音乐",
            "音画同步偏移", "SRT 硬字幕压制", "字幕时间轴调整", "视频水印", "画中画",
            "屏幕录制", "视频防抖稳定", "视频调色 LUT", "绿幕抠像", "转场与片头片尾",
            "关键帧缩略图", "视频转竖屏", "GIF 拆帧", "图片序列合成视频", "视频响度正常化",
            "公开链接解析", "视频倍速", "提取音频",
        ),
        Category.AUDIO to listOf(
            "音频合并", "音调升降", "变速不变调", "均衡器与频谱可视化", "BPM 检测",
            "调性与和弦检测", "节拍器", "钢琴调音", "频率发生器", "ID3 元数据编辑",
            "LRC 歌词制作", "录音机", "语音转文字", "文字转语音", "降噪与去回声",
            "人声伴奏分离", "波形图导出", "A-B 循环复读", "音频倒放", "变声",
            "白噪音助眠", "蓝牙音轨延迟补偿", "铃声制作",
        ),
        Category.IMAGE to listOf(
            "图片格式转换", "压缩图片", "图片裁剪", "旋转与翻转", "拼图", "九宫格切图",
            "图片水印", "去水印修复", "马赛克遮挡", "抠图去背景", "换背景", "证件照制作",
            "滤镜预设", "亮度对比度调节", "曲线与色阶", "美颜磨皮", "多张混合 HDR",
            "长截图拼接", "OCR 文字识别", "二维码生成", "二维码解析", "条形码",
            "字符画", "像素风化", "主色提取色板", "色卡对比度检查", "EXIF 查看编辑",
            "GPS 水印", "老照片修复", "图片超分放大", "图片转 Base64", "图片信息",
            "涂鸦画笔贴纸", "动图导出", "图片转 PDF",
        ),
        Category.TEXT to listOf(
            "JSON 格式化", "标记语言互转", "Markdown 预览", "Base64 编解码", "URL 编解码",
            "HTML 实体转义", "Hex 互转", "大小写转换", "全角半角", "繁简转换",
            "中文拼音注音", "字数统计", "文本去重排序", "正则查找替换", "正则测试器",
            "双栏 Diff 对比", "空白清理", "命名风格转换", "文本哈希", "gzip 压缩",
            "Unicode 转义", "随机口令生成", "密码强度评估", "时间戳互转", "剪贴板历史",
            "敏感信息脱敏",
        ),
        Category.NET to listOf(
            "IP 查询", "DNS 记录查询", "Ping 延迟", "Traceroute", "端口连通性",
            "HTTP 请求调试", "Header 查看编辑", "URL 参数解析", "WiFi 二维码",
            "局域网设备扫描", "局域网文件传输", "本地 HTTP 服务器", "TLS 证书到期",
            "User-Agent 查看", "JWT 解码", "SQL 格式化", "Cron 表达式", "颜色格式互转",
            "色板导出代码", "Mock 数据生成", "API 响应 Diff", "网速测试",
        ),
        Category.SYSTEM to listOf(
            "单位换算", "日期计算", "世界时钟", "秒表倒计时", "番茄钟", "提醒事项",
            "手电筒 SOS", "指南针", "水平仪", "AR 测距", "分贝计", "屏幕坏点检测",
            "多点触控检测", "扬声器测试", "麦克风测试", "传感器查看器", "设备信息",
            "电池健康", "存储分析", "权限总览", "通知监听", "NFC 读写", "蓝牙设备信息",
            "WiFi 密码查看", "桌面小组件", "亮度测试",
        ),
        Category.CALC to listOf(
            "进制转换", "位运算计算器", "科学计算器", "BMI 与体脂", "TDEE 热量",
            "等额本息房贷", "等额本金房贷", "复利与定投", "折扣到手价", "个税计算",
            "小费分摊", "精确年龄", "概率抽签", "决策转盘", "单位价格比较", "油耗成本",
            "孕期记录", "步数记录", "心率区间", "睡眠周期", "婴儿百分位", "时间码转换",
            "像素 DPI 换算", "存储容量换算", "汇率换算", "体温记录",
        ),
        Category.SECURE to listOf(
            "加密笔记", "文件加锁", "私密相册", "安全删除", "本地密码库", "TOTP 验证码",
            "应用锁定", "剪贴板自动清理", "防截图水印", "隐私巡检报告", "EXIF 一键清除",
            "分享前脱敏",
        ),
        Category.DOC to listOf(
            "图片转 PDF", "PDF 合并", "PDF 拆分", "PDF 旋转", "PDF 删页",
            "PDF 转图片", "PDF 提取文字", "文本转 PDF", "名片识别", "表格识别导出",
            "发票金额识别", "文档扫描", "白板增强", "vCard 导入导出", "ICS 日历生成",
        ),
        Category.FUN to listOf(
            "文字头像", "表情包制作", "长文转图片", "配色方案生成", "像素画板",
            "打字机音效", "塔罗骰子", "真心话抽签", "本机随机壁纸", "灵感便签",
            "花式字体生成", "二维码艺术图",
        ),
    )

    /**
     * This is recomputed on every read by summing the list sizes, so a repeated title counts once
     * for each list it appears in. For example, VIDEO and AUDIO hold 23 titles each and contribute
     * 46 between them.
     */
    val plannedCount: Int get() = byCategory.values.sumOf { it.size }

    /**
     * 工具还没上线的原因；没收录或标为「已上线」的返回 null。
     */
    fun reason(title: String): String? = reasons[title]?.takeIf { it != "已上线" }

    /**
     * Lookup is by exact string, so a key must match the byCategory title character for character,
     * including spaces such as the one in OCR 文字识别. reason() turns an entry whose value is 已上线
     * into null, and a title missing here also gives null, so callers cannot tell those two cases
     * apart.
     */
    private val reasons = mapOf(
        "视频防抖稳定" to "要逐帧算画面位移并裁边重编码，得先把编码器在低端机上的稳定性收干净",
        // 已上线
        "绿幕抠像" to "已上线",
        "人声伴奏分离" to "已上线",
        "OCR 文字识别" to "要下一个几百兆的识别模型，本机内存放不下；正在试更小的方案",
        "Traceroute" to "逐跳探测要原始套接字，安卓不给普通应用用",
        "AR 测距" to "要 ARCore 和深度支持，不是所有机器都有",
        "WiFi 密码查看" to "系统只在设备解锁给最高权限后才让读已存密码",
        "老照片修复" to "已上线",
        "图片超分放大" to "已上线",
        "名片识别" to "依赖文字识别，同上；先把版式检测做出来",
        "表格识别导出" to "依赖文字识别，同上",
        "发票金额识别" to "依赖文字识别，同上",
        "PDF 提取文字" to "已上线",
    )
}
