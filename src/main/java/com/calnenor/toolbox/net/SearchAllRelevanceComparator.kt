/*
 * Orders tracks by MusicApi.relevance to kw, highest first; relevance is computed twice for each
 * comparison.
 */
package com.calnenor.toolbox.net

/** 按与关键词的相关度降序 */
class SearchAllRelevanceComparator<T>(private val kw: String) : Comparator<MusicTrack> {
    override fun compare(a: MusicTrack, b: MusicTrack): Int =
        MusicApi.relevance(kw, b).compareTo(MusicApi.relevance(kw, a))
}
