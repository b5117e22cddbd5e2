/*
 * Enumerates four end-of-track playback modes, each with a long and a short display label.
 */
package com.calnenor.toolbox.media

/** 播放模式：控制一首播完之后怎么走。 */
enum class PlayMode(val label: String, val short: String) {
    ORDER("顺序播放，放完停", "连播"),
    LOOP("列表循环，放完回到第一首", "循环"),
    ONE("单曲循环，这一首反复放", "单曲"),
    SHUFFLE("随机播放，下一首随机挑", "随机"),
}
