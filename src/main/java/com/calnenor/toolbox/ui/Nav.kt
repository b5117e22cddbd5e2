/*
 * Keeps navigation as Compose state in a singleton, with one back stack per top-level tab; the
 * visible stack is whichever one the current tab index picks. push, pop and toRoot all act on the
 * current tab through setStack, which swaps in a new outer list so readers recompose.
 */
package com.calnenor.toolbox.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * 导航以单例管理。
 *
 * 四个顶层 tab 各有独立的返回栈——切走再切回来位置还在；切到已选中的那个就
 * 回到该 tab 的根。
 */
object Nav {
    /**
     * Indexed by tab: toRoot resets a stack to roots[tab], so this order must match the initial
     * stacks below.
     */
    private val roots = listOf(Route.Music, Route.Playlist, Route.Local, Route.Home)

    /** 启动时定初值，只生效一次 */
    private var seeded = false
    /**
     * Only the first call takes effect; later calls are ignored and the tab stays where navigation
     * put it.
     */
    fun seed(i: Int) { if (!seeded) { seeded = true; tab = i } }

    var tab by mutableIntStateOf(3)
        private set

    /** 四个 tab 各自的返回栈 */
    var stacks by mutableStateOf(listOf(
        listOf<Route>(Route.Music),
        listOf<Route>(Route.Playlist),
        listOf<Route>(Route.Local),
        listOf<Route>(Route.Home),
    ))
        private set

    var homeTab by mutableIntStateOf(0)
    var homeQuery by mutableStateOf("")

    /** 首页列表滚动位置 */
    var homeList: LazyListState? = null
    /** 在线列表滚动位置 */
    var musicList: LazyListState? = null

    val stack: List<Route> get() = stacks[tab]

    fun select(i: Int) {
        if (i == tab) {
            toRoot()
        } else tab = i
    }

    private fun setStack(i: Int, v: List<Route>) {
        // The outer list is copied and one entry replaced, so the state sees a new value. For
        // example, push(X) on tab 1 turns [Playlist] into [Playlist, X] and leaves the other
        // stacks untouched.
        stacks = stacks.toMutableList().also { it[i] = v }
    }

    fun push(r: Route) { setStack(tab, stack + r) }

    fun pop() {
        // The root frame is never removed; a one-frame stack stays as it is.
        if (stack.size > 1) setStack(tab, stack.dropLast(1))
    }

    fun toRoot() { setStack(tab, listOf(roots[tab])) }

    /**
     * 切回在线列表。
     */
    fun openMusic() {
        tab = 0
        // 已经在列表根上就不换实例
        if (stacks[0].size > 1) setStack(0, listOf(Route.Music))
    }
}
