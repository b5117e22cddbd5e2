/*
 * Pairs start tabs with bottom-bar indexes; of(5), which matches none, falls back to TOOLBOX.
 */
package com.calnenor.toolbox.core

/**
 * 冷启动默认落到的底栏页，[tab] 是该页的下标。
 */
enum class StartTab(val tab: Int) {
    MUSIC(0),
    TOOLBOX(3),
    PLAYLIST(1),
    LOCAL(2);

    companion object {
        /** 按下标找页，找不到时回落到 [TOOLBOX]。 */
        fun of(tab: Int): StartTab = values().firstOrNull { it.tab == tab } ?: TOOLBOX
    }
}
