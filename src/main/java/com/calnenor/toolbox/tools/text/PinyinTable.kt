/*
 * Maps a Chinese character to one lowercase pinyin syllable with a trailing tone digit. The
 * entries are packed into a single space-separated string, which is parsed into a map on first
 * use. Callers go through of, which returns null for any character that is not in the string.
 */
package com.calnenor.toolbox.tools.text

/**
 * 常用字拼音表（小写字母 + 数字声调，5 为轻声），多音字只取最常见的一路。
 * 只收高频字和本页示例用到的字，表外的字由调用方按缺字处理。
 */
object PinyinTable {

    /**
     * Each token is a character followed by its syllable, so "的de5" becomes '的' to "de5". A
     * repeated character keeps its last entry. An empty token from a doubled space would make
     * it[0] throw when the map is first built.
     */
    private val table: Map<Char, String> by lazy {
        TABLE.split(' ').associate { it[0] to it.substring(1) }
    }

    /** [c] 的拼音；表里没有返回 null。 */
    fun of(c: Char): String? = table[c]

    private const val TABLE =
        "的de5 一yi1 是shi4 不bu4 了le5 人ren2 我wo3 在zai4 有you3 他ta1 这zhe4 中zhong1 大da4 来lai2 " +
        "上shang4 国guo2 个ge4 到dao4 说shuo1 们men5 为wei4 子zi3 和he2 你ni3 地di4 出chu1 道dao4 也ye3 " +
        "时shi2 年nian2 得de2 就jiu4 那na4 要yao4 下xia4 以yi3 生sheng1 会hui4 自zi4 着zhe5 去qu4 之zhi1 " +
        "过guo4 家jia1 学xue2 对dui4 可ke3 她ta1 里li3 后hou4 小xiao3 么me5 心xin1 多duo1 天tian1 而er2 " +
        "能neng2 好hao3 都dou1 然ran2 没mei2 日ri4 于yu2 起qi3 还hai2 发fa1 成cheng2 事shi4 只zhi3 作zuo4 " +
        "当dang1 想xiang3 看kan4 文wen2 无wu2 开kai1 手shou3 十shi2 用yong4 主zhu3 行xing2 方fang1 又you4 " +
        "如ru2 前qian2 所suo3 本ben3 见jian4 经jing1 头tou2 面mian4 公gong1 同tong2 三san1 已yi3 老lao3 " +
        "从cong2 动dong4 两liang3 长chang2 知zhi1 样yang4 现xian4 分fen1 外wai4 但dan4 身shen1 些xie1 " +
        "与yu3 高gao1 意yi4 进jin4 把ba3 法fa3 此ci3 实shi2 回hui2 二er4 理li3 美mei3 点dian3 月yue4 " +
        "明ming2 其qi2 种zhong3 声sheng1 全quan2 工gong1 己ji3 话hua4 儿er2 者zhe3 向xiang4 情qing2 " +
        "正zheng4 名ming2 定ding4 女nv3 问wen4 力li4 机ji1 给gei3 等deng3 几ji3 很hen3 最zui4 新xin1 " +
        "打da3 位wei4 因yin1 重zhong4 被bei4 走zou3 电dian4 四si4 第di4 门men2 次ci4 东dong1 海hai3 " +
        "口kou3 西xi1 再zai4 真zhen1 听ting1 世shi4 气qi4 信xin4 北bei3 少shao3 关guan1 内nei4 加jia1 " +
        "化hua4 先xian1 山shan1 五wu3 太tai4 水shui3 万wan4 书shu1 比bi3 车che1 白bai2 路lu4 叫jiao4 " +
        "常chang2 金jin1 做zuo4 今jin1 字zi4 拼pin1 音yin1 石shi2 具ju4 箱xiang1 收shou1 卵luan3 " +
        "南nan2 春chun1 花hua1 草cao3 木mu4 火huo3 风feng1 雨yu3 云yun2 绿lv4 红hong2 黑hei1 吃chi1 " +
        "喝he1 朋peng2 爱ai4 早zao3 晚wan3 请qing3 谢xie4 零ling2 六liu4 七qi1 " +
        "八ba1 九jiu3 百bai3 千qian1 阿a1 啊a5 鱼yu2 猫mao1 狗gou3 米mi3 饭fan4 茶cha2"
}
