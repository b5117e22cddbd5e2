/*
 * Chooses a translation direction. A manual pair string wins, then the fixed mode, then a guess
 * from the characters in the text. MODE_NOTE holds one explanation per mode index 0–2.
 */
@file:JvmName("NetToolsKt")

package com.calnenor.toolbox.tools.net

/** 翻译各「语向」档位的说明。 */
val MODE_NOTE = listOf("看内容里有中文还是英文，自己决定往哪个方向翻", "不管输入是什么，一律翻成英文", "不管输入是什么，一律翻成中文")
/**
 * 决定这次翻译要去的语向：先看手填，再看 mode，再按文本里有没 CJK 或拉丁字母猜。
 * 返回 (src, dst, 说明)。
 */
fun resolvePair(src: String, mode: Int, pair: String): Triple<String, String, String> {
    // Splits on any of |, →, > or -, so " EN > zh " gives [en, zh]. Blank pieces are dropped.
    val custom = pair.split("|", "→", ">", "-").map { it.trim().lowercase() }.filter { it.isNotEmpty() }
    // Only exactly two codes of 2–5 characters count. Anything else falls through to the mode.
    if (custom.size == 2 && custom.all { it.length in 2..5 }) {
        return Triple(custom[0], custom[1], "${custom[0]} → ${custom[1]}（手动指定）")
    }
    // Covers CJK unified ideographs, extension A and the compatibility ideographs.
    val cjk = src.any { it.code in 0x3400..0x4DBF || it.code in 0x4E00..0x9FFF || it.code in 0xF900..0xFAFF }
    val latin = src.any { it.isLetter() && it.code < 0x80 }
    return when (mode) {
        1 -> Triple("zh", "en", "中 → 英")
        2 -> Triple("en", "zh", "英 → 中")
        else -> when {
            // CJK is checked first, so mixed Chinese and English text goes zh → en.
            cjk -> Triple("zh", "en", "中 → 英（自动识别）")
            latin -> Triple("en", "zh", "英 → 中（自动识别）")
            else -> Triple("zh", "en", "中 → 英（没识别出语种，按默认）")
        }
    }
}
