package com.calnenor.toolbox.net

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonPrimitive
import java.net.URLEncoder

/**
 * 在线音乐：Meting 风格接口（`?server=netease|tencent|kuwo&type=search|playlist|url|lrc|pic&id=…`）。
 *
 * 全部请求经 [Api] 发出；设了 `calnenor.stub` 时落到本机 stubs/ 里的替身。
 */
object MusicApi {

    /** Meting 接口地址。 */
    private const val SERVER = "https://api.i-meto.com/meting/api"

    /** 一份在线歌单的概要。plays 为播放量，热门/浏览列表按它排。 */
    data class PlaylistBrief(
        val source: MusicSource, val id: String, val name: String, val cover: String?,
        val trackCount: Int, val creator: String, val desc: String, val plays: Long = 0,
    )

    /** 一轮搜索的结果；more 为还能再翻一页。 */
    data class AutoFound(val tracks: List<MusicTrack>, val more: Boolean)

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    private fun url(src: MusicSource, type: String, id: String, vararg extra: Pair<String, Any>): String =
        "$SERVER?server=${src.metingServer}&type=$type&id=${enc(id)}" +
            extra.joinToString("") { "&${it.first}=${enc(it.second.toString())}" }

    /** Meting 的一首：id/name/artist[]/album/pic_id（可带 duration 秒）。 */
    private fun track(src: MusicSource, o: JsonObject): MusicTrack? {
        val id = o.str("id") ?: return null
        val artist = (o["artist"] as? JsonArray)?.mapNotNull { runCatching { it.jsonPrimitive.content }.getOrNull() }
            ?.joinToString(" / ") ?: o.str("artist").orEmpty()
        val pic = o.str("pic_id").orEmpty()
        return MusicTrack(
            src, id, o.str("name").orEmpty(), artist, o.str("album").orEmpty(),
            o.str("duration")?.toDoubleOrNull()?.toInt() ?: 0,
            if (pic.isBlank()) null else Api.resolve(url(src, "pic", pic)),
        )
    }

    /** 在一个平台按关键词搜歌，取第 offset 首起的 per 首。 */
    suspend fun search(src: MusicSource, kw: String, per: Int, offset: Int): List<MusicTrack> {
        val arr = Api.getJsonArray(url(src, "search", kw, "page" to offset / per + 1, "limit" to per))
        return arr.mapNotNull { (it as? JsonObject)?.let { o -> track(src, o) } }
    }

    /** 全平台并发搜，同歌合一后按相关度排；任一平台还满页就算还能翻。 */
    suspend fun searchAll(kw: String, per: Int, offset: Int = 0): AutoFound {
        val parts = searchAllParts(kw, per, offset)
        val tracks = mergeBest(emptyList(), parts.flatten()).sortedWith(SearchAllRelevanceComparator<MusicTrack>(kw))
        return AutoFound(tracks, parts.any { it.size >= per })
    }

    private fun norm(s: String) = s.lowercase().trim().replace(Regex("\\s+"), " ")

    /**
     * 同歌合一：歌名+歌手相同算同一首，按首次出现的位置排，每首留更好的那份
     * （本地文件 > 带封面 > 带时长；一样好留先来的）。
     */
    fun mergeBest(a: List<MusicTrack>, b: List<MusicTrack>): List<MusicTrack> {
        fun score(t: MusicTrack) = (if (t.localUri != null) 4 else 0) + (if (t.cover != null) 2 else 0) + (if (t.durationSec > 0) 1 else 0)
        val out = LinkedHashMap<String, MusicTrack>()
        for (t in a + b) {
            val k = norm(t.title) + "\u0001" + norm(t.artist)
            val old = out[k]
            if (old == null || score(t) > score(old)) out[k] = t
        }
        return out.values.toList()
    }

    /** 与关键词的相关度：歌名全中 > 歌名开头 > 歌名含 > 歌手 > 专辑；多个词各自命中再加分。 */
    fun relevance(kw: String, t: MusicTrack): Int {
        val k = norm(kw)
        if (k.isEmpty()) return 0
        val title = norm(t.title)
        val artist = norm(t.artist)
        var s = when {
            title == k -> 100
            title.startsWith(k) -> 60
            title.contains(k) -> 40
            else -> 0
        }
        s += if (artist == k) 50 else if (artist.contains(k)) 25 else 0
        if (norm(t.album).contains(k)) s += 10
        for (w in k.split(' ')) {
            if (title.contains(w)) s += 8
            if (artist.contains(w)) s += 6
        }
        return s
    }

    /** 取一首的播放地址（按音质档位）和 LRC 歌词。没有地址抛 [MusicException]。 */
    suspend fun stream(track: MusicTrack, q: MusicQuality): MusicStream {
        if (track.source == MusicSource.LOCAL) throw MusicException("本地歌曲不用取地址")
        val u = runCatching { Api.getJson(url(track.source, "url", track.id, "br" to q.br)) }
            .getOrElse { throw MusicException("取播放地址失败：${it.message ?: "网络不通"}") }
        val link = u.str("url").orEmpty()
        if (link.isBlank()) throw MusicException("「${track.title}」在${track.source.label}没有能放的地址，换个平台试试")
        // 歌词取不到不影响放歌
        val lyric = runCatching { Api.getJson(url(track.source, "lrc", track.id)).str("lyric") }.getOrNull()
        return MusicStream(
            url = Api.resolve(link), headers = emptyMap(), lyric = lyric?.ifBlank { null },
            channel = "${track.source.label} ${u.str("br") ?: q.br}k",
            preview = runCatching { u["preview"]?.jsonPrimitive?.booleanOrNull }.getOrNull() ?: false,
            bytes = u.str("size")?.toLongOrNull() ?: -1L,
        )
    }

    /** 按分类标签取在线歌单（热门、浏览两处用，排序由调用方定）。失败抛 [MusicException]。 */
    suspend fun playlists(tag: String, src: MusicSource = MusicSource.NETEASE): List<PlaylistBrief> {
        val arr = runCatching { Api.getJsonArray(url(src, "playlists", tag)) }
            .getOrElse { throw MusicException("歌单列表没拉下来：${it.message ?: "网络不通"}") }
        return arr.mapNotNull { e ->
            val o = e as? JsonObject ?: return@mapNotNull null
            PlaylistBrief(
                src, o.str("id") ?: return@mapNotNull null, o.str("name").orEmpty(), o.str("cover")?.let(Api::resolve),
                o.str("trackCount")?.toIntOrNull() ?: 0, o.str("creator").orEmpty(), o.str("desc").orEmpty(),
                o.str("plays")?.toLongOrNull() ?: 0,
            )
        }
    }

    /** 拉一份在线歌单的全部曲目。失败抛 [MusicException]。 */
    suspend fun playlistTracks(brief: PlaylistBrief): List<MusicTrack> {
        val arr = runCatching { Api.getJsonArray(url(brief.source, "playlist", brief.id)) }
            .getOrElse { throw MusicException("歌单没拉下来：${it.message ?: "网络不通"}") }
        return arr.mapNotNull { (it as? JsonObject)?.let { o -> track(brief.source, o) } }
    }
}
