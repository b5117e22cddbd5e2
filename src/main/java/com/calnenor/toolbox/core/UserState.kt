package com.calnenor.toolbox.core

/** User-configurable settings and history. Immutable; changes produce a new copy. */
data class UserState(
    val favorites: Set<String> = emptySet(),   // tool ids
    val recents: List<String> = emptyList(),
    val darkMode: DarkMode = DarkMode.SYSTEM,
    val glass: GlassQuality = defaultGlass(),
    val haptics: Boolean = true,
    val autoUpdate: Boolean = true,
    val lastUpdateCheck: Long = 0L,            // time of the last update check
    val dismissedTag: String = "",             // update tag the user dismissed

    val startTab: StartTab = StartTab.TOOLBOX,
    val saveTo: SaveTo = SaveTo.MUSIC,         // where finished media lands
    val style: UiStyle = UiStyle.NATIVE,
    val saveTree: String = "",                 // custom export folder (tree URI)
    val pinnedPanel: Boolean = false,          // 桌面歌词开关（MusicPlayer 存 "true"/"false"）
    val musicLyricBar: Boolean = true,         // 歌词横条开关
    val musicMode: String = "",                // 播放模式名（PlayMode.name）
)
