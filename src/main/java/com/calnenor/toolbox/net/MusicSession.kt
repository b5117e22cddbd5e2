/*
 * Keeps song-search state as Compose-observable fields in one process-wide object, so the screen
 * finds its query and results unchanged on return. searchAuto waits 450 ms before searching and
 * searchNow searches at once; both take a fresh stamp and pass the outcome to run, which ignores
 * answers from superseded rounds. loadMore fetches the next page by offset within the current
 * round. Recent queries are saved to prefs as one string joined by a separator character.
 */
package com.calnenor.toolbox.net

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.calnenor.toolbox.App
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 点歌的全部状态，进程级单例。
 *
 * UI 状态（查询词、已出过的结果、游标）放在这，切走页面再回来还是原样——你搜到一半划走，
 * 回来接着看，不用从头搜一遍。
 */
object MusicSession {
    private const val KEY = "music.recents"

    /** 最近搜索词，启动时从偏好读回。 */
    var recents by mutableStateOf<List<String>>(emptyList())
        private set

    var query by mutableStateOf("")
    var quality by mutableStateOf(MusicQuality.HIGH)

    /** 搜索结果，上划可加载更多。 */
    var results by mutableStateOf<List<MusicTrack>>(emptyList())
        internal set

    var loading by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        internal set

    /** 至少完成过一轮搜索。 */
    var searched by mutableStateOf(false)
        private set

    /** 翻页在途。 */
    var loadingMore by mutableStateOf(false)
        internal set

    /** 是否还能翻页；loadMore 据此判断还加不加载。 */
    var hasMore by mutableStateOf(false)
        internal set

    private var job: Job? = null

    /** 每开一轮搜索或清空就 +1；回填据此判断还在不在同一轮。 */
    internal var stamp = 0

    init {
        // Loads asynchronously, so recents stays empty until the read finishes; filtering out
        // blanks turns an empty stored string into an empty list.
        App.scope.launch {
            val raw = App.prefs.readString(KEY, "")
            recents = raw.split('\u0001').filter { it.isNotBlank() }
        }
    }

    /** 输入防抖后自动搜。 */
    fun searchAuto() {
        val q = query.trim()
        job?.cancel()
        if (q.isEmpty()) {
            // Marks any in-flight round as stale so its cancelled result is dropped.
            stamp++
            loading = false
            return
        }
        loading = true
        val mine = ++stamp
        job = App.scope.launch {
            delay(450)
            // A newer round or a clear raises stamp during the delay, and this check stops the
            // stale round from searching.
            if (mine != stamp) return@launch
            run(runCatching { MusicApi.searchAll(q, PAGE) }, q, mine)
        }
    }

    /** 立即搜，不等防抖。 */
    fun searchNow() {
        val q = query.trim()
        if (q.isEmpty()) return
        job?.cancel()
        loading = true
        val mine = ++stamp
        job = App.scope.launch {
            run(runCatching { MusicApi.searchAll(q, PAGE) }, q, mine)
        }
    }

    /**
     * Drops the result when mine no longer matches stamp, so a slow older search cannot overwrite
     * newer results; a failure also empties results.
     */
    internal fun run(r: Result<MusicApi.AutoFound>, q: String, mine: Int) {
        if (mine != stamp) return
        loading = false
        searched = true
        r.fold(
            onSuccess = {
                results = it.tracks
                hasMore = it.more
                error = if (it.tracks.isEmpty()) "没搜到「$q」，换个说法再试" else null
                // 只记搜出过歌的查询词。
                if (it.tracks.isNotEmpty()) remember(q)
            },
            onFailure = {
                results = emptyList()
                hasMore = false
                error = it.message ?: "搜索失败，下拉刷新或过一会儿再试"
            },
        )
    }

    /** 取下一页并入结果。 */
    fun loadMore() {
        val q = query.trim()
        if (q.isEmpty() || loading || loadingMore || !hasMore) return

        loadingMore = true
        // Reuses the current stamp instead of incrementing it, so a new search or clear during the
        // fetch makes the page be discarded.
        val mine = stamp
        val offset = results.size
        App.scope.launch {
            val r = runCatching { MusicApi.searchAll(q, PAGE, offset) }
            // Resets before the stamp check so the flag cannot stay stuck after a discarded page.
            loadingMore = false
            if (mine != stamp) return@launch
            r.fold(
                onSuccess = {
                    val before = results.size
                    results = MusicApi.mergeBest(results, it.tracks)
                    hasMore = it.more && results.size > before
                },
                onFailure = {
                    hasMore = false
                    error = it.message ?: "这一页没取到"
                },
            )
        }
    }

    /** 清空搜索状态（不含最近搜索）。 */
    fun clear() {
        job?.cancel()
        // Invalidates any pending search or page load.
        stamp++
        query = ""
        results = emptyList()
        error = null
        loading = false
        loadingMore = false
        hasMore = false
        searched = false
    }

    private fun remember(q: String) {
        // Moves q to the front, removes its earlier copy and keeps at most 8 entries.
        recents = (listOf(q) + recents.filterNot { it == q }).take(8)
        App.scope.launch { App.prefs.putString(KEY, recents.joinToString("\u0001")) }
    }

    /** 清空最近搜索。 */
    fun forget() {
        recents = emptyList()
        App.scope.launch { App.prefs.removeString(KEY) }
    }

    /** 每页条数。 */
    private const val PAGE = 20
}
