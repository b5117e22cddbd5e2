/*
 * Defines the frames a tab's back stack can hold. Data objects are argument-free screens, while
 * data classes carry their arguments, so two frames with equal arguments compare equal.
 */
package com.calnenor.toolbox.ui

import com.calnenor.toolbox.core.Category
import com.calnenor.toolbox.net.MusicSource

/**
 * 返回栈上的一帧。
 */
sealed interface Route {
    data object Music : Route
    data class Shelf(val name: String) : Route
    data class Online(val source: MusicSource, val id: String, val title: String) : Route
    data object Playlist : Route
    data object Local : Route
    data object Home : Route
    data object Mine : Route
    data object Update : Route
    data object Queue : Route
    data object Desktop : Route
    data object Lyrics : Route
    data class Cat(val category: Category) : Route
    data class Tool(val id: String) : Route
}
