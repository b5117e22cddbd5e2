/*
 * Searches each searchable source in parallel on the IO dispatcher; the results keep searchable
 * order, and a failing source yields an empty list.
 */
package com.calnenor.toolbox.net

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/** 并发搜索全部可搜索平台，单个平台失败时该平台结果为空列表 */
suspend fun searchAllParts(kw: String, per: Int, offset: Int): List<List<MusicTrack>> = coroutineScope {
    MusicSource.searchable().map { s ->
        async(Dispatchers.IO) {
            runCatching { MusicApi.search(s, kw, per, offset) }.getOrDefault(emptyList())
        }
    }.awaitAll()
}
