package com.calnenor.toolbox.core

import java.util.Locale

/**
 * Weighted relevance search across the whole registry.
 */
public object ToolSearch {
    /** Trim + Locale-invariant lowercase. Public so the
     *  highlighter normalizes identically. */
    public fun normalize(s: String): String = s.trim().lowercase(Locale.ROOT)

    /**
     * Intent score for one tool; 0 = no signal. Ladder: title exact → title prefix →
     * title contains → keyword exact → keyword prefix → keyword contains → summary substring.
     * Title always outranks any keyword; the first matching keyword decides the keyword score.
     */
    public fun score(query: String, meta: ToolMeta): Int {
        val q = normalize(query)
        // A blank query returns 1, not 0, so search keeps every tool and orders them by the
        // tie-breaks alone.
        if (q.isEmpty()) return 1 // empty query: everything matches
        val title = normalize(meta.title)
        val summary = normalize(meta.summary)

        if (title == q) return 1000
        if (title.startsWith(q)) return 700
        if (title.contains(q)) return 500

        // The loop returns on the first keyword that matches in any way, so a later exact keyword
        // cannot lift an earlier contains match.
        for (k0 in meta.keywords) {
            val k = normalize(k0)
            if (k == q) return 460
            if (k.startsWith(q)) return 380
            if (k.contains(q)) return 260
        }
        if (summary.contains(q)) return 120
        return 0
    }

    /**
     * Rank [all] by [score], drop zeros, cap to [limit]. Tie-break:
     * score desc → implemented tools before placeholders → shorter title
     * (intent) first.
     */
    public fun search(query: String, all: List<ToolMeta>, limit: Int = Int.MAX_VALUE): List<ToolMeta> =
        all.map { it to score(query, it) }
            .filter { (_, s) -> s > 0 }
            .sortedWith(
                compareByDescending<Pair<ToolMeta, Int>> { it.second }
                    .thenByDescending { it.first.implemented }
                    .thenBy { it.first.title.length },
            )
            .map { it.first }
            .let { if (limit < it.size) it.take(limit) else it }

    /** Half-open [start, endExclusive) ranges of every distinct normalized match of
     *  [query] inside [title]; empty when the query is blank. */
    public fun highlightRanges(title: String, query: String): List<IntRange> {
        val q = normalize(query)
        if (q.isEmpty()) return emptyList()
        val t = normalize(title)
        val out = ArrayList<IntRange>()
        // Indices come from the normalized title; trim shifts them when the title has leading
        // spaces.
        var i = t.indexOf(q)
        while (i >= 0) {
            out.add(i until i + q.length)
            // Resuming past the whole match keeps ranges from overlapping: "aaa" with query "aa"
            // yields only 0 until 2.
            i = t.indexOf(q, i + q.length)
        }
        return out
    }
}
