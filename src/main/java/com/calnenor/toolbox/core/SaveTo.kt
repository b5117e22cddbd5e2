/*
 * Each destination pairs a display label with a short location hint.
 */
package com.calnenor.toolbox.core

/** 另存结果可选的去处。 */
enum class SaveTo(val label: String, val hint: String) {
    MUSIC("音乐", "Music/糯叽工具箱"),
    DOWNLOADS("下载", "Download/糯叽工具箱"),
    CUSTOM("自选", "自己挑的文件夹"),
}
