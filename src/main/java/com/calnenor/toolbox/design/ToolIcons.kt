/*
 * Picks a Glyph icon for a tool. The descriptor overload passes the tool's title, id and category
 * to one ordered when-chain of case-insensitive substring tests, and falls back to a per-category
 * icon when no keyword matches. The chain stops at the first true branch, so branch order sets
 * priority: specific phrases sit above the generic words they contain. A category-only mapping and
 * a single-character lookup serve callers that have only a Category or one character; the
 * character lookup trims its input, needs an exact match and returns null for anything unlisted.
 * The object holds no state, so calls are independent and can happen in any order.
 */
package com.calnenor.toolbox.design

import com.calnenor.toolbox.core.Category
import com.calnenor.toolbox.core.ToolDescriptor

/**
 * 工具自定义矢量图标映射（关键词/类目 → Glyph）。
 */
object ToolIcons {
    /** 按工具自身信息推断图标（多组工具共用、需区分图标），命中关键词优先，否则退回类目 */
    fun of(tool: ToolDescriptor): Glyph = of(tool.title, tool.id, tool.category)

    /**
     * Tests the id rather than the title. Only the music branch calls it, so the id can pick a
     * glyph only there and through the player prefix test.
     */
    private fun idContainsAny(id: String, vararg ks: String): Boolean =
        ks.any { id.contains(it, ignoreCase = true) }

    /**
     * True when any keyword occurs anywhere in t, ignoring case, and false when no keywords are
     * passed. Because case is ignored, "QR" also matches "qr", and short Latin keys such as "IP"
     * or "AI" also match inside longer Latin words.
     */
    private fun containsAny(t: String, vararg ks: String): Boolean = ks.any { t.contains(it, ignoreCase = true) }

    /**
     * Branches run top to bottom and the first true one wins. Moving a branch changes the result
     * for every title that holds keywords from more than one branch, so check the branches above
     * and below before reordering or adding keywords.
     */
    fun of(title: String, id: String, category: Category): Glyph = when {
        // 播放器工具按标题区分图标
        id.startsWith("player.") -> when {
            // The "player." prefix test above is case-sensitive, unlike the keyword tests. For
            // these ids a title containing 播放 gives PLAY even if it also contains 暂停, and a title
            // with neither word gives SKIP.
            containsAny(title, "播放") -> Glyph.PLAY
            containsAny(title, "暂停") -> Glyph.PAUSE
            else -> Glyph.SKIP
        }
        // 按标题匹配的高特异关键词，早于下方通用关键词
        containsAny(title, "旋转", "翻转") -> Glyph.ROTATE // 旋转与翻转
        containsAny(title, "二维码") -> Glyph.QR // 二维码
        containsAny(title, "条形码", "条码") -> Glyph.BARCODE // 条形码
        containsAny(title, "旋转", "翻转") -> Glyph.ROTATE // 旋转与翻转
        // 防截图 is matched here, ahead of the generic 截图 image branch and the later shield branch,
        // so it always yields EYEOFF.
        containsAny(title, "防截图") -> Glyph.EYEOFF // 防截图
        containsAny(title, "私密", "保险箱") -> Glyph.LOCK // 私密保险箱
        containsAny(title, "删除", "擦除") -> Glyph.TRASH // 一键擦除
        // Only the phrase 转PDF, with or without a space, is caught here. A bare PDF title goes on
        // to the later PDF branch unless an earlier keyword matches first.
        containsAny(title, "转 PDF", "转PDF") -> Glyph.PDF // 图片转PDF
        containsAny(title, "vCard") -> Glyph.CARD // 联系人卡片
        containsAny(title, "塔罗", "骰子", "硬币") -> Glyph.DICE // 骰子 + 抛硬币 + 塔罗
        containsAny(title, "打字机", "音效") -> Glyph.MUSIC // 打字机 + 环境音效
        containsAny(title, "分贝") -> Glyph.VOLUME // 分贝仪
        containsAny(title, "工作日", "推算") -> Glyph.CALENDAR // 工作日计算器
        // These loan and budget words sit ahead of the general finance branch and also give CUR,
        // so the result matches that branch for these titles.
        containsAny(title, "房贷", "预算", "本金") -> Glyph.CUR // 房贷计算器 + 存钱规划
        containsAny(title, "孕期", "婴儿") -> Glyph.CALENDAR // 孕期日历 + 婴儿作息
        containsAny(title, "本地 HTTP", "本地HTTP", "局域网") -> Glyph.SERVER // 本地 HTTP 服务器
        containsAny(title, "裁剪", "裁切") -> Glyph.CROP // 裁剪
        // 老照片修复 yields PATCH here. 去水印 is caught before the later plain 水印 branch, which would
        // give STAMP.
        containsAny(title, "去水印", "修复") -> Glyph.PATCH // 去水印 + 老照片修复
        // 此处先命中专属，避免被下方通用关键词（对比/格式转换…）抢走。
        containsAny(title, "正则") -> Glyph.CODE // 正则调试
        // 对比度检查 yields CONTRAST here. If this branch came after the next one, the title would give
        // DIFF, because it also contains 对比.
        containsAny(title, "对比度") -> Glyph.CONTRAST // 对比度检查（先于通用 对比）
        containsAny(title, "对比", "Diff", "diff") -> Glyph.DIFF // Diff 对比器
        containsAny(title, "脱敏", "抹除", "一键清除") -> Glyph.ERASER // 脱敏编辑器
        // This must stay above the 解析 download branch and the URL developer branch; for example,
        // URL参数解析 gives BRACES.
        containsAny(title, "参数解析") -> Glyph.BRACES // 参数解析器（先于 URL）
        containsAny(title, "颜色") -> Glyph.PALETTE // 颜色提取
        containsAny(title, "格式转换", "封装", "remux", "Remux", "互转") -> Glyph.CONVERT
        // 音乐类标题或 id 统一用音符
        containsAny(title, "音乐", "歌曲", "搜歌", "铃声", "伴奏", "单曲") || idContainsAny(id, "music", "song", "ringtone") -> Glyph.MUSIC
        containsAny(title, "歌词", "字幕") -> Glyph.LYRIC // 歌词转字幕
        containsAny(title, "波形") -> Glyph.WAVE // 音频波形图
        containsAny(title, "均衡器", "频谱") -> Glyph.EQ // 均衡器
        containsAny(title, "节拍器", " BPM", "BPM") -> Glyph.METRONOME // 节拍器
        containsAny(title, "调音", "音准", "音调升降", "变调", "变声") ->
            Glyph.TUNING // 调音器 + 变调变声
        containsAny(title, "循环", "复读", "A-B") -> Glyph.REPEAT // 循环播放
        containsAny(title, "音量", "扬声", "响度", "增益") -> Glyph.VOLUME // 音量增强
        containsAny(title, "麦克风", "录音", "语音", "人声", "降噪", "回声") ->
            Glyph.MIC // 录音
        containsAny(title, "噪音", "助眠", "睡眠", "白噪") -> Glyph.SLEEP // 助眠
        containsAny(title, "深色", "夜间", "护眼", "凌晨") -> Glyph.MOON // 深色模式
        containsAny(title, "频率", "发生", "信号") -> Glyph.SIGNAL // 频率发生器
        // 视频专属（避免 视频拼接 等被"拼…→图片"误落）
        containsAny(title, "视频", "影视", "影片", "电影", "MV", "短视频", "拼接", "转场", "片头", "片尾") ->
            Glyph.FILM // 视频
        // Titles with 视频 never reach this branch, and 裁剪 is already taken by CROP above. This
        // branch therefore serves titles such as 音频截取, which yields SCISSORS.
        containsAny(title, "裁剪", "剪切", "截取", "精确裁", "拆帧", "截帧", "取帧", "关键帧") ->
            Glyph.SCISSORS // 裁剪 / 拆帧
        containsAny(title, "压缩", "体积", "码率") -> Glyph.COMPRESS // 压缩
        containsAny(title, "格式", "封装", "转 MP4", "Remux", "remux") -> Glyph.CONVERT // 格式转换
        containsAny(title, "旋转", "翻转", "方向") -> Glyph.ROTATE // 旋转与翻转
        containsAny(title, "竖屏", "横屏", "比例") -> Glyph.PICTURE_IN_PICTURE // 转竖屏 / 横屏比例
        containsAny(title, "倍速", "变速", "速度", "帧率") -> Glyph.SPEED // 倍速 / 帧率
        containsAny(title, "画中画", "小窗") -> Glyph.PICTURE_IN_PICTURE // 画中画
        containsAny(title, "防抖", "稳定") -> Glyph.LEVEL // 视频防抖
        containsAny(title, "绿幕", "抠像", "抠图") -> Glyph.ERASER // 绿幕抠像（优于 拼图）
        containsAny(title, "录制", "录屏", "屏幕录制") -> Glyph.SCREEN // 屏幕录制
        // 解析, 链接 and 下载 all give DOWNLOAD. 参数解析 is already taken by the BRACES branch above.
        containsAny(title, "解析", "链接", "下载") -> Glyph.DOWNLOAD // 链接解析
        containsAny(title, "二维码", "QR", "qr") -> Glyph.QR // 二维码
        containsAny(title, "条形码", "条码") -> Glyph.BARCODE // 条形码
        containsAny(title, "马赛克", "像素", " DPI", "DPI", "分辨率") -> Glyph.PIXEL // 像素马赛克 / 图片 DPI
        containsAny(title, "调色", "滤镜", "配色", "色板", "主色", "色卡", "色阶", "曲线") ->
            Glyph.PALETTE // 配色板 / 调色曲线
        containsAny(title, "亮度", "曝光", "光线", "手电筒", "闪光") -> Glyph.SUN // 亮度 / 手电筒
        containsAny(title, "对比度", "对比") -> Glyph.CONTRAST // 对比度检查
        containsAny(title, "拼图", "混合", "HDR", "合成", "叠加", "序列") -> Glyph.LAYERS // 拼图 / 多图叠加
        containsAny(title, "九宫格", "切图", "宫格") -> Glyph.GRID // 九宫格切图
        containsAny(title, "水印") -> Glyph.STAMP // 水印 / 加水印
        containsAny(title, "去水印", "修复", "老照片", "超分", "放大") -> Glyph.PATCH // 去水印修复
        containsAny(title, "扫描", "识别", "OCR", "名片", "表格识别", "发票") -> Glyph.SCANNER // 文档扫描 / 表格识别
        containsAny(title, "涂鸦", "画笔", "贴纸", "白板", "画板") -> Glyph.BRUSH // 涂鸦 / 贴纸
        containsAny(title, "证件照", "头像", "人脸", "美颜", "磨皮") -> Glyph.PERSON // 证件照
        // The broad image words come after the specific photo tools, so 图片压缩 is already COMPRESS
        // and 图片水印 is already STAMP before this branch is tested.
        containsAny(title, "截图", "图片", "照片", "图像", "相册", "壁纸", "动图", "GIF", "gif") -> Glyph.IMAGE // 图片
        containsAny(title, "相机", "拍照", "镜头") -> Glyph.PHOTO // 相机 / 相机拍照
        containsAny(title, "EXIF", "exif", "元数据", "信息") -> Glyph.EYE // 元数据（查看 EXIF）
        containsAny(title, "JSON", "json", "yaml", "XML", "xml") -> Glyph.BRACES // 格式与校验
        containsAny(title, "Markdown", "markdown", "标记语言") -> Glyph.TYPO // Markdown 预览
        containsAny(title, "正则", "Diff", "diff", "对比") -> Glyph.DIFF // 正则 / 对比
        containsAny(title, "哈希", "MD5", "SHA", "校验") -> Glyph.HASH // 哈希校验
        containsAny(title, "Base64", "base64", "Hex", "hex", "Unicode", "转义", "编码", "解码", "编解码") ->
            Glyph.CODE // 编码工具
        containsAny(title, "拼音", "繁体", "简体", "大小写", "全角", "半角", "字数", "字体", "文本", "文字") ->
            Glyph.TYPO // 字体工具 / 字数统计
        containsAny(title, "剪贴板") -> Glyph.CLIP // 剪贴板
        containsAny(title, "脱敏", "敏感") -> Glyph.ERASER // 脱敏 / 橡皮
        containsAny(title, "PDF", "pdf") -> Glyph.PDF // PDF
        containsAny(title, "文档", "办公", "笔记", "便签", "备忘") -> Glyph.DOC // 文档
        containsAny(title, "日历", "节假日", "ics", "ICS", "vCard") -> Glyph.CALENDAR // 日历 / 联系人卡片
        // 本地 HTTP is taken earlier by SERVER, so only other HTTP titles reach this CODE branch.
        containsAny(title, "HTTP", "http", "接口", "API", "api", "URL", "url", "Header", "JWT", "Cron", "SQL") ->
            Glyph.CODE // 开发类
        // For example, IP归属地查询 gives GLOBE. The Latin key IP matches in any case.
        containsAny(title, "DNS", "域名", "IP", "ip.", "归属") -> Glyph.GLOBE // DNS 查询 / IP 归属地
        containsAny(title, "Ping", "ping", "网速", "延迟", "端口", "Traceroute", "连通") -> Glyph.SIGNAL // ping / 端口扫描
        containsAny(title, "WiFi", "wifi", "Wi-Fi", "无线") -> Glyph.WIFI // Wi-Fi 工具
        containsAny(title, "蓝牙", "Bluetooth") -> Glyph.BLUETOOTH // 蓝牙扫描
        containsAny(title, "NFC", "nfc") -> Glyph.NFC // NFC 读取
        containsAny(title, "局域网", "服务器", "传输", "设备扫描", "Mock", "投屏") -> Glyph.SERVER // 局域网文件传输
        containsAny(title, "TLS", "证书", "到期") -> Glyph.SHIELD // TLS / 证书到期
        containsAny(title, "翻译", "词典") -> Glyph.GLOBE // 字典 / 翻译
        containsAny(title, "密码", "口令", "TOTP", "验证码", "密钥") -> Glyph.KEY // 随机密码 / TOTP 验证码
        // This branch precedes the bare 锁 key in the shield branch, so 应用锁定 gives LOCK, not
        // SHIELD.
        containsAny(title, "加密", "加锁", "锁定", "解锁", "私密", "保险") -> Glyph.LOCK // 锁定应用 / 加密文件
        containsAny(title, "权限", "隐私", "巡检", "防截图", "安全", "锁") -> Glyph.SHIELD // 防截图 / 安全
        containsAny(title, "删除", "清理", "清除", "擦除") -> Glyph.TRASH // 清理
        containsAny(title, "时间戳", "时钟", "日期", "年龄", "世界") -> Glyph.CLOCK // 世界时钟
        containsAny(title, "秒表", "倒计时", "番茄", "计时", "定时", "提醒") -> Glyph.TIMER // 秒表 / 番茄
        // The one-character keys 钱, 薪, 税 and 息 match inside any longer word. For example, 个税计算
        // gives CUR here before the calculator branch can match 计算.
        containsAny(title, "汇率", "货币", "钱", "薪", "税", "息", "还款", "定投", "复利", "折扣") ->
            Glyph.CUR // 金融
        containsAny(title, "百分", "百分位") -> Glyph.PERCENT // 百分位
        containsAny(title, "单位换算", "换算", "比较", "分摊") -> Glyph.SCALE // 单位换算
        // Reached only when no finance, percent or unit-conversion word has matched; for example,
        // 进制转换 gives CALC.
        containsAny(title, "计算器", "计算", "进制", "位运算", "科学") -> Glyph.CALC // 计算器
        containsAny(title, "概率", "抽签", "随机", "筛") -> Glyph.DICE // 概率 / 随机
        containsAny(title, "转盘", "决策") -> Glyph.WHEEL // 转盘 / 决策
        containsAny(title, "存储", "容量", "磁盘", "空间") -> Glyph.DISK // 存储
        containsAny(title, "电池", "电量") -> Glyph.BATTERY // 电池
        containsAny(title, "屏幕", "坏点", "触控", "多点") -> Glyph.SCREEN // 屏幕
        containsAny(title, "传感器", "设备信息", "系统信息", "机型", "硬件") -> Glyph.CHIP // 硬件 / 设备信息
        containsAny(title, "指南针", "方位") -> Glyph.COMPASS // 指南针
        containsAny(title, "水平仪") -> Glyph.LEVEL // 水平仪
        containsAny(title, "测距", "卷尺", "直尺", "标尺") -> Glyph.RULER // 测距 / 卷尺
        containsAny(title, "热量", "卡路里", "TDEE") -> Glyph.HEART // 卡路里
        containsAny(title, "分贝", "声压") -> Glyph.VOLUME // 噪音仪
        containsAny(title, "工作日", "推算", "倒数", "孕期", "预产", "经期") -> Glyph.CALENDAR // 孕期日历
        containsAny(title, "体温") -> Glyph.THERMO // 体温记录
        containsAny(title, "心率") -> Glyph.HEART // 心率记录
        containsAny(title, "步数", "运动", "跑步") -> Glyph.STEPS // 计步器
        containsAny(title, "油耗", "加油") -> Glyph.FUEL // 油耗记录
        containsAny(title, "振动", "震动") -> Glyph.VIBRATE // 振动
        containsAny(title, "通知") -> Glyph.BELL // 通知
        containsAny(title, "小组件", "桌面") -> Glyph.GRID // 桌面小组件
        containsAny(title, "设置", "系统", "默认", "开关", "常规") -> Glyph.GEAR // 系统设置入口
        containsAny(title, "位置", "GPS", "坐标", "地图") -> Glyph.PIN // GPS 查坐标
        containsAny(title, "收藏", "星标") -> Glyph.STAR // 收藏
        containsAny(title, "分享", "导出") -> Glyph.SHARE // 分享
        containsAny(title, "搜索", "查找") -> Glyph.SEARCH // 搜索
        containsAny(title, "列表", "排序", "清单") -> Glyph.LIST // 列表
        containsAny(title, "合并") -> Glyph.MERGE // 合并
        containsAny(title, "拆分", "分离", "分开") -> Glyph.SPLIT // 拆分
        containsAny(title, "更新", "同步", "检查") -> Glyph.SYNC // 检查更新
        containsAny(title, "表情", "真心话", "游戏", "娱乐", "大冒险") -> Glyph.SMILE // 表情包 / 真心话
        containsAny(title, "对话", "消息", "聊天", "弹幕") -> Glyph.CHAT // 对话 / 弹幕
        // The last keyword branch. If it fails, the title decides nothing and the category alone
        // picks the icon.
        containsAny(title, "AI", "智能", "魔法", "灵感", "生成") -> Glyph.SPARKLE // AI 灵感生成
        else -> when (category) {
            Category.VIDEO -> Glyph.FILM
            Category.AUDIO -> Glyph.WAVE
            Category.IMAGE -> Glyph.IMAGE
            Category.TEXT -> Glyph.TYPO
            Category.NET -> Glyph.GLOBE
            Category.SYSTEM -> Glyph.GEAR
            Category.CALC -> Glyph.CALC
            Category.SECURE -> Glyph.SHIELD
            Category.DOC -> Glyph.DOC
            Category.FUN -> Glyph.SPARKLE
        }
    }

    /** 类目对应的图标 */
    fun of(c: Category): Glyph = when (c) {
        // Category-only mapping for callers without a title. It matches the keyword fallback
        // except that AUDIO gives MUSIC instead of WAVE.
        Category.VIDEO -> Glyph.FILM
        Category.AUDIO -> Glyph.MUSIC
        Category.IMAGE -> Glyph.IMAGE
        Category.TEXT -> Glyph.TYPO
        Category.NET -> Glyph.GLOBE
        Category.SYSTEM -> Glyph.GEAR
        Category.CALC -> Glyph.CALC
        Category.SECURE -> Glyph.SHIELD
        Category.DOC -> Glyph.DOC
        Category.FUN -> Glyph.SPARKLE
    }

    /** 单字 → 图标（未收录的字返回 null） */
    fun ofChar(s: String): Glyph? = when (s.trim()) {
        "!" -> Glyph.EYEOFF
        "G" -> Glyph.GLOBE
        "S" -> Glyph.SHIELD
        "上", "下" -> Glyph.DOWNLOAD
        "串" -> Glyph.HASH
        "主" -> Glyph.SERVER
        "乐" -> Glyph.MUSIC
        "乙" -> Glyph.CONVERT
        "亮" -> Glyph.SUN
        "件" -> Glyph.DOC
        "任" -> Glyph.LIST
        "光" -> Glyph.SUN
        "前" -> Glyph.COMPASS
        "动" -> Glyph.VIBRATE
        "卡" -> Glyph.CARD
        "口" -> Glyph.CHAT
        "合" -> Glyph.MERGE
        "听" -> Glyph.HEADPHONE
        "图" -> Glyph.IMAGE
        "壁" -> Glyph.IMAGE
        "声" -> Glyph.VOLUME
        "备" -> Glyph.CALENDAR
        "夜" -> Glyph.MOON
        "存" -> Glyph.DISK
        "安" -> Glyph.SHIELD
        "实" -> Glyph.SHIELD
        "审" -> Glyph.EYE
        "尾" -> Glyph.SKIP
        "屏" -> Glyph.SCREEN
        "左" -> Glyph.COMPASS
        "帧" -> Glyph.FILM
        "库" -> Glyph.FOLDER
        "应" -> Glyph.GEAR
        "录" -> Glyph.MIC
        "影" -> Glyph.FILM
        "待" -> Glyph.CALENDAR
        "户" -> Glyph.PERSON
        "扫" -> Glyph.SCANNER
        "拼" -> Glyph.LAYERS
        "搜" -> Glyph.SEARCH
        "播" -> Glyph.PLAY
        "时" -> Glyph.CLOCK
        "更" -> Glyph.SYNC
        "本" -> Glyph.BOOK
        "机" -> Glyph.CHIP
        "权" -> Glyph.SHIELD
        "档" -> Glyph.FOLDER
        "检" -> Glyph.SEARCH
        "段" -> Glyph.LAYERS
        "比" -> Glyph.CONTRAST
        "清" -> Glyph.TRASH
        "牙" -> Glyph.BLUETOOTH
        "璃" -> Glyph.CONTRAST
        "甲" -> Glyph.CONVERT
        "画" -> Glyph.PALETTE
        "盘" -> Glyph.DISK
        "眠" -> Glyph.SLEEP
        "知" -> Glyph.BELL
        "码" -> Glyph.BARCODE
        "空" -> Glyph.CLOUD
        "站" -> Glyph.SERVER
        "笔" -> Glyph.PEN
        "类" -> Glyph.GRID
        "糯" -> Glyph.SPARKLE
        "网" -> Glyph.GLOBE
        "视" -> Glyph.FILM
        "解" -> Glyph.BRACES
        "设" -> Glyph.GEAR
        "贴" -> Glyph.STAMP
        "进" -> Glyph.CHART
        "速" -> Glyph.SPEED
        "醒" -> Glyph.BELL
        "针" -> Glyph.COMPASS
        "钉" -> Glyph.PIN
        "钟" -> Glyph.CLOCK
        "钥" -> Glyph.KEY
        "链" -> Glyph.DOWNLOAD
        "锁" -> Glyph.LOCK
        "队" -> Glyph.LIST
        "随" -> Glyph.WAVE
        "音" -> Glyph.MUSIC
        else -> null
    }
}
