package com.calnenor.toolbox.core

/** 工具的十个分类；[label] 是给用户看的名字。 */
enum class Category(val label: String) {
    VIDEO("视频"),
    AUDIO("音频"),
    IMAGE("图片"),
    TEXT("文本"),
    NET("网络"),
    SYSTEM("系统"),
    CALC("计算"),
    SECURE("安全"),
    DOC("文档"),
    FUN("趣味"),
}
